// Stand-in for the maker's library (com.meldevel.util.Cache): a process-wide, thread-safe cache.
package com.meldevel.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
	public static long CHECK_INTERVAL = 30000; // ms between change checks
	public static long CACHE_DURATION = 7200000; // ms an entry lives
	private static final Map<Object, CachedObject> mmapCache = new ConcurrentHashMap<Object, CachedObject>();
	private static long mlLastCheck = 0;

	private Cache() {
	}

	// true at most once per CHECK_INTERVAL
	public static synchronized boolean shouldCheckCacheNow() {
		long lNow = System.currentTimeMillis();
		if (lNow - mlLastCheck < CHECK_INTERVAL)
			return false;
		mlLastCheck = lNow;
		return true;
	}

	// null when absent or expired
	public static CachedObject getCache(Object key) {
		CachedObject obj = mmapCache.get(key);
		if (obj != null && obj.mlExpireAt <= System.currentTimeMillis()) {
			mmapCache.remove(key, obj);
			return null;
		}
		return obj;
	}

	public static void putCache(Object key, CachedObject obj) {
		mmapCache.put(key, obj);
	}

	public static void clearCache() {
		mmapCache.clear();
	}
}
