/*
 * Builds one pooled Note per command-line argument, with id set to its position plus one and text
 * set to its UTF-8 bytes, and passes these to a producer thread that sends them through a
 * ProtocolQueue. Meanwhile the main thread receives the same number of messages, each into another
 * pooled Note, and writes each one length-delimited to an in-memory stream. Once the producer has
 * joined, the outgoing notes go back to the pool. The bytes are then read back one delimited Note
 * at a time and printed, followed by the queue's counters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lansaren.protocol.runtime.ObjectPool;
import lansaren.protocol.runtime.ProtocolMessage;
import lansaren.protocol.runtime.ProtocolQueue;
import lansaren.protocol.runtime.ProtocolReader;
import lansaren.protocol.runtime.ProtocolWriter;
import rtmath.containers.MutableString;

/**
 * Sends the command-line texts through a ProtocolQueue from a producer thread, writes what arrives
 * length-delimited, reads it back and prints it.
 */
public class Example {

    /**
     * A message as the protocol compiler would generate it: field 1 an id, field 2 a text.
     */
    public static class Note extends ProtocolMessage {
        public int                      id;
        public MutableString            text = new MutableString();

        /**
         * Each tag (8 and 18) fits in one varint byte; then come the id varint, a length varint
         * and the UTF-8 bytes. For example, id 1 with text "hi" gives 1 + 1 + 1 + 1 + 2 = 6.
         */
        public int                      computeEncodedSize() {
            int length = text.getUTF8ByteLength();
            return 1 + ProtocolWriter.computeUInt32Size(id) + 1 + ProtocolWriter.computeUInt32Size(length) + length;
        }

        public void                     writeTo(ProtocolWriter writer) throws IOException {
            // Field 1 with wire type 0 gives tag 8; field 2 with wire type 2 gives tag 18, which
            // computeEncodedSize counts as a length varint plus the text bytes.
            writer.writeUInt32(1 << 3);
            writer.writeUInt32(id);
            writer.writeUInt32(2 << 3 | 2);
            writer.writeString(text);
        }

        /**
         * Returns true for tag 0, which the reader reports once input or the current byte limit
         * runs out, and false after filling a field. Any other tag throws instead of being
         * skipped.
         */
        protected boolean               readOneFrom(ProtocolReader reader, int tag) throws IOException {
            switch (tag) {
                case 0:
                    return true;
                case 1 << 3:
                    id = reader.readUInt32();
                    return false;
                case 2 << 3 | 2:
                    reader.readString(text);
                    return false;
                default:
                    throw new IllegalStateException("Message does not contain a field with specified tag.");
            }
        }

        /**
         * Both conditions are exactly what clear leaves behind.
         */
        public boolean                  isEmpty() {
            return id == 0 && text.getUTF8ByteLength() == 0;
        }

        public void                     clear() {
            id = 0;
            // Replaces the text object rather than emptying it, so an earlier reference to the old
            // text keeps its content.
            text = new MutableString();
        }
    }

    public static void main(String[] args) throws Exception {
        // The pool has no synchronization, so only the main thread uses it.
        ObjectPool<Note> pool = new ObjectPool<>(Note.class);
        // Pages of 4096 bytes, four of them, matching the (pageSize, pageCount) order used by the
        // queue tests.
        ProtocolQueue<Note> queue = new ProtocolQueue<>(4096, 4);

        Note[] outgoing = new Note[args.length];
        for (int i = 0; i < args.length; i++) {
            byte[] bytes = args[i].getBytes(StandardCharsets.UTF_8);
            outgoing[i] = pool.checkOut();
            // A checked-out object keeps whatever it held when it was checked in, so it must be
            // cleared before reuse.
            outgoing[i].clear();
            outgoing[i].id = i + 1;
            // Appends to the text that clear just left empty, so the note holds exactly this
            // argument.
            outgoing[i].text.appendUTF8(bytes, 0, bytes.length);
        }

        // The producer only reads the array filled above. Any IOException or interruption is
        // rethrown unchecked, which ends just this thread.
        Thread producer = new Thread(() -> {
            try {
                for (Note note : outgoing)
                    queue.send(note);
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        producer.start();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtocolWriter writer = new ProtocolWriter();
        writer.setTarget(out);
        // Receives exactly one message per argument. Checking the note back in at once lets the
        // next iteration get the same object again.
        for (int i = 0; i < args.length; i++) {
            Note note = pool.checkOut();
            note.clear();
            queue.receive(note);
            note.writeDelimitedTo(writer);
            pool.checkIn(note);
        }
        // Pushes any bytes still held by the writer into out before toByteArray copies it.
        writer.flush();
        // Joins before the outgoing notes return to the pool, so the producer is done with them.
        producer.join();
        for (Note note : outgoing)
            pool.checkIn(note);

        ProtocolReader reader = new ProtocolReader();
        reader.setSource(new ByteArrayInputStream(out.toByteArray()));
        Note note = new Note();
        // readDelimitedFrom returns false once the bytes run out. Clearing between reads keeps a
        // field that a record omits from carrying over.
        while (note.readDelimitedFrom(reader)) {
            System.out.println(note.id + " " + note.text);
            note.clear();
        }
        // The counters cover the whole run, so with every sent note received, pending is expected
        // to be zero.
        System.out.println("sent " + queue.getMessagesSent() + ", received " + queue.getMessagesReceived()
                + ", discarded " + queue.getMessagesDiscarded() + ", pending " + queue.getMessagesPending());
    }
}
