/*
 * Serializable per-gateway counters, one entry of GatewayInformation.gatewayInfo;
 * GatewayInfoHolder pairs each with queues of recent outcomes and completion times.
 */
package meldevel.gateway.management.data;

import java.io.Serializable;

public class GatewayInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String GatewayId;
	public String GatewayName;
	public int ClientCount;
	public long TotalCommandRequested;
	public long TotalCommandFailed;
	public long TotalCommandSucceed;
	public long TotalSessionLogin;
	public long TotalSessionLogout;
	// Failure ratio (0..1) and average gap in ms between completions
	public float ProcessError;
	public float ProcessSpeed;
}
