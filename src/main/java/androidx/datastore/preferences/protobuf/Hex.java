/*
 * Turns bytes into lowercase hex text, with two characters per byte and the high nibble first.
 */
package androidx.datastore.preferences.protobuf;

public abstract class Hex {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The bytes as lowercase hex, two digits each.
     */
    public static String encode(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension, so byte 0xab gives index 10, 'a', rather than a
            // negative index.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
