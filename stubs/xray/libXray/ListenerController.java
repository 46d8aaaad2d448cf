// Stand-in for the libXray gomobile binding's listener controller (see LibXray).
package libXray;

public interface ListenerController {
    boolean protectFd(long fd);
}
