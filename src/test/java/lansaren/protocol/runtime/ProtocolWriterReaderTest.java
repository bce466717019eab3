/*
 * Tests ProtocolWriter and ProtocolReader against each other over an exact array slice and over
 * streams, which pass through the writer's cache and the reader's refills. writeAll and readAll
 * form one fixed sequence of scalar, string and bytes encodings whose size ALL_SIZE is checked
 * against exact-size arrays. Other tests cover varint sizes at each 7-bit boundary, sint32
 * extremes, ten-byte negative varints, nested byte limits over a source that yields 7 bytes per
 * read, and malformed input. The static helpers are shared with the message test.
 */
package lansaren.protocol.runtime;

import static lansaren.protocol.runtime.TestMessage.text;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import rtmath.containers.BinaryArray;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;
import rtmath.containers.UUID;

class ProtocolWriterReaderTest {

    /**
     * UTF-8 lengths 1, 2, 3 and 4 all occur here ("h", "é", "€" and a surrogate pair), 14 bytes in
     * total.
     */
    static final String TEXT = "h\u00e9llo \u20ac\ud83d\ude00";

    interface Encoding {
        void writeTo(ProtocolWriter writer) throws IOException;
    }

    /**
     * flush is needed before toByteArray because the writer holds bytes in its cache until then.
     */
    static byte[] streamed(Encoding encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtocolWriter writer = new ProtocolWriter();
        writer.setTarget(out);
        encoding.writeTo(writer);
        writer.flush();
        return out.toByteArray();
    }

    static ProtocolReader reader(byte[] input) {
        ProtocolReader reader = new ProtocolReader();
        // The reader covers exactly the given array, from offset 0.
        reader.setSource(input, 0, input.length);
        return reader;
    }

    static BinaryArray bytes(byte[] content) {
        BinaryArray array = new BinaryArray();
        array.append(content, 0, content.length);
        return array;
    }

    static UUID uuid(long msb, long lsb) {
        UUID uuid = new UUID();
        uuid.setMSB(msb);
        uuid.setLSB(lsb);
        return uuid;
    }

    static byte[] pattern(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (i * 31);
        return bytes;
    }

    /** What writeAll writes, from the static compute*Size. */
    static final int ALL_SIZE = 1 + ProtocolWriter.computeUInt32Size(300) + ProtocolWriter.computeSInt32Size(-2)
            + ProtocolWriter.computeUInt64Size(1L << 40) + ProtocolWriter.computeSInt64Size(-(1L << 40))
            + 4 + 8 + 4 + 8 + 1 + TEXT.getBytes(StandardCharsets.UTF_8).length + 1 + 5 + 1 + 3;

    /**
     * Only the first value carries a tag; the rest are bare values, read back in this order by
     * readAll, so the two must change together. As counted: 300 takes two varint bytes, -2 zigzags
     * to 3 in one, TEXT is a length byte plus 14 bytes, "ascii" is 1 + 5 and the bytes are 1 + 3.
     */
    static void writeAll(ProtocolWriter writer) throws IOException {
        writer.writeUInt32(1 << 3);
        writer.writeUInt32(300);
        writer.writeSInt32(-2);
        writer.writeUInt64(1L << 40);
        writer.writeSInt64(-(1L << 40));
        writer.writeFixed32(0xCAFEBABE);
        writer.writeFixed64(0x0123456789ABCDEFL);
        writer.writeFloat32(1.5f);
        writer.writeFloat64(-2.25);
        writer.writeString(text(TEXT));
        BinaryAsciiString ascii = new BinaryAsciiString();
        ascii.append("ascii".getBytes(StandardCharsets.US_ASCII), 0, 5);
        writer.writeString(ascii);
        writer.writeBytes(bytes(new byte[] { 1, 2, 3 }));
    }

