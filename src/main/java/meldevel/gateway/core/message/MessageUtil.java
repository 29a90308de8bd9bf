/*
 * Static helpers that turn delimited name=value text into maps and turn maps back into request or
 * response lines. Every text parser here ends in analyseMappedMessage, differing only in how it
 * splits or cleans the text first. The formatters share one pattern: name=value per entry,
 * String[] values joined with "&", the trailing separator removed and a line separator appended.
 * convertCommand builds a target parameter map from a source map using either plain names or a
 * translation map.
 */
package meldevel.gateway.core.message;

import com.meldevel.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.translator.CommandTranslationDefinition;

public class MessageUtil {

	public static void analyseMappedMessage(String str, String strSeperator,
			String strAssignSymbol, Map mapOutput, boolean bMakeNameLower) {
		// Pieces with no assign symbol are skipped; a piece is split at the first symbol, so
		// "a=b=c" stores a -> "b=c", and a repeated name overwrites the earlier value in
		// mapOutput.
		Vector vt = StringUtil.toStringVector(str, strSeperator);

		int iSize = vt.size();
		for (int iIndex = 0; iIndex < iSize; iIndex++) {
			String strAttribute = (String) vt.get(iIndex);

			int iResult = strAttribute.indexOf(strAssignSymbol);

			if (iResult >= 0) {
				String strName = strAttribute.substring(0, iResult).trim();
				String strValue = strAttribute
						.substring(iResult + 1, strAttribute.length()).trim();
				// Only names are lowercased; values keep their case.
				if (bMakeNameLower)
					strName = strName.toLowerCase();

				mapOutput.put(strName, strValue);
			}
		}
	}

	public static void analysePPSMessage(String strMessage, Map mapOutput,
			boolean bMakeNameLower) {
		strMessage = strMessage.trim();

		// Line breaks are removed before splitting, so a message spread over several lines parses
		// like one line.
		strMessage = StringUtil.replaceAll(strMessage.trim(), "\r", "");
		strMessage = StringUtil.replaceAll(strMessage, "\n", "");

		// Two levels of splitting: ";" separates parts and "," separates pairs inside a part, so
		// "A=1,B=2;C=3" yields A, B and C.
		Vector vtPart = StringUtil.toStringVector(strMessage, ";");

		for (int iPartIndex = 0; iPartIndex < vtPart.size(); iPartIndex++) {
			String strPart = (String) vtPart.get(iPartIndex);
			MessageUtil.analyseMappedMessage(strPart, ",", "=", mapOutput,
					bMakeNameLower);
		}
	}

	public static void analysePAMIMessage(String str, Map mapOutput,
			boolean bMakeNameLower) {
		analyseMappedMessage(str.trim(), "&", "=", mapOutput, bMakeNameLower);
	}

	public static void analyseHIAMessage(String strMessage, Map mapOutput,
			boolean bMakeNameLower) {
		// A "-" at the end of a line acts as a continuation and becomes a pair separator.
		strMessage = StringUtil.replaceAll(strMessage.trim(), "\r", "");
		strMessage = StringUtil.replaceAll(strMessage, "-\n", ",");

		String strIsdn = null;

		// Text before the first comma is a header line and is not parsed as pairs.
		int iFirstCommaIndex = strMessage.indexOf(',');
		if (iFirstCommaIndex >= 0) {
			strIsdn = strMessage.substring(0, iFirstCommaIndex);
			strMessage = strMessage.substring(iFirstCommaIndex + 1,
					strMessage.length());
		} else {
			strIsdn = strMessage;
			strMessage = "";
		}

		int iSpaceIndex = strIsdn.indexOf(' ');

		// The msisdn is whatever follows the first space of the header, trimmed; "RESP 0912,A=1"
		// gives "0912", and a header with no space gives "".
		if (iSpaceIndex >= 0) {
			strIsdn = strIsdn.substring(iSpaceIndex + 1, strIsdn.length())
					.trim();
		} else {
			strIsdn = "";
		}

		// The "msisdn" key is stored as written, whatever bMakeNameLower says, and a later parsed
		// "msisdn" pair overwrites it.
		mapOutput.put("msisdn", strIsdn);
		strMessage = StringUtil.replaceAll(strMessage, "\n", ",");
		analyseMappedMessage(strMessage.trim(), ",", "=", mapOutput,
				bMakeNameLower);
	}

