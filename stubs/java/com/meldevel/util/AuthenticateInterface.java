// Stand-in for the maker's library (com.meldevel.util.AuthenticateInterface): the admin-login
// authenticator that ThreadProcessor calls (implemented by CachedGatewayAuthenticator and DBTableAuthenticator).
package com.meldevel.util;

import java.net.InetAddress;
import java.util.Vector;

public interface AuthenticateInterface {
	// returns the USER_ID; AppException MELDEVEL-00016/00006/00026/00027
	String verifyPassword(String strUserName, String strPassword) throws Exception;

	boolean isPasswordExpired(String strUserID) throws Exception;

	boolean checkAccessTime(String strUserID);

	void checkIP(InetAddress ipaddress, String strUserID) throws Exception;

	void checkIP(String strHostAddress, String strUserID) throws Exception;

	// AppException MELDEVEL-00014/00015 when the right is missing
	void checkPrivilege(String strUserID, String strModuleName, String strRightCode) throws Exception;

	void changePassword(String strUserName, String strOldPassword, String strNewPassword) throws Exception;

	// rows [module, rightCode]
	Vector queryPermissionData(String strUserID) throws Exception;

	void validatePassword(String strRealPassword) throws Exception;
}
