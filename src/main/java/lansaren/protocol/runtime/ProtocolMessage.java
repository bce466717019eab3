/*
 * Base for pooled messages encoded in a tag-based format. Subclasses supply the encoded size, the
 * body writer and a per-tag reader. This class adds the tag loop and length-prefixed framing:
 * writeDelimitedTo writes computeEncodedSize() as a UInt32 before the body. readDelimitedFrom
 * reads that length back and limits the reader to that many bytes while readFrom runs.
 */
package lansaren.protocol.runtime;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class ProtocolMessage extends PoolableObject {
    public abstract int             computeEncodedSize();

    public abstract void            writeTo(@NotNull ProtocolWriter writer) throws IOException;

    /**
     * Parses message of specified type from the input stream. Merges this message with the parsed one.
     * Reads tags until readOneFrom reports that the message is complete.
     */
    public void                     readFrom(@NotNull ProtocolReader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("reader");
        }

        boolean done = false;

        // The loop ends only when readOneFrom returns true, so a subclass must return true at some
        // tag to finish the read.
        while (!done) {
            int tag = reader.readTag();
            done = readOneFrom(reader, tag);
        }
    }

    protected abstract boolean      readOneFrom(@NotNull ProtocolReader reader, int tag) throws IOException;

    public void                     writeDelimitedToAndFlush(@NotNull ProtocolWriter writer) throws IOException {
        if (writer == null) {
            throw new IllegalArgumentException("writer");
        }

        this.writeDelimitedTo(writer);
        writer.flush();
    }

    public void                     writeDelimitedTo(@NotNull ProtocolWriter writer) throws IOException {
        if (writer == null) {
            throw new IllegalArgumentException("writer");
        }

        // The prefix must equal the number of bytes writeTo produces, because readDelimitedFrom
        // lets readFrom consume exactly that many bytes.
        int size = this.computeEncodedSize();
        writer.writeUInt32(size);
        writeTo(writer);
    }

    public boolean                  readDelimitedFrom(@NotNull ProtocolReader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("reader");
        }

        // A first byte of -1 means the input has ended; the method then returns false and leaves
        // the message unchanged. Any other byte is passed on as the first byte of the length.
        int firstByte = reader.readRawByte();

        if (firstByte == -1) {
            return false;
        }

        int size = reader.readRawUInt32((byte)firstByte);
        // Confines parsing to size bytes of this message, then restores the previous limit for
        // whatever read encloses this one.
        int oldByteLimit = reader.pushByteLimit(size);
        this.readFrom(reader);
        reader.popByteLimit(oldByteLimit);

        return true;
    }


    public abstract boolean         isEmpty();

    public abstract void            clear();
}
