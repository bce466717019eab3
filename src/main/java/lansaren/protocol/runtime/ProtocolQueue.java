package lansaren.protocol.runtime;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * A paged ring-buffer queue of encoded protocol messages. Supports lossy sends and timeouts.
 */

public class ProtocolQueue<T extends ProtocolMessage> {

    private static final long NS_PER_MS = (1000 * 1000);

    private final ProtocolReader        reader;
    private final ProtocolWriter        writer;
    private final Lock                  producerLock = new ReentrantLock ();
    private final Lock                  consumerLock = new ReentrantLock ();

    /**
     * The number of messages sent. The counter is only incremented
     * directly by a producer thread with synchronization on producerLock.
     * It can be read unsynchronized.
     */
    private volatile long               messagesSent = 0;

    /**
     * The number of messages received. The counter is only incremented
     * directly by a consumer thread with synchronization on consumerLock.
     * It can be read unsynchronized.
     */
    private volatile long               messagesReceived = 0;

    /**
     * The number of messages discarded on send because of insufficient capacity.
     * The counter is only incremented by producer thread(s) when
     * they acquire the necessary locks: producerLock and consumerLock.
     * It can be read unsynchronized.
     */
    private volatile long               messagesDiscarded = 0;
    
    private final int                   HEADER_SIZE = 4;
    private final int                   pageSize;           // Size of one data page. Should be power of 2.
    private final int                   maxLength;          // Maximal size of one message.
    private final int                   pageCount;          // Number of pages in the circular buffer.
    private final byte[][]              pageData;

    private volatile boolean            isStopped = false;

    // Blocks of unused variables to claim the whole L1/L2 cache-line to themselves.
    // The goal is to minimize volatile LD/ST counts when adding new messages or removing earlier-added ones.
    private volatile long               _d00, _d01, _d02, _d03, _d04, _d05, _d06, _d07;

    // Consumer-related fields.
    private volatile int                consumerPage = 0;
    private volatile int                consumerOffset = 0;
    private volatile byte[]             openConsumerPageData;      // Page data for the current consumerPage. Backed by pageData[consumerPage % pageCount] but cached for speed.

    private volatile long               _d10, _d11, _d12, _d13, _d14, _d15, _d16, _d17;

    // Producer-related fields.
    private volatile int                producerPage = 0;
    private volatile int                producerOffset = 0;
    private volatile byte[]             openProducerPageData;      // Page data for the current producerPage. Backed by pageData[producerPage % pageCount] but cached for speed.

    private volatile long               _d20, _d21, _d22, _d23, _d24, _d25, _d26, _d27;

    // Notification-related fields.
    private final Object                hasSpaceMonitor = new Object();
    private long                        waitForSpaceCount = 0;      // number of attempts to wait for free space

    private volatile long               _d30, _d31, _d32, _d33, _d34, _d35, _d36, _d37;

    private final Object                hasDataMonitor = new Object();
    private long                        waitForDataCount = 0;       // number of attempts to wait for data

    /**
     * Page numbers only grow; a page maps to pageData[page % pageCount]. Both cursors start at
     * page 0, offset 0, which means empty.
     */
    public ProtocolQueue(int pageSize, int pageCount)
    {
        // pageSize must be a power of two and at least 128, which makes maxLength at least 56.
        if (pageSize < 128 || (pageSize & (pageSize - 1)) != 0) {
            throw new IllegalArgumentException ("pageSize");
        }

        if (pageCount < 1) {
            throw new IllegalArgumentException ("pageCount");
        }

        // For example, pageSize 4096 gives maxLength 4096 / 2 - 8 = 2040 bytes per message.
        this.pageSize   = pageSize;
        this.maxLength  = pageSize / 2 - 8;     // Half a page, less room for the length header and the end-of-page marker.

        this.pageCount  = pageCount;
        this.pageData   = new byte [pageCount][];

        for (int i = 0; i < pageCount; i++)
            this.pageData[i] = new byte [pageSize];

        this.openConsumerPageData = this.openProducerPageData = this.pageData[0];

        reader = new ProtocolReader();
        writer = new ProtocolWriter();
    }

