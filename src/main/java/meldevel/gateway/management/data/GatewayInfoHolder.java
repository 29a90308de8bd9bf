package meldevel.gateway.management.data;

/**
 * A gateway's counters with its recent outcomes (1 = failed, 0 = succeeded) and completion times.
 */
public class GatewayInfoHolder {
	public GatewayInfo gwInfo = new GatewayInfo();
	public LongQueue dataError = new LongQueue(1000);
	public LongQueue dataProcess = new LongQueue(1000);
}
