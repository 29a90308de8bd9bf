/*
 * Declares the single callback through which a gateway channel receives system, gateway and
 * supported-server information to pass on to its cluster peer.
 */
package meldevel.gateway.subsystem.cluster.listener;

import java.util.Vector;

import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;

public interface ClusterChannel {
    public void updateClientInfo(SystemInformation si,GatewayInformation gi, Vector vtServerSupported) throws Exception;
}