    /**
     * True only for 1 through Long.MAX_VALUE - 1. For 0 and negatives the OR is negative. For
     * Long.MAX_VALUE, timeout + 1 wraps to Long.MIN_VALUE, so the OR is negative too. When false,
     * callers skip System.nanoTime() and pass 0 as the start time.
     */
    private boolean hasNonTrivialTimeout(long timeout) {
        return ((timeout + 1) | (timeout - 1)) > 0;
    }

    /**
     * Little-endian 32-bit read that matches writeInt. It is used for the record length headers.
     */
    private static int readInt(byte[] buffer, int i) {
        return (buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8) | ((buffer[i + 2] & 0xFF) << 16) | ((buffer[i + 3] & 0xFF) << 24);
    }

    private static void writeInt(byte[] buffer, int i, int value) {
        buffer[i] = (byte)(value & 0xFF);
        buffer[i + 1] = (byte)((value >> 8) & 0xFF);
        buffer[i + 2] = (byte)((value >> 16) & 0xFF);
        buffer[i + 3] = (byte)((value >> 24) & 0xFF);
    }

    /**
     * Called when the producer has written the reserved bytes. Advances producerOffset and wakes up the consumer.
     */
    private void byteQueueCommit(int producerLength) {
        // This volatile write happens after the message bytes are written, so a consumer that
        // reads the new offset also sees those bytes. notify() is enough because only the thread
        // holding consumerLock ever waits on hasDataMonitor.
        producerOffset += (HEADER_SIZE + producerLength);

        synchronized (hasDataMonitor) {
            hasDataMonitor.notify();
        }
    }

    /**
     * Must be called when the consumerLength bytes at consumerOffset in consumerPage are no longer required,
     * because it advances consumerOffset accordingly, thus increasing the free space in the ring buffer.
     */
    public void byteQueueFinish(int consumerLength) {
        // notify() is enough because only the producer holding producerLock ever waits on
        // hasSpaceMonitor. Callers in this class hold consumerLock when they call this.
        consumerOffset += (HEADER_SIZE + consumerLength);

        synchronized (hasSpaceMonitor) {
            hasSpaceMonitor.notify();
        }
    }

    /**
     * Ensures there is sufficient space (of 'length' bytes) for the caller to write at the position (producerPage, producerOffset),
     * moving to the next page if the current one can't hold the message, and writes the length header there.
     * The bytes become visible to the consumer once the caller calls byteQueueCommit().
     *
     * @param length     The number of bytes to reserve.
     * @param startTimeNs
     * @param timeoutMs
     *
     * @throws InterruptedException If the reserve was interrupted.
     *
     * @return True if the byte range was reserved, or false if timeoutMs (if > 0) expired or if the queue is being stopped.
     */
    private boolean byteQueueReserve(int length, long startTimeNs, long timeoutMs) throws InterruptedException {
        // Zero is reserved for the end-of-page marker. A length above maxLength could never fit in
        // a page. Both are rejected before any waiting.
        if (length <= 0) {
            throw new IllegalArgumentException ("length");
        }
        if (length > maxLength) {
            throw new IllegalArgumentException ("length > maxLength");
        }

        // These are local copies of the cursors. The fields are written back only on a page
        // change; producerOffset otherwise advances only in byteQueueCommit.
        int producerPage = this.producerPage;
        int producerOffset = this.producerOffset;

        assert producerPage >= 0;
        assert 0 <= producerOffset && producerOffset < pageSize;
        assert consumerPage >= 0;
        assert 0 <= consumerOffset && consumerOffset < pageSize;

        for (;;) {
            // Make sure there is enough space to hold 'length' bytes at 'producerOffset' within 'producerPage' without overwriting the live region indicated by consumerPage/consumerOffset.

            synchronized (hasSpaceMonitor) {
                // Full only when the producer is exactly one lap ahead, on the same physical page
                // as the consumer, and the new header plus body would reach the consumer's unread
                // bytes. Example: pageCount 4, consumerPage 2, producerPage 6, consumerOffset 100,
                // producerOffset 40, length 50: 100 < 40 + 4 + 50 = 94 is false, so the message
                // fits.
                while (consumerPage + pageCount == producerPage && consumerOffset < producerOffset + HEADER_SIZE + length) {
                    // There isn't enough space to write the message now.

                    if (timeoutMs <= 0 || isStopped)
                        return false;

                    long waitTimeout = timeoutMs - (System.nanoTime() - startTimeNs) / NS_PER_MS;
                    if (waitTimeout <= 0)
                        return false;

                    this.waitForSpaceCount += 1;
                    hasSpaceMonitor.wait(waitTimeout);
                }
            }

            if (isStopped)
                return false;

            // The message fits in the rest of this page. The header is written now, but
            // producerOffset stays put until byteQueueCommit, so the consumer cannot see the
            // header yet.
            if (producerOffset + length + HEADER_SIZE + HEADER_SIZE <= pageSize) {
                // We have enough space for 'length' bytes within 'producerPage'. Write the length header.
                writeInt(this.openProducerPageData, producerOffset, length);
                return true;
            }
            else {
                // There isn't enough space for 'length' bytes at 'producerOffset' within 'producerPage'. Write a zero-length end-of-page marker, then move to the next page.
                writeInt(this.openProducerPageData, producerOffset, 0);

                // After this the loop re-checks space, because the next physical page may still
                // hold unread data from one lap back.
                producerOffset = this.producerOffset = 0;
                producerPage = ++this.producerPage;

                // Open the page and start from offset 0.
                this.openProducerPageData = this.pageData[producerPage % this.pageCount];

                // The offset is reset before the page moves, so the consumer never pairs the new
                // page with the old offset. A consumer that paired the old page with offset 0 took
                // the queue for empty and may be waiting, so it is woken here.
                synchronized (hasDataMonitor) {
                    hasDataMonitor.notify();
                }
            }
        }
    }

