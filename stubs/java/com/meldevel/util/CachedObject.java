// Stand-in for the maker's library (com.meldevel.util.CachedObject): a Cache entry with an absolute expiry.
package com.meldevel.util;

public class CachedObject {
	public Object mobjData;
	long mlExpireAt;

	public CachedObject(Object objData, long lExpireAt) {
		mobjData = objData;
		mlExpireAt = lExpireAt;
	}
}
