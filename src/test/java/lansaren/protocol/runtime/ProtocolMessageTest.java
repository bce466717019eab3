/*
 * Round-trips TestMessage through length-delimited framing on a stream and through plain framing
 * in an array of exactly the computed size. Also round-trips delimited UUIDs, each a length byte
 * followed by two fixed64 fields. A record that lacks the second UUID field throws without
 * changing the target's MSB.
 */
package lansaren.protocol.runtime;

import static lansaren.protocol.runtime.ProtocolWriterReaderTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import rtmath.containers.UUID;

class ProtocolMessageTest {

    @Test
    void delimitedMessagesRoundTripThroughAStream() throws Exception {
        // The third text is 200 bytes, so its record's length prefix needs two varint bytes.
        String[] texts = { "one", "two", "three".repeat(40) };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtocolWriter writer = new ProtocolWriter();
        writer.setTarget(out);
        new TestMessage().set(1, texts[0]).writeDelimitedTo(writer);
        new TestMessage().set(2, texts[1]).writeDelimitedTo(writer);
        // The flushing variant pushes the cached bytes to out, so toByteArray sees all three
        // records.
        new TestMessage().set(3, texts[2]).writeDelimitedToAndFlush(writer);

        ProtocolReader reader = new ProtocolReader();
        reader.setSource(new ByteArrayInputStream(out.toByteArray()));
        TestMessage message = new TestMessage();
        for (int i = 0; i < texts.length; i++) {
            message.clear();
            assertTrue(message.readDelimitedFrom(reader));
            assertEquals(i + 1, message.id);
            assertEquals(texts[i], message.text.toString());
        }
        // A fourth read at the end of input returns false instead of throwing.
        assertFalse(message.readDelimitedFrom(reader));

        TestMessage whole = new TestMessage().set(4, "four");
        // No length prefix here: the array is exactly one body, and readFrom stops where the
        // source ends.
        byte[] body = new byte[whole.computeEncodedSize()];
        writer.setTarget(body, 0, body.length);
        whole.writeTo(writer);
        message.clear();
        reader.setSource(body, 0, body.length);
        message.readFrom(reader);
        assertEquals(4, message.id);
        assertEquals("four", message.text.toString());
    }

    @Test
    void delimitedUUIDsRoundTripAndAMissingFieldThrows() throws Exception {
        UUID first = uuid(0x0123456789ABCDEFL, -2);
        byte[] encoded = streamed(writer -> {
            writer.writeDelimitedUUID(first);
            writer.writeDelimitedUUID(uuid(3, 4));
        });
        // The same computed size serves both values because a UUID is two fixed64 fields: 1 + 8 +
        // 1 + 8 = 18, plus one length byte gives 19 each, 38 in all.
        assertEquals(2 * (1 + ProtocolWriter.computeUUIDSize(first)), encoded.length);

        ProtocolReader reader = reader(encoded);
        UUID uuid = new UUID();
        assertTrue(reader.readDelimitedUUID(uuid));
        assertEquals(0x0123456789ABCDEFL, uuid.getMSB());
        assertEquals(-2, uuid.getLSB());
        assertTrue(reader.readDelimitedUUID(uuid));
        assertEquals(3, uuid.getMSB());
        assertEquals(4, uuid.getLSB());
        assertFalse(reader.readDelimitedUUID(uuid));

        // Length 9 covers just tag 9 (field 1, wire type 1) and its eight bytes, so the LSB field
        // is missing.
        byte[] msbOnly = streamed(writer -> {
            writer.writeUInt32(9);
            writer.writeUInt32(1 << 3 | 1);
            writer.writeFixed64(5);
        });
        assertThrows(IllegalStateException.class, () -> reader(msbOnly).readDelimitedUUID(uuid));
        // The target still holds MSB 3 rather than 5, so a failed read leaves the UUID unchanged.
        assertEquals(3, uuid.getMSB());
    }
}