    /**
     * Waits for a message at position (this.consumerPage, this.consumerOffset), skipping end-of-page markers,
     * and returns its length so that it can be parsed immediately.
     * This method must be followed by a call to byteQueueFinish when the length bytes at (consumerPage, consumerOffset) are no longer needed.
     * It returns -1 if no message arrives within the timeout or if the queue is being stopped.
     *
     * @return the length of the message.
     */
    private int byteQueueConsume(long startTimeNs, long timeoutMs) throws InterruptedException {
        int consumerPage = this.consumerPage;
        int consumerOffset = this.consumerOffset;

        assert producerPage >= 0;
        assert 0 <= producerOffset && producerOffset < pageSize;
        assert consumerPage >= 0;
        assert 0 <= consumerOffset && consumerOffset < pageSize;

        for (;;) {
            // Make sure there is a message at the specified location and advance to the next page if it is an end-of-page marker.

            synchronized (hasDataMonitor) {
                // The queue is empty when the consumer has reached the producer's committed offset
                // on the same page.
                while (consumerPage > producerPage || consumerPage == producerPage && consumerOffset >= producerOffset) {
                    if (timeoutMs <= 0 || isStopped)
                        return -1;

                    long waitTimeout = timeoutMs - (System.nanoTime() - startTimeNs) / NS_PER_MS;
                    if (waitTimeout <= 0)
                        return -1;

                    this.waitForDataCount += 1;
                    hasDataMonitor.wait(waitTimeout);
                }
            }

            if (isStopped)
                return -1;

            // Reading the volatile producerOffset above makes these header bytes, written before
            // the commit, visible here.
            int consumerLength = readInt(this.openConsumerPageData, consumerOffset);

            // A length of 0 is the end-of-page marker written by byteQueueReserve.
            if (consumerLength != 0) {
                // A real message. Return keeping consumerPage/consumerOffset intact so that the caller can parse it.
                assert consumerOffset >= 0;
                assert consumerLength > 0;
                assert consumerOffset + HEADER_SIZE + consumerLength < pageSize;

                return consumerLength;
            }

            // We must have encountered a page marker. Move on to the next page.
            // Past a marker the rest of the page is unused, so reading continues at offset 0 of
            // the next page.
            consumerOffset = this.consumerOffset = 0;
            consumerPage = ++this.consumerPage;
            this.openConsumerPageData = this.pageData[consumerPage % this.pageCount];

            // As in byteQueueReserve, the offset is reset first, so the producer never pairs the
            // new page with the old offset. A producer that took the queue for full is woken here.
            synchronized (hasSpaceMonitor) {
                hasSpaceMonitor.notify();
            }
        }
    }

