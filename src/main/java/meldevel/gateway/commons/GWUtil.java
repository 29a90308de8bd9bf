package meldevel.gateway.commons;

import java.util.List;

import com.meldevel.dictionary.ErrorDictionary;
import com.meldevel.util.AppException;

public final class GWUtil {
	private GWUtil() {
	}

	/**
	 * One line of readable text for an exception: the error dictionary text, or "Unknown error".
	 */
	public static String decodeException(Throwable t) {
		String str = null;
		if (t instanceof Exception)
			str = ErrorDictionary.getString((Exception) t);
		else if (t != null)
			str = t.toString();
		if (str == null || str.trim().length() == 0)
			return "Unknown error";
		return str.trim().replace("\r", "").replace("\n", "").replace("\t", "");
	}

	public static boolean isEmpty(String strValue) {
		return strValue == null || strValue.length() == 0;
	}

	public static String checkEmpty(String strValue, String strDefault) {
		return isEmpty(strValue) ? strDefault : strValue;
	}

	// Throws when a required value is empty; strName is the parameter the message refers to
	public static void checkEmpty(String strName, String strValue, String strMessage) throws AppException {
		if (isEmpty(strValue))
			throw new AppException(strMessage, "GWUtil.checkEmpty", strName);
	}

	public static int parseInt(String strValue, int iDefault) {
		if (strValue == null)
			return iDefault;
		try {
			return Integer.parseInt(strValue.trim());
		} catch (NumberFormatException ex) {
			return iDefault;
		}
	}

	// The element at iIndex, or objDefault when the row is shorter or the element is null
	public static Object safeGet(List<?> vtRow, int iIndex, Object objDefault) {
		if (vtRow == null || iIndex < 0 || iIndex >= vtRow.size() || vtRow.get(iIndex) == null)
			return objDefault;
		return vtRow.get(iIndex);
	}

	/**
	 * National significant form of an ISDN: '+', the 84 country code or the 0 trunk prefix removed.
	 */
	public static String correctISDN(String strIsdn) {
		if (strIsdn == null)
			return null;
		String str = strIsdn.trim();
		if (str.startsWith("+"))
			str = str.substring(1);
		if (str.startsWith("0")) {
			while (str.startsWith("0"))
				str = str.substring(1);
		} else if (str.startsWith("84") && str.length() >= 11) {
			str = str.substring(2);
		}
		return str;
	}

	// Forcibly ends a thread still alive after the caller's join
	@SuppressWarnings("deprecation")
	public static void stopThread(Thread thr) {
		if (thr != null && thr.isAlive())
			thr.stop();
	}
}
