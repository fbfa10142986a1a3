/*
 * Process-wide in-memory cache of any objects by string id, holding at most 25 entries and
 * dropping the least recently used; every access locks the cache.
 */
package com.dorrenia.wishlocal.cache;

import android.support.v4.util.LruCache;

public class RuntimeCache {
    private static RuntimeCache sInstance = new RuntimeCache();
    public static RuntimeCache getInstance() { return sInstance; }
    private RuntimeCache() { }

    private LruCache<String, Object> mGenericCache = new LruCache<String, Object>(25);

    /**
     * The caller's type is not checked; a mismatch fails with ClassCastException where the result
     * is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T> T getCachedObject(String id) {
        synchronized (mGenericCache) {
            return (T) mGenericCache.get(id);
        }
    }

    public <T> void setCachedObject(String id, T o) {
        synchronized (mGenericCache) {
            // A null value means delete, since LruCache rejects null values.
            if (o == null) {
                mGenericCache.remove(id);
            } else {
                mGenericCache.put(id, o);
            }
        }
    }

    public void clearCache() {
        synchronized (mGenericCache) {
            mGenericCache.evictAll();
        }
    }
}
