// Stand-in for the outside library rtmath.containers, which can't be had here: only the members
// this project calls.
package rtmath.containers;

import java.io.ByteArrayOutputStream;

public class BinaryArray extends ByteArrayOutputStream {

    public void append(byte[] bytes, int offset, int count) {
        write(bytes, offset, count);
    }

    public int getCount() {
        return count;
    }

    public void toByteArray(int sourceOffset, byte[] destination, int destinationOffset, int count) {
        System.arraycopy(buf, sourceOffset, destination, destinationOffset, count);
    }
}
