// Stand-in for the outside library rtmath.containers, which can't be had here: only the members
// this project calls.
package rtmath.containers;

public class UUID {
    private long                msb;
    private long                lsb;

    public long getMSB() {
        return msb;
    }

    public long getLSB() {
        return lsb;
    }

    public void setMSB(long msb) {
        this.msb = msb;
    }

    public void setLSB(long lsb) {
        this.lsb = lsb;
    }

    /**
     * Takes 32 hex digits, most significant first. '-' separators are skipped, so both the
     * 8-4-4-4-12 form and plain hex parse.
     */
    public void assign(CharSequence string) {
        long m = 0;
        long l = 0;
        int digits = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '-')
                continue;
            int digit = Character.digit(c, 16);
            if (digit < 0 || digits == 32)
                throw new IllegalArgumentException("Invalid UUID: " + string);
            if (digits++ < 16)
                m = m << 4 | digit;
            else
                l = l << 4 | digit;
        }
        if (digits != 32)
            throw new IllegalArgumentException("Invalid UUID: " + string);
        msb = m;
        lsb = l;
    }

    /**
     * Takes 16 bytes, most significant first.
     */
    public void assign(byte[] bytes) {
        if (bytes.length != 16)
            throw new IllegalArgumentException("UUID needs 16 bytes.");
        long m = 0;
        long l = 0;
        for (int i = 0; i < 8; i++) {
            m = m << 8 | (bytes[i] & 0xFF);
            l = l << 8 | (bytes[i + 8] & 0xFF);
        }
        msb = m;
        lsb = l;
    }
}
