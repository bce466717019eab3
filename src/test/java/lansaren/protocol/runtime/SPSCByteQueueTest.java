/*
 * Checks SPSCByteQueue's two-phase record protocol, where the producer calls reserve, fills the
 * producer buffer and calls commit, and the consumer calls consume, reads the consumer buffer and
 * calls finish. Each record's bytes are (byte)(id + i), so take can tell from the contents alone
 * which record arrived and whether it arrived whole. The tests cover the ring reusing its pages,
 * timeouts and wait counters, stop, and a real two-thread handoff.
 */
package lansaren.protocol.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SPSCByteQueueTest {

    /**
     * Returns false without touching the buffer when reserve fails, so callers can test for a full
     * or stopped queue; commit runs only after all length bytes are written.
     */
    static boolean put(SPSCByteQueue queue, int id, int length, long timeout) throws InterruptedException {
        if (!queue.reserve(length, timeout))
            return false;
        assertEquals(length, queue.getProducerLength());
        byte[] buffer = queue.getProducerBuffer();
        int offset = queue.getProducerOffset();
        for (int i = 0; i < length; i++)
            buffer[offset + i] = (byte) (id + i);
        queue.commit();
        return true;
    }

    /**
     * Fails the test unless the next record exists, has the expected length and carries the
     * pattern written by put with the same id.
     */
    static void take(SPSCByteQueue queue, int id, int length, long timeout) throws InterruptedException {
        assertTrue(queue.consume(timeout));
        assertEquals(length, queue.getConsumerLength());
        byte[] buffer = queue.getConsumerBuffer();
        int offset = queue.getConsumerOffset();
        for (int i = 0; i < length; i++)
            assertEquals((byte) (id + i), buffer[offset + i]);
        queue.finish();
    }

    @Test
    void passesRecordsAcrossPages() throws Exception {
        SPSCByteQueue queue = new SPSCByteQueue(64, 3);
        assertEquals(24, queue.getMaxLength());
        // Each round drains before refilling, and five rounds of 10+11+12+13 payload bytes come to
        // 230 bytes, more than the 3 × 64 bytes of pages, so the queue must reuse its space.
        for (int round = 0; round < 5; round++) {
            for (int id = 0; id < 4; id++)
                assertTrue(put(queue, round * 4 + id, 10 + id, 0));
            for (int id = 0; id < 4; id++)
                take(queue, round * 4 + id, 10 + id, 0);
        }
        assertFalse(queue.consume(0));
    }

    @Test
    void aFullOrEmptyQueueTimesOutAndCountsItsWaits() throws Exception {
        // Two records of 4 + 24 bytes fill a 64-byte page beside the end marker.
        SPSCByteQueue queue = new SPSCByteQueue(64, 1);
        assertTrue(put(queue, 1, 24, 0));
        assertTrue(put(queue, 2, 24, 0));
        // With a zero timeout the full queue fails at once and counts no wait; only the 30 ms
        // attempt below waits.
        assertFalse(queue.reserve(24, 0));
        assertEquals(0, queue.getWaitForSpaceCount());
        assertFalse(queue.reserve(24, 30));
        assertTrue(queue.getWaitForSpaceCount() > 0);
        // One byte above the 24-byte record limit is rejected outright rather than timing out.
        assertThrows(IllegalArgumentException.class, () -> queue.reserve(25, 0));

        take(queue, 1, 24, 0);
        take(queue, 2, 24, 0);
        assertFalse(queue.consume(0));
        assertEquals(0, queue.getWaitForDataCount());
        assertFalse(queue.consume(30));
        assertTrue(queue.getWaitForDataCount() > 0);
    }

    @Test
    void stopEndsReserveAndConsume() throws Exception {
        SPSCByteQueue queue = new SPSCByteQueue(64, 2);
        assertTrue(put(queue, 1, 8, 0));
        queue.stop();
        assertTrue(queue.isStopped());
        // Stop wins even though one committed record is still unread.
        assertFalse(queue.reserve(8, 0));
        assertFalse(queue.consume(0));
    }

    @Test
    void oneProducerAndOneConsumerThreadPassRecordsInOrder() throws Exception {
        SPSCByteQueue queue = new SPSCByteQueue(128, 2);
        int count = 5000;
        Thread producer = new Thread(() -> {
            try {
                for (int id = 0; id < count; id++)
                    put(queue, id, 1 + id % 40, 10_000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        producer.start();
        // The main thread is the only consumer; lengths cycle from 1 to 40, and the long timeouts
        // let either side stall without failing the test.
        for (int id = 0; id < count; id++)
            take(queue, id, 1 + id % 40, 10_000);
        producer.join();
    }
}
