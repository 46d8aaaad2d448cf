/*
 * Checks that the wrapper copies its input and that it compares, hashes and prints by content.
 * Ordering puts length first and then compares bytes as signed values.
 */
package crypto.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteArrayWrapperTest {
    @Test
    public void copiesAndComparesByContent() {
        byte[] input = {1, 2, (byte) 0xab};
        ByteArrayWrapper wrapper = new ByteArrayWrapper(input);
        // Changing the input after construction must not affect the wrapper, so it must hold a
        // copy.
        input[0] = 9;
        ByteArrayWrapper same = new ByteArrayWrapper(new byte[] {1, 2, (byte) 0xab});

        assertEquals(same, wrapper);
        assertEquals(same.hashCode(), wrapper.hashCode());
        assertEquals(0, wrapper.compareTo(same));
        assertEquals("0102ab", wrapper.toString());
        assertNotEquals(wrapper, "0102ab");
    }

    @Test
    public void shorterFirstThenSignedBytes() {
        ByteArrayWrapper shortHigh = new ByteArrayWrapper(new byte[] {0x7f});
        ByteArrayWrapper longLow = new ByteArrayWrapper(new byte[] {0, 0});
        // One byte 0x7f sorts before two zero bytes, because length decides before content.
        assertTrue(shortHigh.compareTo(longLow) < 0);

        ByteArrayWrapper negative = new ByteArrayWrapper(new byte[] {0, (byte) 0x80});
        ByteArrayWrapper positive = new ByteArrayWrapper(new byte[] {0, 0x01});
        // As a signed byte 0x80 is -128, so it sorts below 0x01.
        assertTrue(negative.compareTo(positive) < 0);
        assertTrue(positive.compareTo(negative) > 0);
    }
}
