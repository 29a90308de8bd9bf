// Stand-in for the maker's library (com.meldevel.util.StringUtil): string helpers.
// encrypt(s, alg) is a one-way MessageDigest hash written as lower-case hex (SHA -> 40 hex digits).
package com.meldevel.util;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {
	private StringUtil() {
	}

	public static String nvl(Object obj, String strDefault) {
		return obj == null ? strDefault : obj.toString();
	}

	// like nvl, but an empty value also gives the default
	public static String evl(Object obj, String strDefault) {
		return obj == null || obj.toString().length() == 0 ? strDefault : obj.toString();
	}

	public static String format(Date dt, String strPattern) {
		return new SimpleDateFormat(strPattern).format(dt);
	}

	public static String format(Date dt, String strPattern, Locale locale) {
		return new SimpleDateFormat(strPattern, locale).format(dt);
	}

	// literal (non-regex) replacement of every occurrence
	public static String replaceAll(String str, String strFind, String strReplace) {
		if (str == null || strFind == null || strFind.length() == 0)
			return str;
		return str.replace(strFind, strReplace);
	}

	public static String replaceAllIgnoreCase(String str, String strFind, String strReplace) {
		if (str == null || strFind == null || strFind.length() == 0)
			return str;
		return Pattern.compile(Pattern.quote(strFind), Pattern.CASE_INSENSITIVE).matcher(str)
				.replaceAll(Matcher.quoteReplacement(strReplace));
	}

	// splits on a literal separator; tokens are trimmed, empty ones kept; null gives no token
	public static String[] toStringArray(String str, String strSeparator) {
		Vector<String> vt = toStringVector(str, strSeparator);
		return vt.toArray(new String[vt.size()]);
	}

	public static Vector<String> toStringVector(String str, String strSeparator) {
		Vector<String> vtReturn = new Vector<String>();
		if (str == null)
			return vtReturn;
		int iStart = 0;
		int iPos;
		while ((iPos = str.indexOf(strSeparator, iStart)) >= 0 && strSeparator.length() > 0) {
			vtReturn.add(str.substring(iStart, iPos).trim());
			iStart = iPos + strSeparator.length();
		}
		vtReturn.add(str.substring(iStart).trim());
		return vtReturn;
	}

	public static String join(List lst, String strSeparator) {
		StringBuilder bld = new StringBuilder();
		for (int i = 0; i < lst.size(); i++) {
			if (i > 0)
				bld.append(strSeparator);
			bld.append(String.valueOf(lst.get(i)));
		}
		return bld.toString();
	}

	// one-way hash by algorithm name ("SHA", "MD5"...), lower-case hex of the UTF-8 bytes' digest
	public static String encrypt(String str, String strAlgorithm) throws Exception {
		byte[] btDigest = MessageDigest.getInstance(strAlgorithm).digest(str.getBytes("UTF-8"));
		StringBuilder bld = new StringBuilder();
		for (byte bt : btDigest)
			bld.append(String.format("%02x", bt & 0xFF));
		return bld.toString();
	}

	// pads with spaces to iLength (1 = left, 2 = right, 0 = center); a longer value is cut
	public static String align(String str, int iAlign, int iLength) {
		str = nvl(str, "");
		if (str.length() >= iLength)
			return str.substring(0, iLength);
		int iPad = iLength - str.length();
		int iLeft = iAlign == 1 ? 0 : (iAlign == 2 ? iPad : iPad / 2);
		StringBuilder bld = new StringBuilder(iLength);
		for (int i = 0; i < iLeft; i++)
			bld.append(' ');
		bld.append(str);
		while (bld.length() < iLength)
			bld.append(' ');
		return bld.toString();
	}
}
