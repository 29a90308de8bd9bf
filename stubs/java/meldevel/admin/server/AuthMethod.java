// Stand-in for the maker's library (meldevel.admin.server.AuthMethod): names the AM_USER.AUTH_METHOD
// values whose password is kept in AM_USER (null, empty or PASSWORD); any other value is external.
package meldevel.admin.server;

public final class AuthMethod {
	private AuthMethod() {
	}

	public static boolean isUseInternalPassword(String strAuthMethod) {
		return strAuthMethod == null || strAuthMethod.trim().length() == 0
				|| strAuthMethod.trim().equalsIgnoreCase("PASSWORD");
	}
}
