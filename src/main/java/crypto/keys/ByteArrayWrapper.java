package crypto.keys;

import androidx.datastore.preferences.protobuf.Hex;

import java.util.Arrays;

public final class ByteArrayWrapper implements Comparable {
    public final byte[] bytes;

    public ByteArrayWrapper(byte[] bArr) {
        // The copy keeps later changes to the caller's array from altering equality or hash.
        this.bytes = Arrays.copyOf(bArr, bArr.length);
    }

    /**
     * A shorter array orders first whatever its content. Equal lengths compare bytes as signed, so
     * 0x80 (-128) sorts before 0x01. The result is 0 exactly when equals is true.
     */
    @Override
    public final int compareTo(Object obj) {
        ByteArrayWrapper byteArrayWrapper = (ByteArrayWrapper) obj;
        byte[] bArr = this.bytes;
        int length = bArr.length;
        byte[] bArr2 = byteArrayWrapper.bytes;
        if (length != bArr2.length) {
            return bArr.length - bArr2.length;
        }
        for (int i = 0; i < bArr.length; i++) {
            byte left = bArr[i];
            byte right = byteArrayWrapper.bytes[i];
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
        ByteArrayWrapper byteArrayWrapper = (ByteArrayWrapper) obj;
        return Arrays.equals(this.bytes, byteArrayWrapper.bytes);
    }

    /**
     * The hash is content-based, matching equals.
     */
    public final int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    public final String toString() {
        return Hex.encode(this.bytes);
    }
}