	public static String analyseCommandName(String strFullCommand) {
		String strCommand = null;
		int iIndex = 0;
		int iLen = strFullCommand.length();
		// Scans for the leading run of letters, digits, '_' and '.'; "GET.SUB:A=1" yields
		// "GET.SUB", and a first character outside that set yields "".
		for (iIndex = 0; iIndex < iLen; iIndex++) {
			char ch = strFullCommand.charAt(iIndex);
			if (!(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0'
					&& ch <= '9' || ch == '_' || ch == '.')) {
				strCommand = strFullCommand.substring(0, iIndex);
				break;
			}
		}

		// Reached when no character stopped the scan, including the empty string, so the whole
		// input is the command name.
		if (iIndex >= iLen) {
			strCommand = strFullCommand;
		}
		return strCommand;
	}

	@SuppressWarnings("rawtypes")
	public static String formatTelnetRequest(String strCommand, Map map,
			String strArgumentSeparator, String strLineSeparator) {
		StringBuilder buf = new StringBuilder();

		// When a command is given, it is followed by the argument separator, like any pair.
		if (strCommand != null && !strCommand.equals("")) {
			buf.append(strCommand);
			buf.append(strArgumentSeparator);
		}

		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Object objKey = entry.getKey();
			Object objValue = entry.getValue();

			buf.append(objKey);
			buf.append("=");

			// Unlike getContent, null and empty values still emit "key=", so every map entry
			// appears in the request.
			if (objValue instanceof String[]) {
				String[] strArray = (String[]) objValue;

				if (strArray.length > 0) {
					for (int i = 0; i < strArray.length; i++) {
						buf.append(strArray[i]);
						if (i < strArray.length - 1) {
							buf.append("&");
						}
					}
				}
			} else if (objValue != null && !objValue.equals("")) {
				buf.append(objValue);
			}

			buf.append(strArgumentSeparator);
		}

