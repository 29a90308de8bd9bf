// Stand-in for the maker's library (com.meldevel.util.StringEscapeUtil): decodes Java escapes.
package com.meldevel.util;

public final class StringEscapeUtil {
	private StringEscapeUtil() {
	}

	// "\\r\\n" -> CR LF; handles \t \r \n \b \f \\ \' \" \\uXXXX; an unknown escape keeps its char
	public static String unescapeJava(String str) {
		StringBuilder bld = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch != '\\' || i + 1 >= str.length()) {
				bld.append(ch);
				continue;
			}
			char chNext = str.charAt(++i);
			switch (chNext) {
			case 't': bld.append('\t'); break;
			case 'r': bld.append('\r'); break;
			case 'n': bld.append('\n'); break;
			case 'b': bld.append('\b'); break;
			case 'f': bld.append('\f'); break;
			case 'u':
				if (i + 4 < str.length()) {
					bld.append((char) Integer.parseInt(str.substring(i + 1, i + 5), 16));
					i += 4;
				} else
					bld.append(chNext);
				break;
			default: bld.append(chNext);
			}
		}
		return bld.toString();
	}
}
