/*
 * Keeps a growable array of reusable objects with a free list threaded through the parallel
 * nextFree array. firstFree is the head of that list, and -1 marks its end. checkOut takes the
 * head slot, creates that slot's object through the Initializer the first time the slot is used,
 * and doubles both arrays when no slot is free. checkIn pushes the slot back onto the list but
 * leaves the object in the array, so a later checkOut hands the same instance out again without
 * resetting it. Each object that is out records this pool and its slot, and checkIn verifies both.
 */
package lansaren.protocol.runtime;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * This class is intended to make object reuse easier. Pooled objects extend PoolableObject, which records
 * the owning pool and the slot of the object within it.
 */
public class ObjectPool<T extends PoolableObject> {
    private final int                               INITIAL_SIZE = 16;

    private Class<T>                                clazz;
    private T[]                                     objects;
    private int[]                                   nextFree;
    private int                                     firstFree;                  // -1 = no free items
    private int                                     checkedOut;
    private Initializer<T>                          initializer;

    public ObjectPool(@NotNull Class<T> clazz) {
        this.clazz = clazz;
        // The default initializer builds arrays of clazz by reflection and creates objects with
        // the no-argument constructor of clazz; Class.newInstance throws if that constructor is
        // missing or not accessible.
        initializer = new Initializer<T>() {
            public T[] init(int size) {
                return (T[]) Array.newInstance(ObjectPool.this.clazz, size);
            }

            public T init() throws IllegalAccessException, InstantiationException {
                return ObjectPool.this.clazz.newInstance();
            }
        };
        objects = initializer.init(INITIAL_SIZE);
        nextFree = new int[INITIAL_SIZE];
        // Links every slot to the next one (0 to 1, and so on up to 15), with -1 ending the list
        // at the last slot, so all 16 slots start free.
        for (int i = 0; i < nextFree.length - 1; ++i) {
            nextFree[i] = i + 1;
        }
        nextFree[nextFree.length - 1] = -1;
        firstFree = 0;
        checkedOut = 0;
    }

    public ObjectPool(@NotNull Initializer<T> initializer) {
        if (initializer == null) {
            throw new IllegalArgumentException("initializer");
        }
        this.initializer = initializer;
        objects = initializer.init(INITIAL_SIZE);
        nextFree = new int[INITIAL_SIZE];
        for (int i = 0; i < nextFree.length - 1; ++i) {
            nextFree[i] = i + 1;
        }
        nextFree[nextFree.length - 1] = -1;
        firstFree = 0;
        checkedOut = 0;
    }

    @NotNull
    public T checkOut() throws InstantiationException, IllegalAccessException {
        // When the list is empty, both arrays double, for example from 16 to 32 slots. The new
        // slots 16..31 become the free list, while every old slot stays checked out. Sizes run 16,
        // 32, ... 67,108,864, 134,217,728, and the next growth attempt throws, so count*2 never
        // overflows.
        if (firstFree == -1) {
            int count = objects.length;
            if (count >= 100000000) {
                throw new OutOfMemoryError("Object manager is too big. Probably it's a memory leak.");
            }
            objects = Arrays.copyOf(objects, count * 2);
            nextFree = Arrays.copyOf(nextFree, count * 2);
            for (int i = count; i < nextFree.length; ++i) {
                nextFree[i] = i + 1;
            }
            nextFree[nextFree.length - 1] = -1;
            firstFree = count;
        }
        int index = firstFree;
        T item = objects[firstFree];
        // Objects are created lazily, only the first time their slot is handed out.
        if (item == null) {
            objects[index] = item = initializer.init();
        }
        // A custom Initializer may return null; the slot is then left on the free list, and the
        // error is reported as an InstantiationException.
        if (item == null) {
            throw new InstantiationException("null");
        }
        // Unlinks the head slot; -1 in nextFree marks that the slot is checked out.
        firstFree = nextFree[firstFree];
        nextFree[index] = -1;
        item._pool = this;
        item._slot = index;
        ++checkedOut;
        return item;
    }

    public boolean checkIn(@NotNull T item) {
        if (item == null) {
            throw new IllegalArgumentException("item");
        }
        // Returns false for objects from another pool or never checked out. A second checkIn of
        // the same object also returns false, because the first one set _slot to -1.
        if (item._pool != this) {
            return false;
        }
        int index = item._slot;
        if (index < 0 || index > objects.length) {
            return false;
        }
        // Rejects an object whose slot now holds a different instance.
        if (objects[index] != item) {
            return false;
        }
        // Pushes the slot onto the head of the list, so the most recently returned object is the
        // next one checked out.
        nextFree[index] = firstFree;
        firstFree = index;
        item._pool = this;
        item._slot = -1;
        --checkedOut;
        return true;
    }

    public int size() {
        return objects.length;
    }

    public int used() {
        return checkedOut;
    }

    public static interface Initializer<T extends PoolableObject> {
        public T[]   init(int size);
        public T     init() throws IllegalAccessException, InstantiationException;
    }
}
