/*
 * Looks up user records by name or id, and supplies the password expiry duration.
 */
package meldevel.gateway.core.component;

public interface UserManager {
	public UserInformation getUser(String strUserName);
	public UserInformation getUserById(String strUserId);
	public String getPasswordExpireDuration();
}
