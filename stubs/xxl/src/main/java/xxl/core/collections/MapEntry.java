// Stand-in for XXL's xxl.core.collections.MapEntry, written from PDOM's callers.
package xxl.core.collections;

import java.util.Map;

/** A free-standing key/value pair. */
public class MapEntry<K, V> implements Map.Entry<K, V> {

    private final K key;
    private V value;

    public MapEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }
}
