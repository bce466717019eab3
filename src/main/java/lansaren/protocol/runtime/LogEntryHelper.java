/*
 * Static helpers that append a long or a UUID to a log entry as uppercase hexadecimal digits, each
 * returning the same entry so calls can be chained.
 */
package lansaren.protocol.runtime;

import lansaren.gflog.AppendableEntry;

import org.jetbrains.annotations.NotNull;

import rtmath.containers.UUID;

public class LogEntryHelper {

    /**
     * Throwing here also blocks construction through reflection, so the class is only used through
     * its static methods.
     */
    private LogEntryHelper() {
        throw new AssertionError("Construction is disallowed.");
    }

    @NotNull
    public static AppendableEntry appendHex(@NotNull AppendableEntry entry, long l) {
        // Reads the nibbles from bit 60 down to bit 0, so the output is always 16 digits with
        // leading zeros; for example, 255 prints as 00000000000000FF.
        for (int i = 60; i >= 0; i -= 4)
        {
            entry.append(HEX_DIGITS[(int) (l >> i & 15)]);
        }
        return entry;
    }

    @NotNull
    public static AppendableEntry append(@NotNull AppendableEntry entry, @NotNull UUID uuid) {
        if (entry == null) {
            throw new IllegalArgumentException("entry");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("uuid");
        }

        long m = uuid.getMSB();
        long l = uuid.getLSB();

        // The loops give the 8-4-4-4-12 grouping: MSB digits 15..8, 7..4 and 3..0, then LSB digits
        // 15..12 and 11..0, which is 32 digits and four dashes.
        for (int i = 15; i > 7; i--) {
            entry.append(HEX_DIGITS[(int) (m >> (i * 4)) & 0xF]);
        }

        entry.append('-');

        for (int i = 7; i > 3; i--) {
            entry.append(HEX_DIGITS[(int) (m >> (i * 4)) & 0xF]);
        }

        entry.append('-');

        for (int i = 3; i >= 0; i--) {
            entry.append(HEX_DIGITS[(int) (m >> (i * 4)) & 0xF]);
        }

        entry.append('-');

        for (int i = 15; i > 11; i--) {
            entry.append(HEX_DIGITS[(int) (l >> (i * 4)) & 0xF]);
        }

        entry.append('-');

        for (int i = 11; i >= 0; i--) {
            entry.append(HEX_DIGITS[(int) (l >> (i * 4)) & 0xF]);
        }

        return entry;
    }

    private static final char[] HEX_DIGITS  = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
