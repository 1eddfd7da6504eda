package se.evrato.collections;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are held softly, so the VM may drop them when memory runs low. Keys are held
 * strongly. A key whose value was dropped no longer counts as present; a key put with a null value
 * does. Not synchronized: callers lock around it.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, SoftReference<V>> mMap = new HashMap<K, SoftReference<V>>();

	@Override
	public V get(Object key) {
		SoftReference<V> ref = mMap.get(key);
		return ref == null ? null : ref.get();
	}

	@Override
	public boolean containsKey(Object key) {
		SoftReference<V> ref = mMap.get(key);
		if (ref != null && ref.get() == null) {
			mMap.remove(key);
			return false;
		}
		return mMap.containsKey(key);
	}

	@Override
	public V put(K key, V value) {
		SoftReference<V> old = mMap.put(key, value == null ? null : new SoftReference<V>(value));
		return old == null ? null : old.get();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		Map<K, V> held = new HashMap<K, V>();
		for (Map.Entry<K, SoftReference<V>> entry : mMap.entrySet()) {
			V value = entry.getValue() == null ? null : entry.getValue().get();
			if (entry.getValue() == null || value != null) {
				held.put(entry.getKey(), value);
			}
		}
		return held.entrySet();
	}
}
