// Stand-in for the libXray gomobile binding's dialer controller (see LibXray).
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
