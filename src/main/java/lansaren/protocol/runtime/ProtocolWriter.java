/*
 * Encodes the wire format that ProtocolReader decodes, into either a caller's byte array or an
 * OutputStream through a 4096-byte cache. Every write lands in buffer at position. writeByte
 * handles a full buffer, throwing for an array target and writing the whole buffer to the stream
 * otherwise, while the string and byte methods place their blocks themselves. The static size
 * methods return the byte counts that the matching writers produce, and writeDelimitedUUID uses
 * one for its length prefix. setTarget must be called first, and flush must follow the last write
 * to a stream, because bytes stay buffered until then.
 */
package lansaren.protocol.runtime;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

import rtmath.containers.BinaryArray;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;
import rtmath.containers.UUID;

public class ProtocolWriter {

    private static final int                DEFAULT_CACHE_SIZE = 4096;

    /**
     * Backing store reused by every setTarget(OutputStream).
     */
    private byte []                         cache = new byte [DEFAULT_CACHE_SIZE];
    private OutputStream                    stream;

    private byte []                         buffer;
    private int                             position;
    /**
     * End of the writable region; for a stream target, it is the cache size.
     */
    private int                             limit;

    public void setTarget(byte [] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        // Bytes are written from offset up to offset + length, and position is an absolute index
        // into the array.
        this.limit = offset + length;
        this.stream = null;
    }

    public void setTarget(@NotNull OutputStream stream) {
        this.stream = stream;
        this.buffer = cache;
        this.position = 0;
        this.limit = DEFAULT_CACHE_SIZE;
    }

    @SuppressWarnings ("WeakerAccess")
    public void writeByte(byte value) throws IOException {
        if (position == limit) {
            if (stream == null)
                throw new IllegalStateException("Buffer is too small.");
            else {
                // A full stream buffer is written out whole and then reused from the start.
                stream.write(buffer, 0, limit);
                position = 0;
            }
        }
        buffer [position] = value;
        ++position;
    }

    public void writeUInt32(int value) throws IOException {
        while (true) {
            // The unsigned shift means a negative value emits all 32 bits in five bytes; 300 gives
            // 0xAC 0x02.
            if ((value & ~0x7F) == 0) {
                writeByte((byte) value);
                return;
            } else {
                writeByte((byte) ((value & 0x7F) | 0x80));
                value >>>= 7;
            }
        }
    }

    public void writeSInt32(int value) throws IOException {
        // Zigzag encoding: -1 becomes 1, 1 becomes 2 and -2 becomes 3, so small negative numbers
        // stay short.
        writeUInt32((value >> 31) ^ (value << 1));
    }

    public void writeUInt64(long value) throws IOException {
        while (true) {
            // A negative value takes ten bytes.
            if ((value & ~0x7FL) == 0) {
                writeByte((byte) value);
                return;
            } else {
                writeByte((byte) ((value & 0x7F) | 0x80));
                value >>>= 7;
            }
        }
    }

    public void writeSInt64(final long value) throws IOException {
        writeUInt64((value >> 63) ^ (value << 1));
    }

    public void writeFixed32(final int value) throws IOException {
        // Little-endian, the byte order that readFixed32 expects.
        writeByte((byte) ( value        & 0xFF));
        writeByte((byte) ((value >>  8) & 0xFF));
        writeByte((byte) ((value >> 16) & 0xFF));
        writeByte((byte) ((value >> 24) & 0xFF));
    }

    public void writeFloat32(float value) throws IOException {
        // Raw bits keep NaN payloads unchanged.
        writeFixed32(Float.floatToRawIntBits(value));
    }

    public void writeFixed64(long value) throws IOException {
        writeByte((byte) ( value        & 0xFF));
        writeByte((byte) ((value >>  8) & 0xFF));
        writeByte((byte) ((value >> 16) & 0xFF));
        writeByte((byte) ((value >> 24) & 0xFF));
        writeByte((byte) ((value >> 32) & 0xFF));
        writeByte((byte) ((value >> 40) & 0xFF));
        writeByte((byte) ((value >> 48) & 0xFF));
        writeByte((byte) ((value >> 56) & 0xFF));
    }

    public void writeFloat64(double value) throws IOException {
        writeFixed64(Double.doubleToRawLongBits(value));
    }

    public void writeString(@NotNull MutableString string) throws IOException {
        if (string == null)
            throw new IllegalArgumentException("string");
        // The length prefix counts UTF-8 bytes, not characters.
        final int bytesRemaining = string.getUTF8ByteLength();
        writeUInt32(bytesRemaining);
        if (stream != null) {
            // The encoded text is placed in the buffer in one piece. It goes in directly if it
            // fits, otherwise after the buffered bytes are written out; text longer than the whole
            // buffer is refused with UnsupportedOperationException.
            if (position + bytesRemaining <= limit)
                position += string.toUTF8(buffer, position);
            else
            if (bytesRemaining > limit)
                throw new UnsupportedOperationException();
            else {
                // After this the text starts at index 0, and the check above guarantees that it
                // fits within limit.
                stream.write(buffer, 0, position);
                position = 0;
                position += string.toUTF8(buffer, position);
            }
        } else {
            // An array target fails instead of writing part of the text.
            if (position + bytesRemaining > limit)
                throw new IllegalStateException("Buffer is too small.");
            else
                position += string.toUTF8(buffer, position);
        }
    }

