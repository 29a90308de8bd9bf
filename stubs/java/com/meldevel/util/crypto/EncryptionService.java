// Stand-in for the maker's library (com.meldevel.util.crypto.EncryptionService).
// The cipher shared with the admin client is unknown, so decrypt is a pass-through: it returns the text as given.
package com.meldevel.util.crypto;

public class EncryptionService {
	public EncryptionService() {
	}

	public String decrypt(String str) throws Exception {
		return str;
	}
}
