/*
 * Contract for response caches keyed by request, where each entry has an expiry time and a
 * separate read-expiry time.
 */
package se.evrato.communicator.cache;

import se.evrato.communicator.response.BasicResponse;

public interface Cache<K,V extends BasicResponse> {
	/**
	 * Stored as the read-expiry when the read age given is negative.
	 */
	public static final int EXPIRES_NEVER = -1;

	public V put(K key, V val, long maxExpiresMillis, long maxReadExpiresMillis);
	public V putWithDates(K key, V val, long cacheExpiresDate, long cacheReadExpiresDate);

	public V get(K key);

	public void invalidateCache(K key);

	public boolean hasExpired(K key);
    public boolean hasReadExpired(K key);

    public long getCacheReadExpires(K key);
    public long getCacheExpires(K key);
    
	public void clearCache();
}
