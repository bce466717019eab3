/*
 * Decodes a tag-prefixed binary wire format from either a caller's byte array or an InputStream
 * buffered through a 4096-byte cache. The wire format has varints, zigzag integers, little-endian
 * fixed-width values, and length-prefixed strings and bytes. All reads go through buffer, position
 * and length, and retired counts the bytes that have left the buffer, so retired + position is the
 * number of bytes consumed since setSource or resetByteCounter. pushByteLimit turns a length
 * prefix into an absolute end, and correctBufferSizeAfterLimit shortens length so that reads stop
 * there and readTag returns 0; popByteLimit restores the outer limit. setSource must be called
 * first, and readDelimitedUUID shows the required push, read, pop order.
 */
package lansaren.protocol.runtime;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

import rtmath.containers.BinaryArray;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;
import rtmath.containers.UUID;

public class ProtocolReader {

    private static final int                DEFAULT_CACHE_SIZE = 4096;

    /**
     * Backing store for stream sources, allocated once and reused by every setSource(InputStream).
     */
    private byte []                         cache;
    private InputStream                     stream;

    /**
     * Either cache or the caller's array; the bytes from position up to length can be read without
     * touching the stream.
     */
    private byte []                         buffer;
    private int                             position;
    private int                             length;
    /**
     * Bytes that have left the buffer, offset so that retired + position is the count of bytes
     * consumed; it is negative for an array source that starts at a nonzero offset.
     */
    private int                             retired;

    /**
     * Absolute consumed-byte count at which reading must stop; Integer.MAX_VALUE means there is no
     * limit.
     */
    private int                             byteLimit = Integer.MAX_VALUE;
    /**
     * Buffered bytes cut off the end of length because they lie past byteLimit; they are added
     * back whenever the limit changes.
     */
    private int                             lengthAfterLimit;

    private int                             lastTag;

    public ProtocolReader() {
        cache = new byte [DEFAULT_CACHE_SIZE];
    }

    public void setSource(@NotNull byte [] buffer, int offset, int length) {
        this.buffer = buffer;
        this.stream = null;
        this.position = offset;
        this.length = offset + length;
        // A negative offset makes retired + position start at zero, e.g. offset 10 gives -10 + 10.
        this.retired = -offset;
        this.byteLimit = Integer.MAX_VALUE;
        this.lengthAfterLimit = 0;
    }

    public void setSource(@NotNull InputStream stream) {
        if (stream == null) throw new IllegalArgumentException("stream");
        this.stream = stream;
        this.buffer = cache;
        this.position = 0;
        this.length = 0;
        this.retired = 0;
        this.byteLimit = Integer.MAX_VALUE;
        this.lengthAfterLimit = 0;
    }

    @SuppressWarnings ("WeakerAccess")
    public int readRawByte() throws IOException {
        // When the buffer is empty, this reads straight from the stream without refilling and
        // counts the byte in retired so that consumed counts stay right; an array source just
        // reports -1.
        if (position == length) {
            if (stream != null) {
                final int value = stream.read();
                if (value != -1)
                    ++retired;
                return  value;
            } else
                return -1;
        } else
            return buffer [position++] & 0xFF;
    }

