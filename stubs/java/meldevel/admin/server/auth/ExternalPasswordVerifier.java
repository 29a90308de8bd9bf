// Stand-in for the maker's library (meldevel.admin.server.auth.ExternalPasswordVerifier). There is no
// external verifier (LDAP or other) in this build, so this plain stand-in always refuses.
package meldevel.admin.server.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExternalPasswordVerifier {
	private static final Logger log = LoggerFactory.getLogger(ExternalPasswordVerifier.class);

	private ExternalPasswordVerifier() {
	}

	public static boolean verifyPassword(String strAuthMethod, String strUserName, String strPassword) {
		log.warn("No external verifier for method {}: login of {} refused", strAuthMethod, strUserName);
		return false;
	}
}
