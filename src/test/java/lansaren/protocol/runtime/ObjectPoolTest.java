/*
 * Checks ObjectPool. checkOut hands out distinct objects and grows the pool. checkIn accepts each
 * object it handed out once and refuses repeats and objects from elsewhere. A returned object
 * comes back with its content intact, and an Initializer creates slot objects when they are first
 * needed.
 */
package lansaren.protocol.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectPoolTest {

    static class Item extends PoolableObject {
        /**
         * Lets a test see whether an object's content survives a check-in.
         */
        int value;
    }

    @Test
    void checksOutDistinctObjectsAndGrowsPast16() throws Exception {
        ObjectPool<Item> pool = new ObjectPool<>(Item.class);
        List<Item> items = new ArrayList<>();
        IdentityHashMap<Item, Boolean> distinct = new IdentityHashMap<>();
        for (int i = 0; i < 20; i++) {
            Item item = pool.checkOut();
            items.add(item);
            distinct.put(item, true);
        }
        assertEquals(20, distinct.size());
        // Twenty check-outs leave a capacity of 32, which is 16 doubled once, while used counts
        // only the 20 out.
        assertEquals(32, pool.size());
        assertEquals(20, pool.used());
        for (Item item : items)
            assertTrue(pool.checkIn(item));
        assertEquals(0, pool.used());
    }

    @Test
    void reusesACheckedInObjectAndRefusesForeignOrRepeatedCheckIns() throws Exception {
        ObjectPool<Item> pool = new ObjectPool<>(Item.class);
        Item first = pool.checkOut();
        Item second = pool.checkOut();
        second.value = 5;
        assertTrue(pool.checkIn(second));
        // A second check-in of the same object is refused and does not lower used again.
        assertFalse(pool.checkIn(second));
        assertEquals(1, pool.used());
        Item again = pool.checkOut();
        assertSame(second, again);
        // The pool does not reset returned objects, so callers must clear them.
        assertEquals(5, again.value);

        ObjectPool<Item> other = new ObjectPool<>(Item.class);
        // Another pool refuses both this pool's object and a new Item, and neither count changes.
        assertFalse(other.checkIn(first));
        assertFalse(other.checkIn(new Item()));
        assertEquals(0, other.used());
        assertEquals(2, pool.used());
    }

    @Test
    void anInitializerCreatesEachSlotsObjectOnce() throws Exception {
        int[] created = { 0 };
        ObjectPool<Item> pool = new ObjectPool<>(new ObjectPool.Initializer<Item>() {
            // init(size) supplies the slot array; init() supplies one object per call, counted
            // here.
            public Item[] init(int size) {
                return new Item[size];
            }

            public Item init() {
                created[0]++;
                return new Item();
            }
        });
        Item item = pool.checkOut();
        assertTrue(pool.checkIn(item));
        assertSame(item, pool.checkOut());
        pool.checkOut();
        // Only two objects are created although the pool has more slots, and the returned slot is
        // not filled again.
        assertEquals(2, created[0]);
    }
}
