/*
 * Wraps a private copy of a byte array so it can be compared, hashed and used as a key by content.
 * It prints as hex.
 */
package crypto.keys;

import androidx.datastore.preferences.protobuf.Hex;

import java.util.Arrays;

public final class ByteArrayWrapper implements Comparable {
    public final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public final int compareTo(Object obj) {
        // Orders by length first, then by signed byte value. For example, {0x01} sorts after
        // {(byte)0x80}, because 1 - (-128) = 129.
        ByteArrayWrapper other = (ByteArrayWrapper) obj;
        if (this.bytes.length != other.bytes.length) {
            return this.bytes.length - other.bytes.length;
        }
        for (int i = 0; i < this.bytes.length; i++) {
            byte left = this.bytes[i];
            byte right = other.bytes[i];
            if (left != right) {
                return left - right;
            }
        }
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ByteArrayWrapper)) {
            return false;
        }
        ByteArrayWrapper other = (ByteArrayWrapper) obj;
        return Arrays.equals(this.bytes, other.bytes);
    }

    public final int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    public final String toString() {
        return Hex.encode(this.bytes);
    }
}
