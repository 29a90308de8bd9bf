/*
 * Answers authentication and authorization questions from user records held in memory by the
 * gateway's user manager, so only a password change touches the database. Password verification
 * and password changes look users up by name; the expiry, access-time, IP, privilege and
 * permission checks look them up by id. Each method fetches the UserInformation and hands the
 * actual check to it. An unknown user raises AppException MELDEVEL-00016 for most calls but gives
 * false for the expiry and access-time checks.
 */
package meldevel.gateway.core.component;

import com.meldevel.util.AppException;
import com.meldevel.util.AuthenticateInterface;
import com.meldevel.util.StringUtil;
import com.meldevel.util.crypto.EncryptionService;

import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GatewayManager;

public class CachedGatewayAuthenticator extends GWComponent implements AuthenticateInterface{
	private final Logger log = LoggerFactory.getLogger(CachedGatewayAuthenticator.class);	
	private GatewayManager manager;

	public CachedGatewayAuthenticator(GatewayManager manager) {
		super(manager);
		this.manager = manager;
	}
	
	public GatewayManager getGatewayManager(){
		return manager;
	}


	public String verifyPassword(String strUserName, String strPassword) throws Exception {
		UserInformation ui = getGatewayManager().getUserManager().getUser(strUserName);
		if (ui == null){
			log.debug("There is no UserInformation for user {}",strUserName);
			throw new AppException("MELDEVEL-00016", "CachedGatewayAuthenticator.verifyPassword");
		}
		log.debug("Check username/password");
		return ui.verifyPassword(strPassword);
	}

	/**
	 * Unknown ids count as not expired; the expiry window comes from the user manager, not from
	 * the user record.
	 */
	public boolean isPasswordExpired(String strUserID) throws Exception {
		UserInformation ui = getGatewayManager().getUserManager().getUserById(strUserID);
		if (ui == null){
			log.debug("There is no UserInformation for user {}",strUserID);
			return false;
		}
		return ui.isPasswordExpired(getGatewayManager().getUserManager().getPasswordExpireDuration());
	}

	/**
	 * Unknown ids are refused access (false).
	 */
	public boolean checkAccessTime(String strUserID) {
		UserInformation ui = getGatewayManager().getUserManager().getUserById(strUserID);
		if (ui == null){
			log.debug("There is no UserInformation for user {}",strUserID);
			return false;
		}
		return ui.checkAccessTime();
	}

	/**
	 * Converts the address to its textual host form and reuses the string overload, so both share
	 * one lookup and one error path.
	 */
	public void checkIP(InetAddress ipaddress, String strUserID)
			throws Exception {
		 checkIP(ipaddress.getHostAddress(), strUserID);
	}
	
	public void checkPrivilege(String strUserID, String strModuleName, String strRightCode)
	throws Exception {
		UserInformation ui = getGatewayManager().getUserManager().getUserById(strUserID);
		if (ui == null){
			log.debug("There is no UserInformation for user {}",strUserID);
			throw new AppException("MELDEVEL-00016", "CachedGatewayAuthenticator.checkIP");
		}
		ui.checkPrivilege(strModuleName, strRightCode);	
	}
	

	public void checkIP(String strHostAddress, String strUserID)
			throws Exception {
		UserInformation ui = getGatewayManager().getUserManager().getUserById(strUserID);
		if (ui == null){
			log.debug("There is no UserInformation for user {}",strUserID);
			throw new AppException("MELDEVEL-00016", "CachedGatewayAuthenticator.checkIP");
		}
		ui.checkIP(strHostAddress);	
	}

	public void changePassword(String strUserName, String strOldPassword,
			String strNewPassword) throws Exception {
		UserInformation ui = getGatewayManager().getUserManager().getUser(strUserName);
		if (ui == null){
			log.debug("There is no UserInformation for user {}",strUserName);
			throw new AppException("MELDEVEL-00016", "CachedGatewayAuthenticator.changePassword");
		}
		// A fresh data layer on the default group is created for each change and freed in the
		// finally block, even when a step fails.
		GWDataLayer dataLayer = new GWDataLayer(getGatewayManager(), getGatewayManager().getDefaultGroup());
		try{
			dataLayer.init();
			// The new password arrives encrypted; it is decrypted so the policy check sees
			// plaintext, then hashed with SHA before storage. The old password is forwarded as
			// received.
			strNewPassword = new EncryptionService().decrypt(strNewPassword);
			dataLayer.getAuthenticator().validatePassword(strNewPassword);
			strNewPassword = StringUtil.encrypt(strNewPassword, "SHA");
			dataLayer.getAuthenticator().changePassword(strUserName, strOldPassword, strNewPassword);
			// The cached record is updated only after the database change returned without
			// throwing, so a failure leaves the cache holding the old hash.
			ui.password = strNewPassword;
			ui.password_modified = new Date();
		}
		finally{
			dataLayer.free();
		}		
	}

	public Vector queryPermissionData(String strUserID) throws Exception {
		UserInformation ui = getGatewayManager().getUserManager().getUserById(strUserID);
		if (ui == null){
			log.debug("There is no UserInformation for user {}",strUserID);
			throw new AppException("MELDEVEL-00016", "CachedGatewayAuthenticator.queryPermissionData");
		}
		// Returns the cached module vector itself, so callers share the same object.
		return ui.module;
	}

	public void validatePassword(String strRealPassword) throws Exception {
		//do nothing
	}
}
