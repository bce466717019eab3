/*
 * Holds the owning pool and slot index that ObjectPool writes on checkOut and checkIn.
 */
package lansaren.protocol.runtime;

public class PoolableObject {
    protected ObjectPool _pool;
    protected int         _slot;
}
