/*
 * A Set backed by an ArrayMap whose keys are the elements, each mapped to itself. Adding, removing
 * and membership checks all use the map's key lookup, and iteration walks the map's key set.
 */
package support.util;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    
    public final ArrayMap<E, E> map;
    
    public ArraySet() {
        super();
        this.map = new ArrayMap<>();
    }
    
    @Override
    public boolean add(final E e) {
        // The lookup comes first so an existing element is neither replaced nor reported as newly
        // added.
        final boolean contained = map.indexOfKey(e) >= 0;
        if (contained) {
            return false;
        }
        map.put(e, e);
        return true;
    }
    
    @Override
    public boolean addAll(final Collection<? extends E> collection) {
        // When the other collection is an ArraySet, putAll merges the two maps directly, and any
        // growth in size means something new arrived. For example, {a,b,c} merged with {b,c,d}
        // grows from 3 to 4 and returns true. Any other collection goes through AbstractSet's
        // element-by-element add.
        final boolean isArraySet = collection instanceof ArraySet;
        if (isArraySet) {
            final ArraySet set = (ArraySet)collection;
            final int oldSize = this.map.size();
            this.map.putAll((SimpleArrayMap<E, E>) set.map);
            if (this.map.size() > oldSize) {
                return true;
            }
            return false;
        }
        else {
            final boolean added = super.addAll(collection);
            if (added) {
                return true;
            }
            return false;
        }
    }
    
    @Override
    public boolean contains(final Object o) {
        return map.indexOfKey(o) >= 0;
    }
    
    @Override
    public boolean remove(final Object o) {
        final boolean contained = map.indexOfKey(o) >= 0;
        if (!contained) {
            return false;
        }
        this.map.remove(o);
        return contained;
    }
    
    @Override
    public int size() {
        return map.size();
    }
    
    @Override
    public void clear() {
        map.clear();
    }
    
    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }
}
