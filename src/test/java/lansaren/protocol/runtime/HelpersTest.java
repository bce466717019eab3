/*
 * Checks the static helpers of the runtime. LogEntryHelper appends zero-padded upper-case hex and
 * UUIDs to an AppendableEntry. UUIDUtils converts between dashed strings, bare hex, big-endian
 * bytes, rtmath UUIDs and java.util.UUID, and passes null through. Utils maps unsigned ranges onto
 * the signed Java types with the same bits and throws NumberFormatException outside them.
 */
package lansaren.protocol.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import lansaren.gflog.AppendableEntry;
import rtmath.containers.UUID;

@SuppressWarnings("deprecation")
class HelpersTest {

    /**
     * Lower-case canonical form; its 32 digits give MSB 0x0123456789abcdef and LSB
     * 0xfedcba9876543210.
     */
    static final String TEXT = "01234567-89ab-cdef-fedc-ba9876543210";

    /** A caller's logger entry. */
    static class Entry implements AppendableEntry {
        /**
         * Only append(char) is overridden, so everything the helpers write arrives here one
         * character at a time.
         */
        final StringBuilder     text = new StringBuilder();

        @Override
        public AppendableEntry append(char c) {
            text.append(c);
            return this;
        }
    }

    @Test
    void logHelpersAppendHexAndUUIDs() {
        Entry entry = new Entry();
        // Both values come out as 16 upper-case zero-padded digits. 255 becomes "00000000000000FF"
        // and the long adds "FEDCBA9876543210", so the returned entry allows chaining.
        assertSame(entry, LogEntryHelper.appendHex(entry, 255));
        LogEntryHelper.appendHex(entry, 0xFEDCBA9876543210L);
        assertEquals("00000000000000FFFEDCBA9876543210", entry.text.toString());

        Entry printed = new Entry();
        // A UUID prints dashed and upper-case, and parsing that text gives the same value back. A
        // null UUID throws instead of appending anything.
        assertSame(printed, LogEntryHelper.append(printed, UUIDUtils.fromString(TEXT)));
        assertEquals(TEXT.toUpperCase(), printed.text.toString());
        assertEquals(TEXT, UUIDUtils.toJava(UUIDUtils.fromString(printed.text)).toString());
        assertThrows(IllegalArgumentException.class, () -> LogEntryHelper.append(new Entry(), null));
    }

    @Test
    void uuidHelpersParseConvertAndAddRingParts() {
        java.util.UUID expected = java.util.UUID.fromString(TEXT);
        // The top byte 0x01 is below 0x80, so toByteArray adds no sign byte and yields exactly 16
        // big-endian bytes.
        byte[] bytes = new BigInteger("0123456789abcdeffedcba9876543210", 16).toByteArray();
        assertEquals(expected, UUIDUtils.toJava(UUIDUtils.fromString(TEXT)));
        assertEquals(expected, UUIDUtils.toJava(UUIDUtils.fromHexString("0123456789abcdeffedcba9876543210")));
        assertEquals(expected, UUIDUtils.toJava(UUIDUtils.fromBytes(bytes)));

        UUID uuid = new UUID();
        // The two-argument forms fill an existing UUID and report success with true.
        assertTrue(UUIDUtils.fromBytes(uuid, bytes));
        assertEquals(expected, UUIDUtils.toJava(uuid));
        // Splitting the ring into 4 parts adds 2^64 / 4 = 1 << 62 to the MSB and leaves the LSB
        // unchanged.
        UUIDUtils.addPartOfRing(uuid, 4);
        assertEquals(0x0123456789abcdefL + (1L << 62), uuid.getMSB());
        assertEquals(0xfedcba9876543210L, uuid.getLSB());
        assertTrue(UUIDUtils.fromHexString(uuid, TEXT));
        assertEquals(expected, UUIDUtils.toJava(uuid));
        // fromString also accepts 32 bare digits; here only the LSB 1 is checked.
        assertTrue(UUIDUtils.fromString(uuid, "00000000000000000000000000000001"));
        assertEquals(1, uuid.getLSB());
    }

    @Test
    void uuidHelpersPassNullThrough() {
        // Factories return null for null input, and fill forms return false. A null target with
        // real input throws, while fromString(null, null) returns false, so the input is tested
        // first.
        assertNull(UUIDUtils.fromString(null));
        assertNull(UUIDUtils.fromHexString(null));
        assertNull(UUIDUtils.fromBytes(null));
        assertNull(UUIDUtils.toJava(null));
        assertFalse(UUIDUtils.fromString(null, null));
        assertFalse(UUIDUtils.fromHexString(new UUID(), null));
        assertFalse(UUIDUtils.fromBytes(new UUID(), null));
        assertThrows(IllegalArgumentException.class, () -> UUIDUtils.fromString(null, TEXT));
        assertThrows(IllegalArgumentException.class, () -> UUIDUtils.fromHexString(null, TEXT));
        assertThrows(IllegalArgumentException.class, () -> UUIDUtils.fromBytes(null, new byte[16]));
    }

    @Test
    void unsignedNumbersConvertBothWays() {
        // Values 0..255 keep their bits: 200 becomes (byte) -56, and fromUnsignedByte turns it
        // back into 200.
        assertEquals((byte) 200, Utils.toUnsignedByte((short) 200));
        assertEquals(127, Utils.toUnsignedByte((short) 127));
        assertEquals(200, Utils.fromUnsignedByte((byte) 200));
        assertEquals((short) 40000, Utils.toUnsignedShort(40000));
        assertEquals(40000, Utils.fromUnsignedShort((short) 40000));
        assertEquals((int) 3_000_000_000L, Utils.toUnsignedInt(3_000_000_000L));
        assertEquals(3_000_000_000L, Utils.fromUnsignedInt((int) 3_000_000_000L));
        // MAX_UINT64 has all 64 bits set, so it maps to -1L. A null BigInteger maps to 0.
        assertEquals(-1L, Utils.toUnsignedLong(Utils.MAX_UINT64));
        assertEquals(Long.MAX_VALUE, Utils.toUnsignedLong(Utils.MAX_SIGNED_LONG));
        assertEquals(Utils.MAX_UINT64, Utils.fromUnsignedLong(-1));
        assertEquals(0, Utils.toUnsignedLong(null));
    }

    @Test
    void outOfRangeUnsignedNumbersThrow() {
        // Both sides of each range throw, for example 256 and -1 for a byte, or 2^32 and -1 for an
        // int.
        assertThrows(NumberFormatException.class, () -> Utils.toUnsignedByte((short) 256));
        assertThrows(NumberFormatException.class, () -> Utils.toUnsignedByte((short) -1));
        assertThrows(NumberFormatException.class, () -> Utils.toUnsignedShort(65536));
        assertThrows(NumberFormatException.class, () -> Utils.toUnsignedShort(-1));
        assertThrows(NumberFormatException.class, () -> Utils.toUnsignedInt(1L << 32));
        assertThrows(NumberFormatException.class, () -> Utils.toUnsignedInt(-1));
        assertThrows(NumberFormatException.class, () -> Utils.toUnsignedLong(Utils.MAX_UINT64.add(BigInteger.ONE)));
        assertThrows(NumberFormatException.class, () -> Utils.toUnsignedLong(BigInteger.valueOf(-1)));
    }
}
