/*
 * Describes one cluster node as the balancer keeps it: its id, a weight the balancer clamps to
 * 1..100, the ids of its live dispatchers, the keys it serves and the last reported system and
 * gateway data. shouldUpdate returns true for any input, so every report is applied.
 */
package meldevel.gateway.subsystem.cluster.handlers;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;

public class NodeInformation implements Serializable {
	public Vector<INConnectionInfo> cacheINInfo = new Vector<>();
	public SystemInformation cacheSI;
	public GatewayInformation cacheGI;
	public Vector<String> vtDispatcherId = new Vector<>();
	public String name;
	public String id;
	public int weight;
	public final List<INConnectionInfo> serverIds = new Vector<INConnectionInfo>();

	@Override
	public String toString() {
		return String.format("node:%s,id:%s,w:%s,sid:%s", name, id, weight, serverIds);
	}

	@SuppressWarnings("rawtypes")
	public boolean shouldUpdate(SystemInformation si, GatewayInformation gi, Vector vtServerId, int weightBased) {
		return true;
	}
}
