/*
 * Serializable per-session record, one entry of GatewayInformation.sessionInfo: who logged in,
 * through which gateway, from where and when.
 */
package meldevel.gateway.management.data;

import java.io.Serializable;
import java.util.Date;

public class SessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String SessionId;
	public String Username;
	public String Gateway;
	public String IPAddress;
	public Date LoginTime;
}
