package meldevel.gateway.subsystem.cluster;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Time-based login token for cluster nodes: a SHA-256 digest of the key and the time in whole
 * seconds. TokenChecker accepts a token made up to 30 s before its own clock.
 */
public class TokenGenerator {
	private final String mstrKey;

	public TokenGenerator(String strKey) {
		mstrKey = strKey == null ? "" : strKey;
	}

	public String getToken() throws Exception {
		return getToken(System.currentTimeMillis());
	}

	/**
	 * Only the second of lTime counts, so every time within one second gives the same token.
	 */
	public String getToken(long lTime) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] btHash = md.digest((mstrKey + ":" + (lTime / 1000)).getBytes(StandardCharsets.UTF_8));
		StringBuilder buf = new StringBuilder(btHash.length * 2);
		for (byte b : btHash) {
			buf.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return buf.toString();
	}
}
