/*
 * Serves as a hand-written protocol message with a uint32 id in field 1 and a string text in field
 * 2. computeEncodedSize and writeTo both skip fields holding zero or empty text. readOneFrom fills
 * fields tag by tag, and isEmpty and clear use the same notion of empty.
 */
package lansaren.protocol.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import rtmath.containers.MutableString;

/**
 * A caller's message as the protocol compiler would generate it: field 1 an id (uint32), field 2
 * a text (string).
 */
public class TestMessage extends ProtocolMessage {
    public int                      id;
    public MutableString            text = new MutableString();

    public static MutableString text(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        MutableString string = new MutableString();
        string.appendUTF8(bytes, 0, bytes.length);
        return string;
    }

    public TestMessage set(int id, String text) {
        this.id = id;
        this.text = text(text);
        return this;
    }

    @Override
    public int                      computeEncodedSize() {
        // For id 5 and text "hi" the size is 1 + computeUInt32Size(5), plus 1 +
        // computeUInt32Size(2) + 2, with one byte for each tag.
        int size = 0;
        if (id != 0)
            size += 1 + ProtocolWriter.computeUInt32Size(id);
        int length = text.getUTF8ByteLength();
        if (length != 0)
            size += 1 + ProtocolWriter.computeUInt32Size(length) + length;
        return size;
    }

    @Override
    public void                     writeTo(ProtocolWriter writer) throws IOException {
        if (id != 0) {
            // The tag is the field number shifted left by three, with wire type 0 in the low bits,
            // giving 8.
            writer.writeUInt32(1 << 3);
            writer.writeUInt32(id);
        }
        if (text.getUTF8ByteLength() != 0) {
            // Wire type 2 marks a length-prefixed field, giving tag 18.
            writer.writeUInt32(2 << 3 | 2);
            writer.writeString(text);
        }
    }

    @Override
    protected boolean               readOneFrom(ProtocolReader reader, int tag) throws IOException {
        switch (tag) {
            // Tag 0 returns true, which ends reading; each known field returns false so that
            // reading goes on.
            case 0:
                return true;
            case 1 << 3:
                id = reader.readUInt32();
                return false;
            case 2 << 3 | 2:
                reader.readString(text);
                return false;
            default:
                // Unknown fields are not skipped; any tag other than 0, 8 or 18 fails the read.
                throw new IllegalStateException("Message does not contain a field with specified tag.");
        }
    }

    @Override
    public boolean                  isEmpty() {
        return id == 0 && text.getUTF8ByteLength() == 0;
    }

    @Override
    public void                     clear() {
        id = 0;
        // Clearing puts a fresh MutableString in place, so a string passed in earlier through the
        // text field is left unchanged.
        text = new MutableString();
    }
}
