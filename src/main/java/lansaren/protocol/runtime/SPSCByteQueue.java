package lansaren.protocol.runtime;

import org.jetbrains.annotations.NotNull;

/**
 * Single producer single consumer byte queue.
 */
public class SPSCByteQueue {
    private final long NS_PER_MS = 1_000_000;

    private final int HEADER_SIZE = 4; // int
    private final int pageSize;
    private final int maxLength;
    private final int pageCount;

    /**
     * Each page holds records of a 4-byte little-endian length followed by that many bytes. A zero
     * length marks the end of that page's data. Page numbers only grow and map to slots with %
     * pageCount.
     */
    private byte[][] pageData;

    /**
     * The page counters are logical, so producerPage - consumerPage is how many pages the producer
     * is ahead. When it is pageCount ahead, both are on the same slot.
     */
    private volatile int consumerPage = 0;
    private volatile int producerPage = 0;
    private volatile int producerOffset = 0; // points to package header
    private volatile int consumerOffset = 0; // points to package header
    private int producerLength = 0;
    private int consumerLength = 0;
    private volatile boolean isStopped = false;

    private final Object hasSpaceMonitor = new Object();
    private long waitForSpaceCount = 0;

    private final Object hasDataMonitor = new Object();
    private long waitForDataCount = 0;

    public SPSCByteQueue(int pageSize, int pageCount) {
        if (pageSize <= 0 || (pageSize & (pageSize - 1)) != 0)
            throw new IllegalArgumentException("pageSize");

        if (pageCount < 1)
            throw new IllegalArgumentException("pageCount");

        this.pageSize = pageSize;
        // Half a page minus two headers, so a record, its header and an end marker always fit on
        // an empty page. For pageSize 64 this is 24. A pageSize of 16 or less gives 0 or less, so
        // every reserve() throws.
        this.maxLength = pageSize / 2 - HEADER_SIZE - HEADER_SIZE;
        this.pageCount = pageCount;
        this.pageData = new byte[pageCount][];
        for (int i = 0; i < pageCount; ++i)
            this.pageData[i] = new byte[pageSize];
    }

    /**
     * Reserves specified amount of space in queue for writing. But can timeout and return false.
     *
     * @param length Amount of space to reserve.
     * @param timeout Time in ms after which function will return false if actual space has been
     *     not reserved.
     * @return True if amount of space reserved.
     */
    public boolean reserve(int length, long timeout) throws InterruptedException {
        if (length <= 0)
            throw new IllegalArgumentException("length");

        if (timeout < 0)
            throw new IllegalArgumentException("timeout");

        if (length > maxLength)
            throw new IllegalArgumentException("length > maxLength");

        assert this.producerPage >= 0;
        assert 0 <= this.producerOffset && this.producerOffset < pageSize;
        assert this.consumerPage >= 0;
        assert 0 <= this.consumerOffset && this.consumerOffset < pageSize;

        long startTime = System.nanoTime();

        while (true) {
            synchronized (hasSpaceMonitor) {
                while (true) {
                    // The queue is full only when the producer is a whole lap ahead and the new
                    // record would reach the consumer's unread offset on the shared slot.
                    if (this.consumerPage + pageCount == this.producerPage &&
                        this.consumerOffset < this.producerOffset + HEADER_SIZE + length)
                    {
                        // A zero timeout makes this a single non-blocking attempt.
                        if (timeout == 0 || this.isStopped)
                            return false;

                        long currentTime = System.nanoTime();
                        if ((currentTime - startTime) / NS_PER_MS >= timeout) {
                            return false;
                        }

                        // Elapsed time is counted in whole ms, so this wait is at least 1 ms.
                        final long waitTimeout = timeout - (currentTime - startTime) / NS_PER_MS;
                        assert waitTimeout > 0;

                        waitForSpaceCount++;
                        // The wait is bounded, so the condition is rechecked even without a notify
                        // from finish().
                        hasSpaceMonitor.wait(waitTimeout);
                    }
                    else {
                        break;
                    }
                }
            }

            // Checked outside the monitor, so stop() also ends a producer that already found
            // space.
            if (this.isStopped)
                return false;

            // check if page is available for writing
            if (this.producerOffset + HEADER_SIZE + length + HEADER_SIZE <= pageSize) {
                // reserve space in current page for data
                writeInt(this.pageData[this.producerPage % this.pageCount],
                    this.producerOffset, length);
                // The fit test above keeps 4 bytes free for the zero end marker. The header
                // written here stays unread until commit() moves producerOffset past it.
                this.producerLength = length;
                return true;
            }

            // no more space on page. Marking end of page with zero length
            // and move producer to next page
            writeInt(this.pageData[this.producerPage % this.pageCount], this.producerOffset, 0);
            this.producerOffset = 0;
            // Advance only after the marker is written: once producerPage moves, the consumer may
            // read that header. The loop then rechecks space for the new page.
            this.producerPage += 1;

            synchronized (hasDataMonitor) {
                // notify consumer: one that read the new offset with the old page took the queue
                // for empty
                hasDataMonitor.notify();
            }
        }
    }

    /**
     * Gets buffer to write data during reservation specified using reserve method.
     *
     * @return Buffer to write data.
     */
    public @NotNull byte[] getProducerBuffer() {
        // Valid only between a successful reserve() and commit().
        return this.pageData[this.producerPage % this.pageCount];
    }

    /**
     * Gets offset in buffer to write data during reservation specified using reserve method.
     *
     * @return Offset in buffer to write data.
     */
    public int getProducerOffset() {
        return this.producerOffset + HEADER_SIZE;
    }

