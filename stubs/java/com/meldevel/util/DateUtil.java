// Stand-in for the maker's library (com.meldevel.util.DateUtil): date parsing.
package com.meldevel.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {
	private DateUtil() {
	}

	public static Date toDate(String strValue, String strPattern) throws Exception {
		return new SimpleDateFormat(strPattern).parse(strValue);
	}
}
