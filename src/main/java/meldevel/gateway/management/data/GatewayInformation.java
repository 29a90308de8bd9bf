package meldevel.gateway.management.data;

import java.io.Serializable;

/**
 * Snapshot of queue counters and per-dispatcher, per-gateway and per-session figures.
 */
public class GatewayInformation implements Serializable, Cloneable {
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

	/**
	 * A shallow copy: the fields are shared with this object.
	 */
	@Override
	public GatewayInformation clone() {
		try {
			return (GatewayInformation) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
