// Stand-in for the maker's library (com.meldevel.util.WildcardFilter): whole-value wildcard match,
// '*' = any sequence, '?' = one character.
package com.meldevel.util;

public final class WildcardFilter {
	private WildcardFilter() {
	}

	public static boolean match(String strPattern, String strValue) {
		return match(strPattern, strValue, false);
	}

	public static boolean match(String strPattern, String strValue, boolean bIgnoreCase) {
		if (strPattern == null || strValue == null)
			return false;
		if (bIgnoreCase) {
			strPattern = strPattern.toUpperCase();
			strValue = strValue.toUpperCase();
		}
		int p = 0, v = 0, iStar = -1, iMark = 0;
		while (v < strValue.length()) {
			if (p < strPattern.length() && (strPattern.charAt(p) == '?' || strPattern.charAt(p) == strValue.charAt(v))) {
				p++;
				v++;
			} else if (p < strPattern.length() && strPattern.charAt(p) == '*') {
				iStar = p++;
				iMark = v;
			} else if (iStar >= 0) {
				p = iStar + 1;
				v = ++iMark;
			} else
				return false;
		}
		while (p < strPattern.length() && strPattern.charAt(p) == '*')
			p++;
		return p == strPattern.length();
	}
}
