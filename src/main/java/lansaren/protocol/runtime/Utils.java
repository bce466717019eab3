/*
 * Converts between Java's signed primitives and the next wider type holding the same bits as an
 * unsigned value, with 64-bit values widened to BigInteger. The from methods mask off sign
 * extension; the to methods reject values outside the unsigned range with NumberFormatException
 * and rebuild the signed bit pattern.
 */
package lansaren.protocol.runtime;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

public final class Utils {

    public static final short MAX_UIN8 = 0xFF;
    public static final int MAX_UIN16 = 0xFFFF;
    public static final long MAX_UINT32 = 0xFFFFFFFFL;
    /**
     * Long.MAX_VALUE with bit 63 set gives 2^64 - 1.
     */
    public static final BigInteger MAX_UINT64 = BigInteger.valueOf(Long.MAX_VALUE).setBit(63);

    public static final BigInteger ZERO_LONG = BigInteger.valueOf(0L);
    public static final BigInteger MAX_SIGNED_LONG = BigInteger.valueOf(Long.MAX_VALUE);

    public static short fromUnsignedByte(byte value) {
        return (short) (value & MAX_UIN8);
    }

    public static byte toUnsignedByte(short value) {
        if (value < 0 || value > MAX_UIN8)
            throw new NumberFormatException(String.format("Value out of range. Value:\"%d\"", value));

        // Keeps the low seven bits, then for values above 127 ORs in every higher bit, giving the
        // two's-complement byte; 200 becomes 72 | ~127, which is -56.
        byte ret = (byte) (value & (MAX_UIN8 >>> 1));

        if (value > (MAX_UIN8 >>> 1))
            ret |= ~(MAX_UIN8 >>> 1);

        return ret;
    }

    public static int fromUnsignedShort(short value) {
        return value & MAX_UIN16;
    }

    public static short toUnsignedShort(int value) {
        if (value < 0 || value > MAX_UIN16)
            throw new NumberFormatException(String.format("Value out of range. Value:\"%d\"", value));

        short ret = (short) (value & (MAX_UIN16 >>> 1));

        if (value > (MAX_UIN16 >>> 1))
            ret |= ~(MAX_UIN16 >>> 1);

        return ret;
    }

    public static long fromUnsignedInt(int value) {
        return value & MAX_UINT32;
    }

    public static int toUnsignedInt(long value) {
        if (value < 0 || value > MAX_UINT32)
            throw new NumberFormatException(String.format("Value out of range. Value:\"%d\"", value));

        int ret = (int) (value & (MAX_UINT32 >>> 1));

        if (value > (MAX_UINT32 >>> 1))
            ret |= ~(MAX_UINT32 >>> 1);

        return ret;
    }

    @NotNull
    public static BigInteger fromUnsignedLong(long value) {
        // BigInteger.and sign-extends the negative long, so masking with 2^64 - 1 keeps its 64
        // bits as a positive number; -1 becomes 2^64 - 1.
        return MAX_UINT64.and(BigInteger.valueOf(value));
    }

    public static long toUnsignedLong(BigInteger value) {
        // A null value maps to 0 rather than throwing.
        if (value == null)
            return 0;

        if (value.compareTo(ZERO_LONG) < 0 || value.compareTo(MAX_UINT64) > 0)
            throw new NumberFormatException(String.format("Value out of range. Value:\"%d\"", value));

        // Keeps the low 63 bits and sets bit 63 only for values above Long.MAX_VALUE, so 2^63
        // becomes Long.MIN_VALUE.
        long ret = value.and(MAX_SIGNED_LONG).longValue();

        if (value.compareTo(MAX_SIGNED_LONG) > 0)
            ret |= 0x8000_0000_0000_0000L;

        return ret;
    }
}