    /**
     * Called when send is forced to discard a message. Use lossySend and implement the getTempMessage() method
     * to pass the discarded messages to the caller for analysis or reuse.
     *
     */
    protected T getTempMessage() {
        // With null, lossySend drops the oldest messages without decoding them. A non-null result
        // is filled with the oldest message and then passed to onMessageDiscarded.
        return null;
    }

    /**
     * Called when a message is sent successfully.
     * @param message the message instance
     */
    protected void onMessageSent(T message) {}

    /**
     * Called when a message is received successfully.
     * @param message the message instance
     */
    protected void onMessageReceived(T message) {}

    /**
     * Called when a message is discarded on send because of insufficient capacity.
     * @param message the message instance
     */
    protected void onMessageDiscarded(T message) {}

    /**
     * This only sets the flag and notifies no monitor. A blocked send or receive returns false
     * after its next wakeup or when its wait elapses.
     */
    public void stop() {
        this.isStopped = true;
    }

    public boolean isStopped() {
        return this.isStopped;
    }

    /**
     * The three volatile reads are not taken together, so the difference can be briefly negative.
     * It is clamped to 0.
     */
    public long getMessagesPending() {
        // do not provide exact figures (those require locking) just compute approximate numbers
        return Math.max(0L, this.messagesSent - this.messagesDiscarded - this.messagesReceived);
    }

    public long getMessagesSent() {
        return this.messagesSent;
    }

    public long getMessagesReceived() {
        return this.messagesReceived;
    }

    public long getMessagesDiscarded() {
        return this.messagesDiscarded;
    }

    /**
     * Sends the specified message. Will wait for producerTimeoutMs milliseconds for successful send if insufficient
     * capacity is currently available.
     * @param message the message to send
     * @param producerTimeoutMs
     * @return true if the message was sent, false if timeoutMs expired or the queue is being stopped.
     * @throws IOException
     */
    public boolean send(@NotNull T message, long producerTimeoutMs) throws IOException, InterruptedException {
        if (isStopped())
            return false;

        int length = message.computeEncodedSize();

        long startTimeNs = hasNonTrivialTimeout(producerTimeoutMs) ? System.nanoTime() : 0;

        boolean success = producerLock.tryLock(producerTimeoutMs, TimeUnit.MILLISECONDS);
        if (!success)
            return false;

        try {
            if (!byteQueueReserve(length, startTimeNs, producerTimeoutMs))
                return false;

            // Uses the offset and page as left by byteQueueReserve, which may have moved to a new
            // page. The body starts just after the 4-byte header.
            writer.setTarget(this.openProducerPageData, producerOffset + HEADER_SIZE, length);
            message.writeTo(writer);
            // Must follow writeTo, because advancing producerOffset is what makes the message
            // visible to the consumer.
            byteQueueCommit(length);
            // This is a non-atomic increment of a volatile. It is consistent only because
            // producerLock is held.
            this.messagesSent++;
            this.onMessageSent(message);
        } finally {
            producerLock.unlock();
        }

        return true;
    }

    public final boolean send(@NotNull T message) throws IOException, InterruptedException {
        return send(message, Long.MAX_VALUE);
    }