    /**
     * Gets reserved length during reservation specified using reserve method.
     *
     * @return Reserved length.
     */
    public int getProducerLength() {
        return this.producerLength;
    }

    /**
     * Commits written data to queue.
     */
    public void commit() {
        // This volatile write publishes both header and data to the consumer. Without a successful
        // reserve() it reuses the last producerLength.
        this.producerOffset += HEADER_SIZE + this.producerLength;

        synchronized (hasDataMonitor) {
            // notify consumer
            hasDataMonitor.notify();
        }
    }

    /**
     * Tries to get next portion of data from queue. If queue is empty waits timeout until some data has been written.
     *
     * @param timeout Time in ms after which function will return false if queue is stopped or
     *     timeout exceeded.
     * @return False if queue is stopped or no data found.
     */
    public boolean consume(long timeout) throws InterruptedException {
        if (timeout < 0)
            throw new IllegalArgumentException("timeout");

        assert this.producerPage >= 0;
        assert 0 <= this.producerOffset && this.producerOffset < pageSize;
        assert this.consumerPage >= 0;
        assert 0 <= this.consumerOffset && this.consumerOffset < pageSize;

        long startTime = System.nanoTime();

        while (true) {
            synchronized (hasDataMonitor) {
                while (true) {
                    // The queue is empty when the consumer has reached producerOffset on the
                    // producer's page.
                    if (this.consumerPage > this.producerPage ||
                        this.consumerPage == this.producerPage && this.consumerOffset >= this.producerOffset)
                    {
                        if (timeout == 0 || this.isStopped)
                            return false;

                        final long currentTime = System.nanoTime();
                        if ((currentTime - startTime) / NS_PER_MS >= timeout)
                            return false;

                        final long waitTimeout = timeout - (currentTime - startTime) / NS_PER_MS;
                        assert waitTimeout > 0;

                        waitForDataCount++;
                        hasDataMonitor.wait(waitTimeout);
                    }
                    else {
                        break;
                    }
                }
            }

            if (this.isStopped)
                return false;

            // The header is visible because producerOffset or producerPage was read after the
            // producer wrote it.
            this.consumerLength = readInt(
                this.pageData[this.consumerPage % this.pageCount], this.consumerOffset);
            if (this.consumerLength != 0) {
                // sanity checks: data must fit within the page
                assert this.consumerOffset >= 0;
                assert this.consumerLength > 0;
                // Strict < holds because reserve() always leaves room for the end marker.
                assert this.consumerOffset + HEADER_SIZE + this.consumerLength < this.pageSize;

                return true;
            }

            // no more data on page
            // move consumer to next page
            // The offset is reset first, so the producer never pairs the new page with the old
            // offset.
            this.consumerOffset = 0;
            // Advancing consumerPage lets a producer that is a full lap ahead move into this slot.
            this.consumerPage += 1;

            synchronized (hasSpaceMonitor) {
                // notify producer: one that read the new offset with the old page took the queue
                // for full
                hasSpaceMonitor.notify();
            }
        }
    }

    /**
     * Gets buffer to read data during consume.
     *
     * @return Buffer to read data.
     */
    public @NotNull byte[] getConsumerBuffer() {
        // Valid only between consume() returning true and finish().
        return this.pageData[this.consumerPage % this.pageCount];
    }

    /**
     * Gets offset in buffer to read data during consume.
     *
     * @return Offset in buffer to read data.
     */
    public int getConsumerOffset() {
        return this.consumerOffset + HEADER_SIZE;
    }

    /**
     * Gets length of data to read during consume.
     *
     * @return Length of data to read.
     */
    public int getConsumerLength() {
        return this.consumerLength;
    }

    /**
     * Finishes reading portion of data from buffer.
     */
    public void finish() {
        // Frees the record's bytes for the producer. Without a successful consume() it reuses the
        // last consumerLength.
        this.consumerOffset += HEADER_SIZE + this.consumerLength;

        synchronized (hasSpaceMonitor) {
            // notify producer
            hasSpaceMonitor.notify();
        }
    }

    /**
     * Only sets the flag. Waiting threads see it after a notify or when their wait times out.
     */
    public void stop() {
        this.isStopped = true;
    }

    public boolean isStopped() {
        return this.isStopped;
    }

    /**
     * Returns count of miss on producer side.
     *
     * @return Count of miss on producer side.
     */
    public long getWaitForSpaceCount() {
        // Written under hasSpaceMonitor but read here without it, so the value can lag.
        return this.waitForSpaceCount;
    }

    /**
     * Returns count of miss on consumer side.
     *
     * @return Count of miss on consumer side.
     */
    public long getWaitForDataCount() {
        return this.waitForDataCount;
    }

    /**
     * Returns maximal allocation length.
     *
     * @return Maximal allocation length.
     */
    public int getMaxLength() {
        return this.maxLength;
    }

    private static int readInt(byte[] buffer, int index) {
        // Little-endian, matching writeInt.
        return ((buffer[index] & 0xFF)) | ((buffer[index + 1] & 0xFF) << 8) |
               ((buffer[index + 2] & 0xFF) << 16) | ((buffer[index + 3] & 0xFF) << 24);
    }

    private static void writeInt(byte[] buffer, int index, int value) {
        buffer[index] = (byte) (value & 0xFF);
        buffer[index + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[index + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[index + 3] = (byte) ((value >> 24) & 0xFF);
    }
}