    public void writeString(@NotNull BinaryAsciiString string) throws IOException {
        if (string == null)
            throw new IllegalArgumentException("string");
        final int bytesRemaining = string.getUTF8ByteLength();
        writeUInt32(bytesRemaining);
        // Same placement rules as the MutableString overload.
        if (stream != null) {
            if (position + bytesRemaining <= limit) {
                position += string.toUTF8(buffer, position);
            }
            else
            if (bytesRemaining > limit)
                throw new UnsupportedOperationException();
            else {
                stream.write(buffer, 0, position);
                position = 0;
                position += string.toUTF8(buffer, position);
            }
        } else {
            if (position + bytesRemaining > limit)
                throw new IllegalStateException("Buffer is too small.");
            else
                position += string.toUTF8(buffer, position);
        }
    }

    public void writeBytes(@NotNull BinaryArray bytes) throws IOException {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        int bytesRemaining = bytes.getCount();
        writeUInt32(bytesRemaining);
        if (stream != null) {
            int offset = 0;
            // Unlike strings, bytes are split across flushes: each round copies a third of the
            // free space, then writes the buffer out. E.g. 10000 bytes from an empty buffer take
            // five rounds of 1365, leaving 3175 for the final copy.
            while (position + bytesRemaining > limit) {
                final int bytesToCopy = (limit - position) / 3;
                // With fewer than three free bytes nothing is copied, and the round only flushes.
                if (bytesToCopy > 0) {
                    bytes.toByteArray(offset, buffer, position, bytesToCopy);
                    offset += bytesToCopy;
                    bytesRemaining -= bytesToCopy;
                    position += bytesToCopy;
                }
                stream.write(buffer, 0, position);
                position = 0;
            }
            // The remainder now fits; offset gives where in the source it starts.
            bytes.toByteArray(offset, buffer, position, bytesRemaining);
            position += bytesRemaining;
        } else {
            if (position + bytesRemaining > limit)
                throw new IllegalStateException("Buffer is too small.");
            else {
                bytes.toByteArray(0, buffer, position, bytesRemaining);
                position += bytesRemaining;
            }
        }
    }

    public void writeUUID(@NotNull UUID uuid) throws IOException {
        if (uuid  == null)
            throw new IllegalArgumentException("Argument 'uuid' cannot be null.");
        // Tag 9 is field 1 and tag 17 is field 2, both wire type fixed64, matching readUUID.
        writeUInt32(1 << 3 | 1);
        writeFixed64(uuid.getMSB());
        writeUInt32(2 << 3 | 1);
        writeFixed64(uuid.getLSB());
    }

    public void writeDelimitedUUID(@NotNull UUID uuid) throws IOException {
        if (uuid  == null)
            throw new IllegalArgumentException("Argument 'uuid' cannot be null.");
        // The prefix must equal the 18 bytes that writeUUID emits, since readDelimitedUUID pushes
        // exactly that limit.
        writeUInt32(computeUUIDSize(uuid));
        writeUUID(uuid);
    }

    public void flush () throws IOException {
        if (stream != null) {
            // An array target has nothing to send; an empty stream buffer is not written and the
            // stream is not flushed.
            if (position > 0) {
                stream.write(buffer, 0, position);
                stream.flush();
            }
            position = 0;
        }
    }

    public static int computeUInt32Size(int value) {
        // Each byte holds 7 bits, so the thresholds are 2^7, 2^14, 2^21 and 2^28; 300 needs 2
        // bytes and any negative value 5, matching writeUInt32.
        if ((value & ~0x7F) == 0)
            return 1;
        if ((value & ~0x3FFF) == 0)
            return 2;
        if ((value & ~0x1FFFFF) == 0)
            return 3;
        if ((value & ~0xFFFFFFF) == 0)
            return 4;
        return 5;
    }

    public static int computeSInt32Size(int value) {
        // Applies the same zigzag as writeSInt32, so -1 takes 1 byte.
        return computeUInt32Size((value << 1) ^ (value >> 31));
    }

    public static int computeUInt64Size(long value) {
        if ((value & ~0x7FL) == 0)
            return 1;
        if ((value & ~0x3FFFL) == 0)
            return 2;
        if ((value & ~0x1FFFFFL) == 0)
            return 3;
        if ((value & ~0xFFFFFFFL) == 0)
            return 4;
        if ((value & ~0x7FFFFFFFFL) == 0)
            return 5;
        if ((value & ~0x3FFFFFFFFFFL) == 0)
            return 6;
        if ((value & ~0x1FFFFFFFFFFFFL) == 0)
            return 7;
        if ((value & ~0xFFFFFFFFFFFFFFL) == 0)
            return 8;
        // A negative value fails every mask, including the 63-bit one, and takes 10 bytes.
        if ((value & ~0x7FFFFFFFFFFFFFFFL) == 0)
            return 9;
        return 10;
    }

    public static int computeSInt64Size(long value) {
        return computeUInt64Size((value << 1) ^ (value >> 63));
    }

    public static int computeUUIDSize(UUID uuid) {
        // The argument is only checked; the size does not depend on the UUID's value.
        if (uuid == null)
            throw new IllegalArgumentException("Argument 'uuid' cannot be null.");
        // Two one-byte tags plus two fixed64 values.
        return 18;
    }


}