		// For "SET", {A=1, B=null}, "," and "\r\n" the buffer "SET,A=1,B=," becomes
		// "SET,A=1,B=\r\n".
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
			buf.append(strLineSeparator);
		}

		return buf.toString();
	}

	@SuppressWarnings("rawtypes")
	public static String formatTelnetResponse(Map map, Vector vtExclude,
			String strResultParam, String strArgumentSeparator,
			String strLineSeparator) {
		StringBuilder buf = new StringBuilder();
		String strResult = null;
		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Object objKey = entry.getKey();
			if (vtExclude != null && vtExclude.indexOf(objKey) >= 0) {
				continue;
			}
			Object objValue = entry.getValue();
			// The result parameter is held back rather than printed as a pair and is emitted last;
			// if it appears more than once, the last value wins.
			if (strResultParam != null && strResultParam.equals(objKey)) {
				strResult = StringUtil.nvl(objValue, "");
				continue;
			}

			// Keys are cast to String and uppercased, so the map must have String keys.
			buf.append(((String) objKey).toUpperCase());
			buf.append("=");

			if (objValue instanceof String[]) {
				String[] strArray = (String[]) objValue;

				if (strArray.length > 0) {
					for (int i = 0; i < strArray.length; i++) {
						buf.append(strArray[i]);
						if (i < strArray.length - 1) {
							buf.append("&");
						}
					}
				}
			} else if (objValue != null && !objValue.equals("")) {
				buf.append(objValue);
			}

			buf.append(strArgumentSeparator);
		}

		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
			buf.append(strLineSeparator);
		}

		// The result goes on its own line after CRLF, uppercased; {code=ok, x=1} with result param
		// "code" gives "X=1" + line separator + "\r\n" + "OK" + line separator.
		if (strResult != null && !strResult.equals("")) {
			if (buf.length() > 0) {
				buf.append("\r\n");
			}

			buf.append(strResult.toUpperCase());
			buf.append(strLineSeparator);
		}

		return buf.toString();
	}

	public static String convertMaptoString(Map mmValue, String strSeparator) {
		StringBuilder buf = new StringBuilder();
		if (mmValue != null && mmValue.size() > 0) {
			Iterator itKey = mmValue.keySet().iterator();
			while (itKey.hasNext()) {
				String strKey = (String) itKey.next();
				Object value = mmValue.get(strKey);
				// Null values are skipped, but empty strings are kept as "key=", unlike
				// getContent.
				if (value != null) {
					buf.append(strKey);
					buf.append("=");
					buf.append(String.valueOf(value));
					buf.append(strSeparator);
				}
			}

			if (buf.length() > 0) {
				buf.deleteCharAt(buf.length() - 1);
			}
		}

		return buf.toString();
	}

	@SuppressWarnings("rawtypes")
	public static String getParameter(Map mValue, String strKey,
			String strDefault) throws CommandFailureException {
		return StringUtil.nvl(mValue.get(strKey), strDefault);
	}

	@SuppressWarnings("rawtypes")
	public static String getParameter(Map mValue, String strKey)
			throws CommandFailureException {
		// An empty value is reported the same way as a missing one, as a CommandFailureException
		// naming the key.
		String strResult = getParameter(mValue, strKey, "");
		if (strResult.equals("")) {
			throw new CommandFailureException("Param " + strKey
					+ " is missing");
		}

		return strResult;
	}

	@SuppressWarnings("rawtypes")
	public static String formatTelnetResponse2(Map map, Vector vtExclude,
			String strResultParam, String strArgumentSeparator,
			String strLineSeparator, Map reMap) {
		StringBuilder buf = new StringBuilder();
		String strResult = null;
		Iterator iterator = map.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Object objKey = entry.getKey();
			if (vtExclude != null && vtExclude.indexOf(objKey) >= 0) {
				continue;
			}
			Object objValue = entry.getValue();
			if (strResultParam != null && strResultParam.equals(objKey)) {
				strResult = StringUtil.nvl(objValue, "");
				continue;
			}

			// Use the replacement name from reMap when one exists
			Object newKey = reMap.get(((String) objKey).toUpperCase());
			if (newKey != null) {
				buf.append(newKey);
			} else {
				buf.append(((String) objKey).toUpperCase());
			}

			buf.append("=");
			if (objValue instanceof String[]) {
				String[] strArray = (String[]) objValue;

				if (strArray.length > 0) {
					for (int i = 0; i < strArray.length; i++) {
						buf.append(strArray[i]);
						if (i < strArray.length - 1) {
							buf.append("&");
						}
					}
				}
			} else if (objValue != null && !objValue.equals("")) {
				buf.append(objValue);
			}

			buf.append(strArgumentSeparator);
		}

		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
			buf.append(strLineSeparator);
		}

		if (strResult != null && !strResult.equals("")) {
			if (buf.length() > 0) {
				buf.append("\r\n");
			}

			buf.append(strResult.toUpperCase());
			buf.append(strLineSeparator);
		}

		return buf.toString();
	}

	public static String normalizeMessage(String strMsg, String strReplacement) {
		if (strMsg != null) {
			// String.replaceAll treats the replacement as a regex replacement string, so "$" and
			// "\" in strReplacement are special; "a,b;c" with "_" gives "a_b_c".
			strMsg = strMsg.replaceAll(",", strReplacement);
			strMsg = strMsg.replaceAll(";", strReplacement);

			return strMsg;
		}

		return "";
	}

	public static String decodeSpecialChar(String str) {
		StringBuilder result = new StringBuilder();

		char buf[] = str.toCharArray();

		for (int i = 0; i < buf.length; i++) {
			char ch = buf[i];
			// "##" decodes to "#", "#" followed by decimal digits decodes to the character with
			// that code, and any other "#" is kept; "A#65B##C" becomes "AAB#C".
			if (ch == '#') {
				int j = i;
				j++;
				if (j < buf.length) {
					char chNext = buf[j];

					if (chNext == '#' && (j - i == 1)) {
						result.append(chNext);
						i++;
					} else if (chNext >= '0' && chNext <= '9') {
						StringBuffer bufNo = new StringBuffer();
						for (; j < buf.length; j++) {
							char chDigit = buf[j];
							if (chDigit < '0' || chDigit > '9') {
								break;
							}

							bufNo.append(chDigit);
						}

						// A code beyond the char range wraps when narrowed to char, and a digit
						// run too long for an int makes parseInt throw NumberFormatException.
						int iChar = Integer.parseInt(bufNo.toString());
						result.append((char) iChar);
						// Stepping back leaves i on the last digit so that the loop's increment
						// resumes at the first non-digit.
						j--;
						i = j;
					} else {
						result.append(ch);
					}
				} else {
					result.append(ch);
				}
			} else {
				result.append(ch);
			}
		}

		return result.toString();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Map convertCommand(Map mapOriginalCommand, Map mapConvertedCommand, Map mapTranslation,
			 Vector vtParameter) {
		// Works on a copy, so mapOriginalCommand is untouched; values consumed through remove are
		// taken out of the copy, and the returned map holds what no parameter used.
		Map map = new LinkedHashMap<>();
		map.putAll(mapOriginalCommand);

		if (mapTranslation == null) {
			// Without a translation map, each parameter takes the same-named value, or null when
			// the source lacks it.
			for (int iIndex = 0; iIndex < vtParameter.size(); iIndex++) {
				String strParameterName = (String) vtParameter.get(iIndex);
				Object objParameterValue = map.remove(strParameterName);

				mapConvertedCommand.put(strParameterName, objParameterValue);
			}
		} else {
			for (int iIndex = 0; iIndex < vtParameter.size(); iIndex++) {
				String strParameterName = (String) vtParameter.get(iIndex);
				String strOriginalParameterName = (String) mapTranslation.get(strParameterName);

				// A translation entry that is "" yields an empty value, one starting with
				// CONSTANT_SYMBOL yields the text after its first character as a literal, and
				// anything else names the source parameter to move across.
				if (strOriginalParameterName.equals("")) {
					mapConvertedCommand.put(strParameterName, "");
				} else if (strOriginalParameterName
						.startsWith(CommandTranslationDefinition.CONSTANT_SYMBOL)) {
					mapConvertedCommand.put(
							strParameterName,
							strOriginalParameterName.substring(1));
				} else {
					Object objParameterValue = map
							.remove(strOriginalParameterName);

					mapConvertedCommand.put(strParameterName, objParameterValue);
				}
			}
		}

		return map;
	}

	public static void convertCommand(Map mapOriginalCommand,
									  Map mapConvertedCommand, Map mapTranslation) {
		// Driven by the translation map's entries, not a parameter list; values are read with get,
		// so one source value can feed several targets and the source is left unchanged.
		Iterator iterator = mapTranslation.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String strParameterName = (String) entry.getKey();
			String strOriginalParameterName = (String) entry.getValue();
			if (strOriginalParameterName.equals("")) {
				mapConvertedCommand.put(strParameterName, "");
			} else if (strOriginalParameterName
					.startsWith(CommandTranslationDefinition.CONSTANT_SYMBOL)) {
				mapConvertedCommand.put(strParameterName,
						strOriginalParameterName.substring(1));
			} else {
				Object objParameterValue = mapOriginalCommand
						.get(strOriginalParameterName);

				mapConvertedCommand.put(strParameterName, objParameterValue);
			}
		}
	}

}
