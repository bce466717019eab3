/*
 * Builds or fills UUID containers from text or bytes, shifts one by a fraction of a ring, and
 * converts it to java.util.UUID. Each source has two forms: one allocates a new UUID and returns
 * null for null input, the other writes into a caller's instance, returning false for null input
 * and throwing IllegalArgumentException when the target is null but the input is not.
 */
package lansaren.protocol.runtime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rtmath.containers.UUID;

@Deprecated
public final class UUIDUtils {

    @Nullable
    public static UUID fromString(@Nullable CharSequence string) {
        if (string == null) {
            return null;
        }
        UUID uuid = new UUID();
        uuid.assign(string);
        return uuid;
    }

    public static boolean fromString(@Nullable UUID uuid, CharSequence string) {
        if (string == null) {
            return false;
        }
        if (uuid == null) {
            throw new IllegalArgumentException("Argument 'uuid' cannot be null while 'string' is not null.");
        }
        uuid.assign(string);
        return true;
    }

    /**
     * Takes the same path as fromString, handing the text unchanged to assign.
     */
    @Nullable
    public static UUID fromHexString(@Nullable CharSequence string) {
        if (string == null) {
            return null;
        }
        UUID uuid = new UUID();
        uuid.assign(string);
        return uuid;
    }

    public static boolean fromHexString(@Nullable UUID uuid, @Nullable CharSequence string) {
        if (string == null) {
            return false;
        }
        if (uuid == null) {
            throw new IllegalArgumentException("Argument 'uuid' cannot be null while 'string' is not null.");
        }
        uuid.assign(string);
        return true;
    }

    @Nullable
    public static UUID fromBytes(@Nullable byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        UUID uuid = new UUID();
        uuid.assign(bytes);
        return uuid;
    }

    public static boolean fromBytes(@Nullable UUID uuid, @Nullable byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        if (uuid == null) {
            throw new IllegalArgumentException("Argument 'uuid' cannot be null while 'bytes' is not null.");
        }
        uuid.assign(bytes);
        return true;
    }

    public static void addPartOfRing(@NotNull UUID uuid, int part) {
        if (uuid == null)
            throw new IllegalArgumentException("uuid");

        // Adds (2^60 / part) shifted left by 4 to the high half, a multiple of 16 close to 2^64 /
        // part; for part 4 that is 2^62. A part of zero throws ArithmeticException, and the sum
        // wraps on overflow.
        uuid.setMSB(uuid.getMSB() + ((1152921504606846976L/*2^60*/ / part) << 4));
    }

    @Nullable
    public static java.util.UUID toJava(@Nullable UUID uuid) {
        return uuid != null ? new java.util.UUID(uuid.getMSB(), uuid.getLSB()) : null;
    }
}
