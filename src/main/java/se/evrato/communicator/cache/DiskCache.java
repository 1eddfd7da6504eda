/*
 * Persists cached responses as serialized entries in app-private files, one file per request, and
 * keeps their expiry and read-expiry times in two in-memory maps keyed by the request hash. put
 * and putWithDates write the file and record both times; get reads the file back and refreshes the
 * maps, and the expiry queries call get to load times they do not yet know. Times are wall-clock
 * milliseconds, so they stay meaningful across restarts.
 */
package se.evrato.communicator.cache;

import android.content.Context;
import android.util.SparseArray;

import java.io.IOException;

import se.evrato.communicator.request.Request;
import se.evrato.communicator.response.BasicResponse;

public class DiskCache<K extends Request<?>, V extends BasicResponse> implements Cache<K, V> {
	/**
	 * Mixed into every hash, so entries stored under another API version map to other files and
	 * are never read back.
	 */
	private int mApiVersion = 0;
	private Context mContext;
	private SparseArray<Long> mExpireTimes, mReadExpireTimes;

	public DiskCache(Context context, int apiVersion) {
		mContext = context;
		mApiVersion = apiVersion;
		
		mExpireTimes = new SparseArray<Long>();
		mReadExpireTimes = new SparseArray<Long>();
	}

	@Override
	public V put(K key, V val, long maxAgeMillis, long maxReadAgemillis) {
		// A null value or an age of zero or less stores nothing and returns null.
		if(val == null || maxAgeMillis <= 0) {
			return null;
		}
		
		int rh = buildRequestHash(key);
		// Ages become absolute times: maxAgeMillis 60000 at time T expires at T+60000, and a
		// negative read age stores EXPIRES_NEVER.
		CacheEntry<V> ce = new CacheEntry<V>(val, System.currentTimeMillis() + maxAgeMillis, 
				(maxReadAgemillis >= 0) ? System.currentTimeMillis() + maxReadAgemillis : EXPIRES_NEVER);

		IOManager.writeObjectToFile(mContext, getCacheFilename(rh), ce);
		
		mExpireTimes.put(rh, ce.expiresMillis);
		mReadExpireTimes.put(rh, ce.readExpiresMillis);
		
		return val;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(K key) {
		try {
			final int rh = buildRequestHash(key);
			// A missing file gives null and leaves both maps untouched.
			CacheEntry<V> ce = (CacheEntry<V>) IOManager.readObjectFromFile(mContext, getCacheFilename(rh));
			
			if(ce != null) {				
				mExpireTimes.put(rh, ce.expiresMillis);
				mReadExpireTimes.put(rh, ce.readExpiresMillis);
				
				return ce.val;
			}
			
		} catch (IOException e) {
			
		}
		
		return null;
	}
	
	@Override
	public boolean hasExpired(K key) {
		final int rh = buildRequestHash(key);
		
		final long now = System.currentTimeMillis();
		
		// A key found neither in memory nor on disk counts as expired.
		boolean expired = true;
		if (mExpireTimes.get(rh) != null) {
            expired = (mExpireTimes.get(rh) < now);
        } else {
            //trying to load it from disk
            get(key);
            if (mExpireTimes.get(rh) != null) {
                expired = (mExpireTimes.get(rh) < now);
            }
        }

		return expired;
	}

	@Override
	public void clearCache() {
		// Only hashes that this instance has recorded are known, so only their files are deleted.
		for(int i=0; i<mExpireTimes.size(); i++) {
			int rh = mExpireTimes.keyAt(i);
			IOManager.deleteFile(mContext, getCacheFilename(rh));
		}
		
		mExpireTimes.clear();
		mReadExpireTimes.clear();
	}
	
	private String getCacheFilename(int requestHashkey) {
		return String.format("%d.cache", requestHashkey);
	}

	private int buildRequestHash(K request) {
		// E.g. API version 3 and cache hash abc hash the string [APIv3|abc]; getCacheFilename
		// turns the int result into the file name.
		return String.format("[APIv%d|%s]", mApiVersion, request.getCacheHash()).hashCode();
	}

    @Override
    public boolean hasReadExpired(K key) {
        final int rh = buildRequestHash(key);

        final long now = System.currentTimeMillis();

        boolean expired = true;
        if (mReadExpireTimes.get(rh) != null) {
            // An entry stored with EXPIRES_NEVER never counts as read-expired, even though -1 is
            // below any current time.
            expired = (mReadExpireTimes.get(rh) < now) && (mReadExpireTimes.get(rh) != EXPIRES_NEVER);
        } else {
            //trying to load it from disk
            get(key);
            if (mReadExpireTimes.get(rh) != null) {
                expired = (mReadExpireTimes.get(rh) < now) && (mReadExpireTimes.get(rh) != EXPIRES_NEVER);
            }
        }

        return expired;
    }

    @Override
    public long getCacheReadExpires(K key) {
        final int rh = buildRequestHash(key);
        // Returns -1 when no entry exists in memory or on disk.
        long expired = -1;

        if (mReadExpireTimes.get(rh) != null) {
            expired = mReadExpireTimes.get(rh);
        }else{
            get(key); // this will store the dates in the class as well;
            if(mReadExpireTimes.get(rh) != null){
                expired = mReadExpireTimes.get(rh);
            }
        }

        return expired;
    }

    @Override
    public long getCacheExpires(K key) {
        final int rh = buildRequestHash(key);

        // Returns 0 when no entry exists in memory or on disk.
        long expired = 0;
        if (mExpireTimes.get(rh) != null) {
            expired = mExpireTimes.get(rh);
        }else{
            get(key); // this will store the dates in the class as well;
            if(mExpireTimes.get(rh) != null){
                expired = mExpireTimes.get(rh);
            }
        }
        return expired;
    }

    @Override
    public V putWithDates(K key, V val, long cacheMaxMillisdate, long cacheMaxReadMillisdate) {
        final int rh = buildRequestHash(key);

        // Unlike put, the times are stored as given, as absolute milliseconds, and neither the
        // value nor the times are checked.
        CacheEntry<V> ce = new CacheEntry<V>(val, cacheMaxMillisdate, cacheMaxReadMillisdate);
        IOManager.writeObjectToFile(mContext, getCacheFilename(rh), ce);

        mExpireTimes.put(rh, ce.expiresMillis);
        mReadExpireTimes.put(rh, ce.readExpiresMillis);

        return val;
    }

    public void invalidateCache(K key) {
        final int rh = buildRequestHash(key);

        invalidateCache(rh);
    }

    /**
     * Deletes the file and forgets both times, so a later query reloads from disk and finds
     * nothing.
     */
    private void invalidateCache(int requestHashkey) {

        String filename = getCacheFilename(requestHashkey);
        IOManager.deleteFile(mContext, filename);
        mExpireTimes.remove(requestHashkey);
        mReadExpireTimes.remove(requestHashkey);
    }
}
