/*
 * Joins two strings in order; a null operand shows as "null".
 */
package messages;

public final class MessageText {
    private MessageText() {
    }

    /**
     * first followed by second.
     */
    public static String concat(String first, String second) {
        return first + second;
    }
}