    //   This method is used for delimited messages.
    public int readRawUInt32(byte firstByte) throws IOException {
        // The caller has already read the first byte, and decoding continues through readRawByte.
        // Groups past bit 31 are read but dropped, and a varint longer than ten bytes in total is
        // malformed.
        if ((firstByte & 0x80) == 0) {
            return firstByte;
        }
        int result = firstByte & 0x7f;
        int offset = 7;
        for (; offset < 32; offset += 7) {
            final int nextByte = readRawByte();
            if (nextByte == -1)
                throw new IllegalStateException("The input ended unexpectedly.");
            result |= (nextByte & 0x7f) << offset;
            if ((nextByte & 0x80) == 0) {
                return result;
            }
        }
        // Keep reading up to 64 bits.
        for (; offset < 64; offset += 7) {
            final int nextByte = readRawByte();
            if (nextByte == -1)
                throw new IllegalStateException("The input ended unexpectedly.");
            if ((nextByte & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalStateException("Malformed varint.");
    }

    public void resetByteCounter() {
        // Makes the current read position count as byte zero for later limits and for
        // bytesUntilLimit.
        this.retired = -position;
    }

    public int pushByteLimit(int newByteLimit) {
        if (newByteLimit < 0) throw new IllegalArgumentException("newByteLimit");
        // Converts the relative length into an absolute count, e.g. 20 bytes consumed plus a limit
        // of 18 gives 38; a nested limit may not reach past the enclosing one.
        newByteLimit += (retired + position);
        final int oldByteLimit = byteLimit;
        if (newByteLimit > oldByteLimit) throw new IllegalStateException("Truncated message.");
        byteLimit = newByteLimit;
        correctBufferSizeAfterLimit();
        return oldByteLimit;
    }

    public void popByteLimit(int oldByteLimit) {
        // Must receive the value that the matching pushByteLimit returned; the correction exposes
        // again the buffered bytes that limit had cut off.
        byteLimit = oldByteLimit;
        correctBufferSizeAfterLimit();
    }

    public int bytesUntilLimit() {
        return (byteLimit - (retired + position));
    }

    @SuppressWarnings ("WeakerAccess")
    private void correctBufferSizeAfterLimit() {
        // First undo the earlier cut, then cut again for the current limit. For example, retired
        // 0, 100 bytes buffered and byteLimit 30 leave length 30 and lengthAfterLimit 70; popping
        // back to Integer.MAX_VALUE restores length 100.
        length += lengthAfterLimit;
        int totalRead = retired + length;
        if (totalRead > byteLimit) {
            lengthAfterLimit = totalRead - byteLimit;
            length -= lengthAfterLimit;
        } else {
            lengthAfterLimit = 0;
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean refillBuffer(boolean mustSucceed) throws IOException {
        // An array source is never refilled, so it ends here before the caller's array is moved.
        if (retired + length == byteLimit || stream == null) {
            // Reaching the limit also ends reading here; readTag relies on the false result to see
            // the end of a message.
            if (mustSucceed)
                throw new IllegalStateException("The input terminated unexpectedly.");
            else
                return false;
        } else {
            // Count consumed bytes as retired before position is reset, so that retired + position
            // keeps its value.
            retired += position;
            if (position < length) {
                if (position != 0) {
                    // Moves the unread tail to the front, such as a partial UTF-8 sequence left by
                    // readString.
                    System.arraycopy(buffer, position, buffer, 0, length - position);
                }
                int remaining = length - position;
                // The read is capped by both the free space and the bytes left before byteLimit.
                int read = stream.read(buffer, remaining, Math.min(buffer.length, byteLimit - retired) - remaining);
                if (mustSucceed && read <= 0)
                    throw new IllegalStateException("The input terminated unexpectedly.");
                position = 0;
                length = remaining + read;
            } else {
                // Nothing unread is kept, so the whole buffer is filled; the correction afterwards
                // cuts off anything past the limit.
                int read = stream.read(buffer, 0, buffer.length);
                if (mustSucceed && read <= 0)
                    throw new IllegalStateException("The input terminated unexpectedly.");
                position = 0;
                length = Math.max(read, 0);
            }
            correctBufferSizeAfterLimit();
            return length > 0;
        }
    }

    public byte readByte() throws IOException {
        // Throws at the end of input or at the current limit instead of returning a sentinel.
        if (position == length)
            refillBuffer(true);
        return buffer [position++];
    }

    public int readTag() throws IOException {
        // Returns 0 at a clean end of input or at the pushed limit; readUUID uses 0 to stop its
        // field loop.
        if (position == length && !refillBuffer(false))
            return 0;
        lastTag = readUInt32();
        // The low three bits are the wire type and the rest the field number, which may not be 0;
        // e.g. tag 9 is field 1, wire type 1.
        if (0 == (lastTag >> 3))
            throw new IllegalStateException("Protocol message contained an invalid tag.");
        return lastTag;
    }

    public int readFixed32() throws IOException {
        final int b1 = readByte();
        final int b2 = readByte();
        final int b3 = readByte();
        final int b4 = readByte();
        // Little-endian: the bytes 01 02 03 04 give 0x04030201. The masks undo the sign extension
        // of the signed bytes.
        return
                ((b1 & 0xFF)      ) |
                        ((b2 & 0xFF) <<  8) |
                        ((b3 & 0xFF) << 16) |
                        ((b4 & 0xFF) << 24);
    }

    public long readFixed64() throws IOException {
        // Each byte is sign-extended when widened to long, so the & 0xFF masks below are required.
        final long b1 = readByte();
        final long b2 = readByte();
        final long b3 = readByte();
        final long b4 = readByte();
        final long b5 = readByte();
        final long b6 = readByte();
        final long b7 = readByte();
        final long b8 = readByte();
        return
                ((b1 & 0xFF)      ) |
                        ((b2 & 0xFF) <<  8) |
                        ((b3 & 0xFF) << 16) |
                        ((b4 & 0xFF) << 24) |
                        ((b5 & 0xFF) << 32) |
                        ((b6 & 0xFF) << 40) |
                        ((b7 & 0xFF) << 48) |
                        ((b8 & 0xFF) << 56);
    }

    public float readFloat32() throws IOException {
        return Float.intBitsToFloat(readFixed32());
    }

    public double  readFloat64() throws IOException {
        return Double.longBitsToDouble(readFixed64());
    }

    public int readUInt32() throws IOException {
        // Unrolled varint decoding: a non-negative byte has its continuation bit clear. For
        // example, 0xAC 0x02 gives 0x2C | 2 << 7 = 300.
        byte b = readByte();
        if (b >= 0)
            return b;
        int r = b & 0x7f;
        b = readByte();
        if (b >= 0)
            return r | (b << 7);
        r |= (b & 0x7f) << 7;
        b = readByte();
        if (b >= 0)
            return r | (b << 14);
        r |= (b & 0x7f) << 14;
        b = readByte();
        if (b >= 0)
            return r | (b << 21);
        r |= (b & 0x7f) << 21;
        b = readByte();
        if (b >= 0)
            return r | (b << 28);
        r |= (b & 0x7f) << 28;
        // A negative value written as a 64-bit varint takes ten bytes; the upper five are consumed
        // and dropped.
        for (int i = 0; i < 5; ++i)
            if (readByte() >= 0)
                return r;
        throw new IllegalStateException("Malformed varint.");
    }

    public int readSInt32() throws IOException {
        final int value = readUInt32();
        // Zigzag decoding: 1 gives -1, 2 gives 1 and 3 gives -2.
        return (value >>> 1) ^ -(value & 1);
    }

    public long readUInt64() throws IOException {
        long result = 0;
        // Reads up to ten 7-bit groups; the tenth contributes only bit 63.
        for (int shift = 0; shift < 64; shift += 7) {
            final byte b = readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalStateException("Malformed varint.");
    }

    public long readSInt64() throws IOException {
        final long value = readUInt64();
        // Uses >>> so the sign bit does not leak back in, as readSInt32 does.
        return (value >>> 1) ^ -(value & 1);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean readBoolean() throws IOException {
        return readUInt32() != 0;
    }

    public void readString(@NotNull MutableString string) throws IOException {
        int size = readUInt32();

        // A prefix of 2^31 or more decodes as a negative int.
        if (size < 0)
            throw new IllegalStateException("Length of the string cannot be negative.");

        if (size == 0)
            return;

        if (position == length)
            refillBuffer(true);

        // When the text runs past the buffered bytes, only whole UTF-8 sequences are handed over.
        // The scan goes back at most four bytes from the end, past continuation bytes (10xxxxxx),
        // to find the last lead byte. Everything before that byte is appended, and the partial
        // sequence stays for refillBuffer to move to the front.
        while (size + position > length) {
            final int minIndex = Math.max(position, length - 4);
            int maxIndex = length - 1;
            while (maxIndex >= minIndex && (buffer [maxIndex] & 0xC0) == 0x80)
                --maxIndex;

            // Among the last unread bytes, up to four, there is no lead byte for a sequence.
            if (maxIndex < minIndex)
                throw new IllegalStateException("Malformed UTF-8.");

            // E.g. position 4090, length 4096 and size 20, with a three-byte lead at 4094 followed
            // by one continuation byte: maxIndex stops at 4094, four bytes are appended, size
            // becomes 16 and two bytes carry over.
            if (maxIndex > position) {
                string.appendUTF8(buffer, position, maxIndex - position);
                size -= maxIndex - position;
                position = maxIndex;
            }

            // An array source cannot refill, so a string longer than the rest of the array throws
            // here.
            refillBuffer(true);
        }

        string.appendUTF8(buffer, position, size);

        position += size;
    }

    public void readString(@NotNull BinaryAsciiString string) throws IOException {
        int size = readUInt32();

        if (size < 0)
            throw new IllegalStateException("Length of the string cannot be negative.");

        if (size == 0)
            return;

        if (position == length)
            refillBuffer(true);

        // Same chunking as the MutableString overload, passing the raw bytes to append.
        while (size + position > length) {
            final int minIndex = Math.max(position, length - 4);
            int maxIndex = length - 1;
            while (maxIndex >= minIndex && (buffer [maxIndex] & 0xC0) == 0x80)
                --maxIndex;

            if (maxIndex < minIndex)
                throw new IllegalStateException("Malformed UTF-8.");

            if (maxIndex > position) {
                string.append(buffer, position, maxIndex - position);
                size -= maxIndex - position;
                position = maxIndex;
            }

            refillBuffer(true);
        }

        string.append(buffer, position, size);

        position += size;
    }

    public void readBytes(@NotNull BinaryArray bytes) throws IOException {
        int size = readUInt32();

        if (size < 0)
            throw new IllegalStateException("Length of binary array cannot be negative.");

        if (size == 0)
            return;

        if (position == length)
            refillBuffer(true);

        // Each round appends all but the last buffered byte, and refillBuffer then moves that byte
        // to the front. E.g. position 4000, length 4096 and size 200: 95 bytes are appended, size
        // becomes 105 and position 4095.
        while (size + position > length) {
            final int maxIndex = length - 1;
            bytes.append(buffer, position, maxIndex - position);
            size -= maxIndex - position;
            position = maxIndex;

            refillBuffer(true);
        }

        bytes.append(buffer, position, size);

        position += size;
    }

    public void readUUID(@NotNull UUID uuid)  throws IOException  {
        if (uuid == null)
            throw new IllegalArgumentException("Argument 'uuid' cannot be null.");

        long msb = 0;
        long lsb = 0;
        boolean msbRead = false;
        boolean lsbRead = false;

        // Fields are read until readTag returns 0, so a limit must already be pushed, as
        // readDelimitedUUID does, or the loop consumes the rest of the input.
        for (int tag = readTag(); tag != 0; tag = readTag())
            switch (tag) {
                // Tag 9 is field 1 and tag 17 is field 2, both fixed64; if a field repeats, the
                // later value overwrites the earlier one.
                case 9: {
                    msb = readFixed64();
                    msbRead = true;
                    break;
                }
                case 17: {
                    lsb = readFixed64();
                    lsbRead = true;
                    break;
                }
                default: {
                    throw new IllegalStateException("Message does not contain a field with specified tag.");
                }
            }

        // Both halves are required; the uuid is left unchanged unless both were read.
        if (msbRead && lsbRead) {
            uuid.setMSB(msb);
            uuid.setLSB(lsb);
        } else
            throw new IllegalStateException("Not al necessary fields were present.");
    }

    public boolean readDelimitedUUID(@NotNull UUID uuid) throws IOException {
        if (uuid == null)
            throw new IllegalArgumentException("Argument 'uuid' cannot be null.");

        // The first byte is read raw so that an exhausted source returns false instead of
        // throwing.
        final int firstByte = readRawByte();

        if (firstByte == -1)
            return false;

        final int size = readRawUInt32((byte) firstByte);
        // The limit marks the end of the message so that readUUID's tag loop stops there; the
        // outer limit is restored afterwards.
        final int oldByteLimit = pushByteLimit(size);

        readUUID(uuid);

        popByteLimit(oldByteLimit);

        return true;
    }
}
