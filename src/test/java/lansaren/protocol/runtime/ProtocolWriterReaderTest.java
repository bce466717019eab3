package lansaren.protocol.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProtocolWriterReaderTest {

    @Test
    void sint32RoundTripsAtLargeMagnitudes() throws Exception {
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
}
