// Stand-in for the maker's library (meldevel.admin.server.auth.LDAPVerifier). There is no directory
// server in this build, so this plain stand-in always refuses: users with an external AUTH_METHOD
// cannot log in.
package meldevel.admin.server.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPVerifier {
	private static final Logger log = LoggerFactory.getLogger(LDAPVerifier.class);

	public boolean authenticate(String strUserName, String strPassword, String strDomain, String strHost) {
		log.warn("No LDAP server is available: login of {} refused", strUserName);
		return false;
	}
}
