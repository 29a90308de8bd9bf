/*
 * Factory a receptionist provides to build local replicas from group information.
 */
package meldevel.gateway.core.gw.replication;

public interface ReplicableReceptionist {
	public ReplicableChannel createReplicatedChannel(MessageChannelInformation channelInfor)throws Exception;
}