    /**
     * Reads the values in writeAll's order, with the matching signed, zigzag and fixed readers.
     */
    static void readAll(ProtocolReader reader) throws IOException {
        assertEquals(1 << 3, reader.readTag());
        assertEquals(300, reader.readUInt32());
        assertEquals(-2, reader.readSInt32());
        assertEquals(1L << 40, reader.readUInt64());
        assertEquals(-(1L << 40), reader.readSInt64());
        assertEquals(0xCAFEBABE, reader.readFixed32());
        assertEquals(0x0123456789ABCDEFL, reader.readFixed64());
        assertEquals(1.5f, reader.readFloat32());
        assertEquals(-2.25, reader.readFloat64());
        MutableString string = new MutableString();
        reader.readString(string);
        assertEquals(TEXT, string.toString());
        BinaryAsciiString ascii = new BinaryAsciiString();
        reader.readString(ascii);
        assertEquals("ascii", ascii.toString());
        BinaryArray array = new BinaryArray();
        reader.readBytes(array);
        assertArrayEquals(new byte[] { 1, 2, 3 }, array.toByteArray());
    }

    @Test
    void encodesIntoAnArrayOfExactlyTheComputedSize() throws Exception {
        int size = ALL_SIZE + ProtocolWriter.computeUUIDSize(uuid(1, 2));
        ProtocolWriter writer = new ProtocolWriter();
        writer.setTarget(new byte[size], 0, size);
        writeAll(writer);
        writer.writeUUID(uuid(1, 2));
        // Once the array is exactly full, one more byte throws instead of growing the target.
        assertThrows(IllegalStateException.class, () -> writer.writeByte((byte) 0));
    }

    @Test
    void decodesFromAnArraySlice() throws Exception {
        // Eighteen bytes cover the UUID written below: two one-byte tags and two fixed64 values.
        // The slice starts at offset 5 with spare bytes on both sides.
        int size = ALL_SIZE + 18;
        byte[] buffer = new byte[size + 10];
        ProtocolWriter writer = new ProtocolWriter();
        writer.setTarget(buffer, 5, size);
        writeAll(writer);
        writer.writeUUID(uuid(-1, 7));

        ProtocolReader reader = new ProtocolReader();
        reader.setSource(buffer, 5, size);
        readAll(reader);
        UUID uuid = new UUID();
        reader.readUUID(uuid);
        assertEquals(-1, uuid.getMSB());
        assertEquals(7, uuid.getLSB());
        // At the end of the slice readTag returns 0 rather than reading the spare bytes that
        // follow.
        assertEquals(0, reader.readTag());
    }