    /**
     * Lossily sends the specified message. If it can't fit the message in the capacity currently available
     * then it will start discarding messages from the queue until there is enough space.
     * Waits up to producerTimeoutMs milliseconds for the locks.
     * @param message the message to send
     * @param producerTimeoutMs
     * @return true if the message was sent, false if timeoutMs expired or the queue is being stopped.
     * @throws IOException
     */
    public boolean lossySend(@NotNull T message, long producerTimeoutMs) throws IOException, InterruptedException {
        if (isStopped())
            return false;

        long startTimeNs = hasNonTrivialTimeout(producerTimeoutMs) ? System.nanoTime() : 0;

        boolean success = producerLock.tryLock(producerTimeoutMs, TimeUnit.MILLISECONDS);
        if (!success)
            return false;

        try {
            // Reserve space within the queue for the new message.
            int sendLength = message.computeEncodedSize();
            // First try without waiting. Older messages are dropped only if this attempt fails.
            if (!byteQueueReserve(sendLength, 0, 0)) {
                // The lock order is always producerLock, then consumerLock. receive takes only
                // consumerLock, so the two cannot deadlock.
                boolean lockAcquired = consumerLock.tryLock(0L, TimeUnit.MILLISECONDS);
                if (!lockAcquired) {
                    if (producerTimeoutMs <= 0)
                        return false;

                    long waitTimeout = producerTimeoutMs - (System.nanoTime() - startTimeNs) / NS_PER_MS;

                    lockAcquired = consumerLock.tryLock(waitTimeout, TimeUnit.MILLISECONDS);
                    if (!lockAcquired)
                        return false;
                }

                boolean succeeded = true;

                try {
                    // Each pass removes the oldest message. It stops once the new message fits, or
                    // when the queue is empty or stopped.
                    while (!byteQueueReserve(sendLength, 0, 0)) {
                        T tempMessage = this.getTempMessage();
                        // A timeout of 0 means it never waits for data.
                        int recvLength = byteQueueConsume(0, 0);
                        if (recvLength <= 0) {
                            succeeded = false;
                            break;
                        }
                        try {
                            // Decoded as receive does, but counted only as discarded, not as
                            // received.
                            if (tempMessage != null) {
                                reader.setSource(this.openConsumerPageData, consumerOffset + HEADER_SIZE, recvLength);
                                tempMessage.readFrom(reader);
                            }
                        } finally {
                            byteQueueFinish(recvLength);
                        }

                        // Both locks are held here, which makes this non-atomic increment of a
                        // volatile consistent.
                        this.messagesDiscarded += 1;
                        this.onMessageDiscarded(tempMessage);
                    }
                }
                finally {
                    consumerLock.unlock();
                }

                if (!succeeded)
                    return false;
            }

            writer.setTarget(this.openProducerPageData, producerOffset + HEADER_SIZE, sendLength);
            message.writeTo(writer);
            byteQueueCommit(sendLength);
            this.messagesSent++;
            this.onMessageSent(message);
        }
        finally {
            producerLock.unlock();
        }

        return true;
    }

    public final boolean lossySend(@NotNull T message) throws IOException, InterruptedException {
        return lossySend(message, Long.MAX_VALUE);
    }

    /**
     * Receives a message from the queue. Will wait for consumerTimeoutMs milliseconds if no message available.
     * @param message will contain the received message instance,
     *                the queue doesn't retain a reference to it
     * @param consumerTimeoutMs
     * @return true if received false if no message came
     * @throws IOException
     */
    public boolean receive(@NotNull T message, long consumerTimeoutMs) throws IOException, InterruptedException {
        if (isStopped())
            return false;

        long startTimeNs = hasNonTrivialTimeout(consumerTimeoutMs) ? System.nanoTime() : 0;

        boolean success = consumerLock.tryLock(consumerTimeoutMs, TimeUnit.MILLISECONDS);
        if (!success)
            return false;

        try {
            int length = byteQueueConsume(startTimeNs, consumerTimeoutMs);
            if (length <= 0)
                return false;

            // The reader is limited to this record's length, so parsing stops at its end.
            reader.setSource(this.openConsumerPageData, consumerOffset + HEADER_SIZE, length);
            try {
                message.readFrom(reader);
            } finally {
                // This runs in finally, so a message that fails to parse is still released and
                // counted. Otherwise the next receive would read the same record again.
                byteQueueFinish(length);
                this.messagesReceived += 1;
                this.onMessageReceived(message);
            }
        } finally {
            consumerLock.unlock();
        }

        return true;
    }

    public final boolean receive(@NotNull T message) throws IOException, InterruptedException {
        return receive(message, Long.MAX_VALUE);
    }


}
