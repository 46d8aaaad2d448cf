package textops;

public final class StringTruncation {
    private StringTruncation() {
    }

    /**
     * The text cut to at most maxLength characters.
     */
    public static String truncate(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