    @Test
    void encodesIntoAStreamThroughTheCache() throws Exception {
        byte[] big = pattern(10_000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtocolWriter writer = new ProtocolWriter();
        writer.setTarget(out);
        // Each of these strings is 3000 UTF-8 bytes with a two-byte length prefix.
        String longText = "\u20ac".repeat(1000);
        for (int i = 0; i < 100; i++)
            writeAll(writer);
        writer.writeBytes(bytes(big));
        // The second long string does not fit after the first in the cache.
        writer.writeString(text(longText));
        writer.writeString(text(longText));
        writeAll(writer);
        // Everything written comes to 101 * ALL_SIZE + 10002 + 2 * 3002, which is 6 more than this
        // bound. Passing the check shows at least 7 bytes still sit in the cache before flush.
        assertTrue(out.size() < 101 * ALL_SIZE + big.length + 6000);
        writer.flush();

        ProtocolReader reader = reader(out.toByteArray());
        for (int i = 0; i < 100; i++)
            readAll(reader);
        BinaryArray array = new BinaryArray();
        reader.readBytes(array);
        assertArrayEquals(big, array.toByteArray());
        for (int i = 0; i < 2; i++) {
            MutableString string = new MutableString();
            reader.readString(string);
            assertEquals(longText, string.toString());
        }
        readAll(reader);
        assertEquals(0, reader.readTag());
    }

    @Test
    void decodesFromAStreamAcrossRefillsWithinByteLimits() throws Exception {
        // Each repeat is 1 + 3 + 4 = 8 bytes, 5600 in all, so multi-byte characters straddle the
        // 7-byte reads.
        String longText = "a\u20ac\ud83d\ude00".repeat(700);
        int textLength = longText.getBytes(StandardCharsets.UTF_8).length;
        byte[] big = pattern(5000);
        TestMessage inner = new TestMessage().set(42, "inner");
        int innerSize = inner.computeEncodedSize();
        // Sized exactly: both length varints and bodies, one byte for innerSize (it stays below
        // 128), the inner body and one byte for the value 7.
        byte[] input = new byte[ProtocolWriter.computeUInt32Size(textLength) + textLength
                + ProtocolWriter.computeUInt32Size(big.length) + big.length + 1 + innerSize + 1];
        ProtocolWriter writer = new ProtocolWriter();
        writer.setTarget(input, 0, input.length);
        writer.writeString(text(longText));
        writer.writeBytes(bytes(big));
        writer.writeUInt32(innerSize);
        inner.writeTo(writer);
        writer.writeUInt32(7);

        // Hands out at most 7 bytes a read, so the reader refills often.
        ProtocolReader reader = new ProtocolReader();
        reader.setSource(new FilterInputStream(new ByteArrayInputStream(input)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        });
        MutableString string = new MutableString();
        reader.readString(string);
        assertEquals(longText, string.toString());
        BinaryArray array = new BinaryArray();
        reader.readBytes(array);
        assertArrayEquals(big, array.toByteArray());

        // After the reset the counter is zero and no limit applies, so bytesUntilLimit reports
        // Integer.MAX_VALUE.
        reader.resetByteCounter();
        assertEquals(Integer.MAX_VALUE, reader.bytesUntilLimit());
        // pushByteLimit returns the limit it replaces, to be restored by popByteLimit. The outer
        // limit covers the remaining 1 + innerSize + 1 bytes, and the inner one comes from the
        // length prefix.
        int noLimit = reader.pushByteLimit(1 + innerSize + 1);
        int outerLimit = reader.pushByteLimit(reader.readUInt32());
        assertEquals(innerSize, reader.bytesUntilLimit());
        TestMessage message = new TestMessage();
        // readFrom stops at the inner limit because readTag reports 0 there, leaving exactly 0
        // bytes before it.
        message.readFrom(reader);
        assertEquals(42, message.id);
        assertEquals("inner", message.text.toString());
        assertEquals(0, reader.bytesUntilLimit());
        reader.popByteLimit(outerLimit);
        assertEquals(1, reader.bytesUntilLimit());
        // After the 7, the outer limit is reached, so readTag returns 0.
        assertEquals(7, reader.readUInt32());
        assertEquals(0, reader.readTag());
        reader.popByteLimit(noLimit);
        // Without limits, the result is Integer.MAX_VALUE minus the 2 + innerSize bytes consumed
        // since the reset.
        assertEquals(Integer.MAX_VALUE - 2 - innerSize, reader.bytesUntilLimit());
    }

    @Test
    void varintSizesMatchTheBytesWrittenAtEveryBoundary() throws Exception {
        for (int bits = 7; bits < 64; bits += 7) {
            // Values just below and at each power 2^7, 2^14 and so on, plus their negatives, check
            // that each compute*Size equals the bytes written and that the value round-trips.
            for (long value : new long[] { (1L << bits) - 1, 1L << bits, -(1L << bits), 1 - (1L << bits) }) {
                byte[] u64 = streamed(writer -> writer.writeUInt64(value));
                assertEquals(ProtocolWriter.computeUInt64Size(value), u64.length);
                assertEquals(value, reader(u64).readUInt64());
                byte[] s64 = streamed(writer -> writer.writeSInt64(value));
                assertEquals(ProtocolWriter.computeSInt64Size(value), s64.length);
                assertEquals(value, reader(s64).readSInt64());
                // Past 28 bits, ±2^bits no longer fits an int, so the 32-bit forms are checked
                // only up to there.
                if (bits > 28)
                    continue;
                int small = (int) value;
                byte[] u32 = streamed(writer -> writer.writeUInt32(small));
                assertEquals(ProtocolWriter.computeUInt32Size(small), u32.length);
                assertEquals(small, reader(u32).readUInt32());
                byte[] s32 = streamed(writer -> writer.writeSInt32(small));
                assertEquals(ProtocolWriter.computeSInt32Size(small), s32.length);
                assertEquals(small, reader(s32).readSInt32());
            }
        }
        // An int written as uint32 takes at most 5 bytes, while -1 as uint64 needs all 10.
        assertEquals(5, streamed(writer -> writer.writeUInt32(-1)).length);
        assertEquals(10, streamed(writer -> writer.writeUInt64(-1)).length);
    }

    @Test
    void sint32RoundTripsAtLargeMagnitudes() throws Exception {
        // Zigzag maps Integer.MIN_VALUE to 0xFFFFFFFF, the largest encoding. Five values of at
        // most 5 bytes each fit the 64-byte buffer.
        int[] values = { 1 << 30, 1_500_000_000, -1_500_000_000, Integer.MAX_VALUE, Integer.MIN_VALUE };
        byte[] buffer = new byte[64];
        ProtocolWriter writer = new ProtocolWriter();
        writer.setTarget(buffer, 0, buffer.length);
        for (int value : values)
            writer.writeSInt32(value);

        ProtocolReader reader = new ProtocolReader();
        reader.setSource(buffer, 0, buffer.length);
        for (int value : values)
            assertEquals(value, reader.readSInt32());
    }

    @Test
    void tenByteEncodingOfANegativeIntDecodesToItsLow32Bits() throws Exception {
        byte[] encoded = streamed(writer -> { writer.writeUInt64(-5); writer.writeUInt64(-6); });
        ProtocolReader reader = reader(encoded);
        // readRawUInt32 takes the first byte already read, consumes the rest of the ten-byte
        // varint and keeps the low 32 bits. readRawByte then reports the end of input as -1.
        assertEquals(-5, reader.readRawUInt32((byte) reader.readRawByte()));
        assertEquals(-6, reader.readUInt32());
        assertEquals(-1, reader.readRawByte());
    }

    @Test
    void malformedInputThrows() throws Exception {
        IllegalStateException e;
        // A real zero byte is an invalid tag and throws, unlike the 0 that readTag returns at the
        // end of input.
        e = assertThrows(IllegalStateException.class, () -> reader(new byte[] { 0 }).readTag());
        assertEquals("Protocol message contained an invalid tag.", e.getMessage());
        // Each input ends early: two bytes for a fixed32, one of five string bytes, and a varint
        // byte with its continuation bit set and nothing after it.
        assertThrows(IllegalStateException.class, () -> reader(new byte[] { 1, 2 }).readFixed32());
        assertThrows(IllegalStateException.class, () -> reader(new byte[] { 5, 'a' }).readString(new MutableString()));
        assertThrows(IllegalStateException.class, () -> reader(new byte[] { (byte) 0x80 }).readRawUInt32((byte) 0x80));

        // Ten bytes with the continuation bit set are one too many, whatever follows.
        byte[] endless = new byte[11];
        java.util.Arrays.fill(endless, 0, 10, (byte) 0x80);
        endless[10] = 1;
        e = assertThrows(IllegalStateException.class, () -> reader(endless).readUInt32());
        assertEquals("Malformed varint.", e.getMessage());
        assertThrows(IllegalStateException.class, () -> reader(endless).readUInt64());
        assertThrows(IllegalStateException.class, () -> reader(endless).readRawUInt32((byte) 0x80));

        ProtocolReader reader = reader(new byte[10]);
        reader.pushByteLimit(5);
        // An inner limit may not reach past the enclosing one: 6 bytes exceed the 5 already
        // pushed.
        e = assertThrows(IllegalStateException.class, () -> reader.pushByteLimit(6));
        assertEquals("Truncated message.", e.getMessage());

        // A new source starts clear of the limit that the failed read left pushed.
        byte[] next = { 2, 1 << 3, 7 };
        reader.setSource(next, 0, next.length);
        TestMessage message = new TestMessage();
        // The input is length 2, then tag 8 and id 7; the next read finds the end of input and
        // returns false.
        assertTrue(message.readDelimitedFrom(reader));
        assertEquals(7, message.id);
        assertFalse(message.readDelimitedFrom(reader));
    }
}
