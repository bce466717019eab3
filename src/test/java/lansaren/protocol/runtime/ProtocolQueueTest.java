/*
 * Exercises ProtocolQueue with untimed and timed sends and receives across page boundaries and
 * around pages filled exactly. Further cases cover refusal when full, an oversized message
 * throwing, lossy sends dropping the oldest records, stop, and one producer thread with one
 * consumer. RecordingQueue overrides the sent, received and discarded hooks to capture ids in the
 * order the queue reports them.
 */
package lansaren.protocol.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProtocolQueueTest {

    /** Records the ids that the hooks see. */
    static class RecordingQueue extends ProtocolQueue<TestMessage> {
        final List<Integer>     sent = new ArrayList<>();
        final List<Integer>     received = new ArrayList<>();
        final List<Integer>     discarded = new ArrayList<>();

        /**
         * Page size in bytes first, then the number of pages.
         */
        RecordingQueue(int pageSize, int pageCount) {
            super(pageSize, pageCount);
        }

        @Override
        protected void onMessageSent(TestMessage message) {
            sent.add(message.id);
        }

        @Override
        protected void onMessageReceived(TestMessage message) {
            received.add(message.id);
        }

        @Override
        protected void onMessageDiscarded(TestMessage message) {
            // The discard hook may receive null, which happens when the queue does not decode the
            // dropped record.
            discarded.add(message == null ? null : message.id);
        }
    }

    /** 4 + 28 bytes a record: three fit on a 128-byte page beside the end-of-page marker. */
    static TestMessage message(int id) {
        // The body is 28 bytes: tag, a one-byte id, tag, a one-byte length and 24 text bytes,
        // which holds while the id stays below 128.
        return new TestMessage().set(id, "text of twenty-four byte");
    }

    @Test
    void sendsAndReceivesAcrossPages() throws Exception {
        RecordingQueue queue = new RecordingQueue(128, 4);
        // Ten records at three per page span four pages and fit the queue without a receive; odd
        // ids use a 100 ms timeout.
        for (int id = 1; id <= 10; id++)
            assertTrue(id % 2 == 0 ? queue.send(message(id)) : queue.send(message(id), 100));
        assertEquals(10, queue.getMessagesSent());
        assertEquals(10, queue.getMessagesPending());

        TestMessage message = new TestMessage();
        for (int id = 1; id <= 10; id++) {
            message.clear();
            assertTrue(id % 2 == 0 ? queue.receive(message) : queue.receive(message, 100));
            assertEquals(id, message.id);
            assertEquals("text of twenty-four byte", message.text.toString());
        }
        assertEquals(10, queue.getMessagesReceived());
        assertEquals(0, queue.getMessagesPending());
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), queue.sent);
        assertEquals(queue.sent, queue.received);
        // With nothing queued, a zero timeout returns false immediately.
        assertFalse(queue.receive(message, 0));
    }

    @Test
    void messagesFillingAPageExactlyPassAcrossLaps() throws Exception {
        // 4 + 28 bytes a record, so four records fill a 128-byte page exactly.
        ProtocolQueue<TestMessage> queue = new ProtocolQueue<>(128, 2);
        TestMessage message = new TestMessage();
        // Each lap fills one page with four records, leaving no room for an end-of-page marker,
        // then drains it. Eight laps wrap around the two pages four times.
        for (int lap = 0; lap < 8; lap++) {
            for (int i = 1; i <= 4; i++) {
                message.set(lap * 4 + i, "text of twenty-four byte");
                assertEquals(28, message.computeEncodedSize());
                // The same message object is reused, since set overwrites both fields.
                assertTrue(queue.send(message, 0));
            }
            for (int i = 1; i <= 4; i++) {
                message.clear();
                assertTrue(queue.receive(message, 0));
                assertEquals(lap * 4 + i, message.id);
            }
        }
    }

    @Test
    void aFullQueueRefusesAndAnOversizedMessageThrows() throws Exception {
        ProtocolQueue<TestMessage> queue = new ProtocolQueue<>(128, 1);
        for (int id = 1; id <= 3; id++)
            assertTrue(queue.send(message(id), 0));
        // One page holds three records, so a fourth is refused at timeout 0, and again after
        // waiting out 50 ms (40 ms allows for timer slack). Refused sends are not counted.
        assertFalse(queue.send(message(4), 0));
        long start = System.nanoTime();
        assertFalse(queue.send(message(4), 50));
        assertTrue(System.nanoTime() - start >= 40_000_000L);
        assertEquals(3, queue.getMessagesSent());

        // A 64-byte encoding (four header bytes plus 60 text bytes) throws rather than returning
        // false, and the three queued records stay.
        assertThrows(IllegalArgumentException.class, () -> queue.send(new TestMessage().set(1, "x".repeat(60))));
        TestMessage received = new TestMessage();
        assertTrue(queue.receive(received, 0));
        assertEquals(1, received.id);
    }

    @Test
    void lossySendDropsTheOldestMessages() throws Exception {
        RecordingQueue plain = new RecordingQueue(128, 1);
        RecordingQueue decoding = new RecordingQueue(128, 1) {
            @Override
            protected TestMessage getTempMessage() {
                return new TestMessage();
            }
        };
        for (RecordingQueue queue : List.of(plain, decoding)) {
            // Five lossy sends into a page that holds three drop ids 1 and 2 and keep 3 to 5, and
            // every send reports true.
            for (int id = 1; id <= 5; id++)
                assertTrue(queue.lossySend(message(id)));
            assertEquals(5, queue.getMessagesSent());
            assertEquals(2, queue.getMessagesDiscarded());
            TestMessage message = new TestMessage();
            for (int id = 3; id <= 5; id++) {
                message.clear();
                assertTrue(queue.receive(message, 0));
                assertEquals(id, message.id);
            }
            assertFalse(queue.receive(message, 0));
        }
        assertEquals(java.util.Arrays.asList(null, null), plain.discarded);
        assertEquals(List.of(1, 2), decoding.discarded);
    }

    @Test
    void stopEndsSendAndReceive() throws Exception {
        ProtocolQueue<TestMessage> queue = new ProtocolQueue<>(128, 2);
        assertTrue(queue.send(message(1)));
        // After stop, send, lossySend and receive all return false, even though message 1 is still
        // queued.
        queue.stop();
        assertTrue(queue.isStopped());
        assertFalse(queue.send(message(2)));
        assertFalse(queue.lossySend(message(2)));
        assertFalse(queue.receive(new TestMessage()));
    }

    @Test
    void oneProducerAndOneConsumerThreadPassMessagesInOrder() throws Exception {
        // Five thousand messages cannot all fit in two 256-byte pages. The send result is ignored,
        // so the order and completeness checks pass only if untimed send waits for space.
        ProtocolQueue<TestMessage> queue = new ProtocolQueue<>(256, 2);
        int count = 5000;
        Thread producer = new Thread(() -> {
            try {
                TestMessage message = new TestMessage();
                for (int id = 1; id <= count; id++)
                    queue.send(message.set(id, "m" + id));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        producer.start();
        TestMessage message = new TestMessage();
        for (int id = 1; id <= count; id++) {
            message.clear();
            // The 10-second timeout bounds the wait if the producer thread fails.
            assertTrue(queue.receive(message, 10_000));
            assertEquals(id, message.id);
            assertEquals("m" + id, message.text.toString());
        }
        producer.join();
    }
}
