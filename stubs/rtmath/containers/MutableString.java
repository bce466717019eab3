// Stand-in for the outside library rtmath.containers, which can't be had here: only the members
// this project calls.
package rtmath.containers;

import java.nio.charset.StandardCharsets;

public class MutableString {
    private final StringBuilder chars = new StringBuilder();

    /**
     * Decodes count bytes of UTF-8 and appends them.
     */
    public void appendUTF8(byte[] bytes, int offset, int count) {
        chars.append(new String(bytes, offset, count, StandardCharsets.UTF_8));
    }

    public int getUTF8ByteLength() {
        return toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Encodes the string at buffer[offset] and returns the number of bytes written.
     */
    public int toUTF8(byte[] buffer, int offset) {
        byte[] bytes = toString().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        return bytes.length;
    }

    @Override
    public String toString() {
        return chars.toString();
    }
}
