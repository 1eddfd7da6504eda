/*
 * Keeps cached responses in a bounded in-memory LRU map keyed by the hash of each request's cache
 * hash, with expiry times on the since-boot clock. Entries are lost with the process, and the
 * least recently used one is dropped once the map is full.
 */
package se.evrato.communicator.cache;

import android.os.SystemClock;
import android.support.v4.util.LruCache;

import se.evrato.communicator.request.Request;
import se.evrato.communicator.response.BasicResponse;

public class MemCache<K extends Request<?>, V extends BasicResponse> implements Cache<K, V> {

	private LruCache<Integer, CacheEntry<V>> mMemCache;
	
	public MemCache(int size) {
		super();
		// Since sizeOf is not overridden, size is the maximum number of entries.
		mMemCache = new LruCache<Integer, CacheEntry<V>>(size);
	}
	
	@Override
	public V put(K key, V val, long maxAge, long maxReadAge) {
		if (val != null && maxAge > 0) {
			// elapsedRealtime is unaffected by wall-clock changes, so ages here are counted from
			// boot, unlike in DiskCache.
			mMemCache.put(buildRequestHash(key), new CacheEntry<V>(val, SystemClock.elapsedRealtime()+maxAge,
                    maxReadAge >= 0 ? SystemClock.elapsedRealtime() + maxReadAge : EXPIRES_NEVER));
			return val;
		}
		return null;
	}
	
	@Override
	public V get(K key) {
		CacheEntry<V> result = mMemCache.get(buildRequestHash(key));
		return (result != null) ? result.val : null;
	}

	@Override
	public boolean hasExpired(K key) {
		// Looking an entry up here also marks it as recently used in the LRU order.
		CacheEntry<V> result = mMemCache.get(buildRequestHash(key));
		final long now = SystemClock.elapsedRealtime();
		// Because <= is used, an entry is expired at the exact millisecond of its expiry time; a
		// missing entry also counts as expired.
		return (result == null || (result.expiresMillis <= now));
	}
	
	public void clearCache() {
		mMemCache.evictAll();
	}

	private int buildRequestHash(K request) {
		// Unlike DiskCache, no API version is mixed into this key.
		return request.getCacheHash().hashCode();
	}

    @Override
    public boolean hasReadExpired(K key) {
        CacheEntry<V> result = mMemCache.get(buildRequestHash(key));
        final long now = SystemClock.elapsedRealtime();
        return (result == null || ((result.readExpiresMillis <= now) && result.readExpiresMillis != EXPIRES_NEVER));
    }

    @Override
    public V putWithDates(K key, V val, long cacheMaxMillisdate, long cacheMaxReadMillisdate) {
        //TODO. not already implemented.
        return null;
    }

    @Override
    public long getCacheReadExpires(K key) {
        //TODO. not implement right now
        return 0;
    }

    @Override
    public long getCacheExpires(K key) {
        //TODO. not implemented right now
        return 0;
    }

    public void invalidateCache(K key) {
        mMemCache.remove(buildRequestHash(key));
    }

}
