package meldevel.gateway.commons;

import java.sql.Connection;

/**
 * The management processor's access logger: holds the logging connection and the client IP.
 */
public class GatewayLogUtil {
	private Connection mcnLog;
	private String mstrIPAddress;

	public void setConnection(Connection cn) {
		mcnLog = cn;
	}

	public void setIPAddress(String strIPAddress) {
		mstrIPAddress = strIPAddress;
	}
}
