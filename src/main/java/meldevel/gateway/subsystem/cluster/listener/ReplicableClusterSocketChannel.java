package meldevel.gateway.subsystem.cluster.listener;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.GatewaySocket;
import meldevel.gateway.core.gw.replication.MessageChannelInformation;
import meldevel.gateway.core.gw.replication.ReplicableChannel;
import meldevel.gateway.core.gw.replication.ReplicableGateway;

/**
 * A cluster node session that a ReplicableGateway mirrors to its group: the gateway publishes it
 * when the connection is accepted and removes it on close; this channel publishes it again once
 * the node has logged in, and with its renewed expiry.
 */
public class ReplicableClusterSocketChannel extends ClusterSocketChannel implements ReplicableChannel {
	private boolean mbReplicable = true;
	private boolean mbReplicableAdding = false;
	private boolean mbReplicableRemoving = false;
	private long mlUpdateLastTime;

	/** A session mirrored from another node: it has no socket of its own. */
	public ReplicableClusterSocketChannel(Gateway gateway) throws Exception {
		super(gateway);
	}

	public ReplicableClusterSocketChannel(Gateway gateway, GatewaySocket sck) throws Exception {
		super(gateway, sck);
	}

	@Override
	public void login(String strUserName, String strToken) throws Exception {
		super.login(strUserName, strToken);
		if (getGateway() instanceof ReplicableGateway)
			((ReplicableGateway) getGateway()).updateChannel(this);
	}

	/** Publishes the renewed expiry once ReplicationUpdateDelay has passed since the last time. */
	@Override
	public void updateExpireTime() {
		super.updateExpireTime();
		if (!mbReplicableAdding && getGateway() instanceof ReplicableGateway
				&& System.currentTimeMillis() - mlUpdateLastTime >= ((ReplicableGateway) getGateway()).getReplicationUpdateDelay()) {
			mlUpdateLastTime = System.currentTimeMillis();
			((ReplicableGateway) getGateway()).updateChannel(this);
		}
	}

	public MessageChannelInformation getInformation() {
		MessageChannelInformation info = new MessageChannelInformation();
		info.mlExpire = mlExpire;
		info.mlUpdateLastTime = mlUpdateLastTime;
		info.mstrSessionID = getSessionContext().mstrSessionID;
		info.mstrUserID = getSessionContext().mstrUserID;
		info.mstrUserName = getSessionContext().mstrUserName;
		info.mdtLogin = getSessionContext().mdtLogin;
		info.mdtCreated = getSessionContext().mdtCreated;
		info.mbPasswordExpired = mbPasswordExpired;
		info.mstrGatewayID = getSessionContext().mstrGatewayId;
		info.mprtAttribute.putAll(getAttributes());
		return info;
	}

	public void update(MessageChannelInformation info) {
		mlExpire = info.mlExpire;
		mlUpdateLastTime = info.mlUpdateLastTime;
		getSessionContext().mstrUserID = info.mstrUserID;
		getSessionContext().mstrUserName = info.mstrUserName;
		getSessionContext().mdtLogin = info.mdtLogin;
		mbPasswordExpired = info.mbPasswordExpired;
	}

	@Override
	public void startReceiptMessage() throws Exception {
		super.startReceiptMessage();
	}

	@Override
	public void stopReceiptMessage() {
		super.stopReceiptMessage();
	}

	public boolean isReplicable() {
		return mbReplicable;
	}

	public void setReplicable(boolean replicable) {
		mbReplicable = replicable;
	}

	public boolean isReplicableAdding() {
		return mbReplicableAdding;
	}

	public void setReplicableAdding(boolean adding) {
		mbReplicableAdding = adding;
	}

	public boolean isReplicableRemoving() {
		return mbReplicableRemoving;
	}

	public void setReplicableRemoving(boolean removing) {
		mbReplicableRemoving = removing;
	}

	public long getUpdateLastTime() {
		return mlUpdateLastTime;
	}

	public void setUpdateLastTime(long lastTime) {
		mlUpdateLastTime = lastTime;
	}
}
