package meldevel.gateway.core.gw.replication;

import java.io.Serializable;

/**
 * Channel whose session is mirrored to other nodes in the group. The adding and removing flags
 * mark changes that came from another node, so the gateway does not publish them back.
 */
public interface ReplicableChannel extends Serializable{
	
	/**
	 * Kênh có đồng bộ tới các nút khác trong cùng 1 cụm hay không.
	 */
	public boolean isReplicable();
	
    /**
     * Kênh có đang bổ xung từ nút khác ? (false thì đây là kênh được kích hoạt từ nguồn trong nút)
     */
	public boolean isReplicableAdding();
	
	
	/**
	 * Kênh có đang xóa theo nút khác?
	 */
	public boolean isReplicableRemoving();
	
	
	public void setReplicable(boolean replicable);
	
	
	/**
	 * Đặt cờ kênh có đang bổ xung hay không. Cờ này sẽ không cho kênh replicate lại.
	 */
	public void setReplicableAdding(boolean adding);
	
	public void setReplicableRemoving(boolean removing);
	
	public void startReceiptMessage() throws Exception;
	
	public void stopReceiptMessage();
	
	public MessageChannelInformation getInformation();
	
	/**
	 * Applies state received from another node to an existing local channel.
	 */
	public void update(MessageChannelInformation channelInfor);
	
	public long getUpdateLastTime();
	
	public void setUpdateLastTime(long lastTime);
}
