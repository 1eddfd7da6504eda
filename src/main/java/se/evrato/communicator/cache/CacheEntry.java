package se.evrato.communicator.cache;

import java.io.Serializable;

/**
 * A cached value with its expiry and read-expiry times (-1 for no read expiry). DiskCache writes
 * it as a serialized file.
 */
class CacheEntry<V> implements Serializable {
	private static final long serialVersionUID = 3904476210312390741L;

	final V val;
	final long expiresMillis;
	final long readExpiresMillis;

	CacheEntry(V val, long expiresMillis, long readExpiresMillis) {
		this.val = val;
		this.expiresMillis = expiresMillis;
		this.readExpiresMillis = readExpiresMillis;
	}
}
