package meldevel.gateway.management.data;

import java.io.Serializable;

/**
 * Snapshot of queue counters and per-dispatcher, per-gateway and per-session figures.
 */
public class GatewayInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	public long QueueAttached;
	public long QueueDetached;
	// Average gap in ms between recent attaches / detaches
	public float QueueAttachSpeed;
	public float QueueDetachSpeed;
	public int QueueINSize;
	public int QueueOUTSize;
	public DispatcherInfo[] dispatcherInfo;
	public GatewayInfo[] gatewayInfo;
	public SessionInfo[] sessionInfo;
}
