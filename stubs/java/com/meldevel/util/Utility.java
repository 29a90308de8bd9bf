// Stand-in for the maker's library (com.meldevel.util.Utility): the pool password decoder.
// The maker's password encoding is unknown, so this stand-in returns the text as given (no decoding):
// server.txt holds Connection passwords in plain text.
package com.meldevel.util;

import snaq.db.PasswordDecoder;

public class Utility implements PasswordDecoder {
	public Utility() {
	}

	public char[] decode(String strEncoded) {
		return strEncoded == null ? null : strEncoded.toCharArray();
	}
}
