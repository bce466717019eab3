package lansaren.protocol.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProtocolQueueTest {

    @Test
    void messagesFillingAPageExactlyPassAcrossLaps() throws Exception {
        // 4 + 28 bytes a record, so four records fill a 128-byte page exactly.
        ProtocolQueue<TestMessage> queue = new ProtocolQueue<>(128, 2);
        TestMessage message = new TestMessage();
        for (int lap = 0; lap < 8; lap++) {
            for (int i = 1; i <= 4; i++) {
                message.set(lap * 4 + i, "text of twenty-four byte");
                assertEquals(28, message.computeEncodedSize());
                assertTrue(queue.send(message, 0));
            }
            for (int i = 1; i <= 4; i++) {
                message.clear();
                assertTrue(queue.receive(message, 0));
                assertEquals(lap * 4 + i, message.id);
            }
        }
    }
}
