// Stand-in for the outside library rtmath.containers, which can't be had here: only the members
// this project calls. The string is kept as its bytes.
package rtmath.containers;

import java.io.ByteArrayOutputStream;

public class BinaryAsciiString extends ByteArrayOutputStream {

    public void append(byte[] bytes, int offset, int count) {
        write(bytes, offset, count);
    }

    public int getUTF8ByteLength() {
        return count;
    }

    /**
     * Copies the bytes to buffer[offset] and returns how many were written.
     */
    public int toUTF8(byte[] buffer, int offset) {
        System.arraycopy(buf, 0, buffer, offset, count);
        return count;
    }
}
