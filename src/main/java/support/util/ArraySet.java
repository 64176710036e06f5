package support.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set backed by a map whose key and value are the same element.
 */
public class ArraySet<E> extends AbstractSet<E> {
    
    public final b.d.a_2<E, E> map;
    
    public ArraySet() {
        super();
        this.map = new b.d.a_2<>();
    }
    
    @Override
    public boolean add(final E e) {
        // A non-negative index means the element is already present; duplicates leave the set
        // unchanged.
        final boolean contained = map.e(e) >= 0;
        if (contained) {
            return false;
        }
        map.put(e, e);
        return true;
    }
    
    @Override
    public boolean addAll(final Collection<? extends E> collection) {
        final boolean isArraySet = collection instanceof ArraySet;
        final boolean unchanged = false;
        if (isArraySet) {
            final ArraySet set = (ArraySet)collection;
            final b.d.h_2 target = this.map;
            final int oldSize = target.d;
            final b.d.h_2 source = set.map;
            final int sourceSize = source.d;
            // Grows capacity to hold both sets before copying to avoid repeated resizing.
            target.b(oldSize + sourceSize);
            if (target.d == 0) {
                if (sourceSize > 0) {
                    // an empty target takes the hashes and the key/value array as they are
                    System.arraycopy(source.b_4, 0, target.b_4, 0, sourceSize);
                    // Keys and values are interleaved, so the array holds twice as many slots as
                    // entries, e.g. 3 entries use 6 slots.
                    System.arraycopy(source.c, 0, target.c, 0, sourceSize << 1);
                    target.d = sourceSize;
                }
            }
            else {
                for (int i = 0; i < sourceSize; ++i) {
                    target.put(source.h(i), source.k(i));
                }
            }
            final boolean result = unchanged;
            // Reports a change only if the size grew; adding only duplicates returns false.
            if (this.map.d > oldSize) {
                return true;
            }
            return result;
        }
        else {
            final boolean addAll = super.addAll(collection);
            final boolean result = unchanged;
            if (addAll) {
                return true;
            }
            return result;
        }
    }
    
    @Override
    public boolean contains(final Object o) {
        return map.e(o) >= 0;
    }
    
    @Override
    public boolean remove(final Object o) {
        final boolean contained = map.e(o) >= 0;
        if (!contained) {
            return false;
        }
        this.map.remove(o);
        return contained;
    }
    
    @Override
    public int size() {
        return map.d;
    }
    
    @Override
    public void clear() {
        map.clear();
    }
    
    @Override
    public Iterator<E> iterator() {
        return ((b.d.g_2.c_2)map.keySet()).iterator();
    }
}
