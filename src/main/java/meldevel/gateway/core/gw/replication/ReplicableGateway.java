/*
 * Extends the gateway so its sessions are shared across a JGroups cluster through a
 * ReplicatedHashMap from session ID to MessageChannelInformation. Local adds, removes and updates
 * of replicable channels write to that map, and map notifications from the group come back through
 * replicateChannel, which creates, refreshes or closes local replica channels with a
 * ReplicableReceptionist. The adding and removing flags on a replica keep those local changes from
 * being written back to the map. The group is joined once the listener has started and left when
 * processSession ends.
 */
package meldevel.gateway.core.gw.replication;

import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jgroups.JChannel;
import org.jgroups.View;
import org.jgroups.blocks.ReplicatedHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;

public class ReplicableGateway extends Gateway implements ReplicatedHashMap.Notification<String, MessageChannelInformation>{

	private static final Logger logger = LoggerFactory
			.getLogger(ReplicableGateway.class);

	/**
	 * Null before joinGroup and after leaveGroup; the fire methods then do nothing.
	 */
	private ReplicatedHashMap<String, MessageChannelInformation> mReplicatedMap = null;
	private boolean mbReplicable = true;
	private String mstrGroup = "undefined";
	private long mlReplicationTimeout = 1000;
	/**
	 * Milliseconds; the default is 180000, three minutes.
	 */
	private long mlReplicationUpdateDelay = 3 * 60 * 1000;
	private boolean mbBlocking = false;
	private String mstrReplicationConfigFile = "configuration/tcp.xml";
	
	public ReplicableGateway() {
		setProperty("Type", "Gateway");
	}

	public Vector getParameterDefinition() {
		Vector<ThreadParameter> vtReturn = new Vector();
		vtReturn.add(createParameter(
				"Replicable", 
				"", 
				4, 
				new String[]{"Y","N"}));

		vtReturn.add(createParameter(
				"ReplicationGroup", 
				"", 
				2, 
				"999"));
		
		vtReturn.add(createParameter(
				"ReplicationTimeout",
				"",
				1,
				"99990"));

		vtReturn.add(createParameter(
				"ReplicationBlocking", 
				"", 
				4,				
				new String[]{"Y","N"}));		

		vtReturn.add(createParameter(
				"ReplicationUpdateDelay",
				"",
				1,
				"99990"));
		
		vtReturn.add(createParameter(
				"ReplicationConfigFile", 
				"", 
				2, 
				"999"));
		
		vtReturn.addAll(super.getParameterDefinition());
		return vtReturn;
	}

	public boolean isReplicable() {
		return mbReplicable;
	}

	public String getReplicationGroup() {
		return mstrGroup;
	}

	public long getReplicationUpdateDelay() {
		return mlReplicationUpdateDelay;
	}

	@Override
	public void fillParameter() throws AppException {
		super.fillParameter();
		mbReplicable = loadBoolean("Replicable");
		mstrGroup = loadString("ReplicationGroup");
		// Timeout and update delay are configured in seconds and stored in milliseconds; a
		// ReplicationTimeout of 5 gives 5000.
		mlReplicationTimeout = loadUnsignedInteger("ReplicationTimeout") * 1000;
		mbBlocking = loadBoolean("ReplicationBlocking");
		mlReplicationUpdateDelay = loadUnsignedInteger("ReplicationUpdateDelay") * 1000;
		mstrReplicationConfigFile = loadString("ReplicationConfigFile");
	}
	
	public void addChannel(MessageChannel channel){
		// The channel joins the local list before publishing, so when publishing fails it is
		// already listed and the RuntimeException goes to the caller; replicas carry the adding
		// flag and are not published again.
		super.addChannel(channel);
		try{
			if(isReplicable() && (channel instanceof ReplicableChannel) && (! ((ReplicableChannel)channel).isReplicableAdding()))
				fireChannelAdded(((ReplicableChannel)channel).getInformation());
		}
		catch(Exception ex){
			logMonitor("Error occurred " + GWUtil.decodeException(ex));
			throw new RuntimeException("REPLICATE SESSION ERROR");
		}
	}

	public void removeChannel(MessageChannel channel){
		// Unlike add and update, a publishing failure here is only logged. Nothing is published
		// for a channel whose stop flag is set or that is being removed at another node's request.
		super.removeChannel(channel);
		try{
			if(isReplicable() && (channel instanceof ReplicableChannel) && (! ((ReplicableChannel)channel).isReplicableRemoving())
					&& ! channel.isStopFlag())
				fireChannelRemoved(((ReplicableChannel)channel).getInformation());
		}
		catch(Exception ex){
			logMonitor("Error occurred " + GWUtil.decodeException(ex));
		}
	}
	
	public void updateChannel(MessageChannel channel){
		// Only publishes: the local channel list is not touched, and channels that are not
		// ReplicableChannel are ignored.
		try{
			if(isReplicable() && (channel instanceof ReplicableChannel))
				fireChannelUpdated(((ReplicableChannel)channel).getInformation());
		}
		catch(Exception ex){
			logMonitor("Error occurred " + GWUtil.decodeException(ex));
			throw new RuntimeException("REPLICATE SESSION ERROR");
		}
	}
	
	
	public void fireChannelAdded(MessageChannelInformation channelInfor) throws Exception{
		// a session accepted before joinGroup is published there
		if (!isReplicable() || mReplicatedMap == null)
			return;
		
		logMonitor(String.format("Adding information of session [%s]  to group",channelInfor.mstrSessionID));
		try{
			mReplicatedMap.put(channelInfor.mstrSessionID, channelInfor);
			logMonitor(String.format("Adding information of session [%s] successful",channelInfor.mstrSessionID));
		}
		catch(Exception ex){
			logMonitor(String.format("Adding information of session [%s] failure",channelInfor.mstrSessionID));
			throw ex;
		}
	}

	public void fireChannelRemoved(MessageChannelInformation channelInfor) throws Exception{
		if (!isReplicable() || mReplicatedMap == null)
			return;
		
		logMonitor(String.format("Removing information of session [%s]  to group",channelInfor.mstrSessionID));
		try{
			mReplicatedMap.remove(channelInfor.mstrSessionID);
			logMonitor(String.format("Removing information of session [%s] successful",channelInfor.mstrSessionID));
		}
		catch(Exception ex){
			logMonitor(String.format("Removing information of session [%s] failure",channelInfor.mstrSessionID));
			throw ex;
		}
	}
	
	public void fireChannelUpdated(MessageChannelInformation channelInfor) throws Exception{
		if (!isReplicable() || mReplicatedMap == null)
			return;
		
		logMonitor(String.format("Updating information of session [%s]  to group",channelInfor.mstrSessionID));
		try{
			// replace writes only when the session ID is already a key, so an update for an
			// unpublished session adds nothing.
			mReplicatedMap.replace(channelInfor.mstrSessionID, channelInfor);
			logMonitor(String.format("Updating information of session [%s] successful",channelInfor.mstrSessionID));
		}
		catch(Exception ex){
			logMonitor(String.format("Updating information of session [%s] failure",channelInfor.mstrSessionID));
			throw ex;
		}
	}
	
	public void joinGroup() throws Exception {
		if(isReplicable()){
			// Does nothing when replication is off; the JChannel is built from the configured
			// protocol file and connected to the group named by ReplicationGroup.
			JChannel channel = new JChannel(mstrReplicationConfigFile);
			try {
				channel.connect(mstrGroup);
			} catch (Exception ex) {
				// no map holds the channel yet for leaveGroup to stop
				channel.close();
				throw ex;
			}

			mReplicatedMap = new ReplicatedHashMap<String, MessageChannelInformation>(
					channel);
			// The notifier is added before start, so state received during start is delivered to
			// this object.
			mReplicatedMap.addNotifier(this);
			if (mbBlocking)
				mReplicatedMap.setBlockingUpdates(true);
			mReplicatedMap.setTimeout(mlReplicationTimeout);
			// start waits up to 20000 ms for the group's current state.
			mReplicatedMap.start(20000);
			// Local sessions opened before the join are then published, except replicas received
			// from other nodes.
			for (MessageChannel ch : getChannelList().values())
				if (ch instanceof ReplicableChannel && !((ReplicableChannel) ch).isReplicableAdding())
					fireChannelAdded(((ReplicableChannel) ch).getInformation());
			View view = mReplicatedMap.getChannel().getView();

			logMonitor("join group successful with views: " + view.getMembers());
		}
		
	}

	public void leaveGroup() throws Exception {
		if (mReplicatedMap != null) {
			mReplicatedMap.stop();
			mReplicatedMap = null; // a restart publishes again only once joined
			logMonitor("leave group");
		}
	}
	
	public int getMembersInGroup(){
		// With replication off this reports 1, counting only this node; otherwise it is the size
		// of the current group view.
		if(isReplicable()){
			View view = mReplicatedMap.getChannel().getView();	
			return view.getMembers().size();
		}
		else
			return 1;
	}
	
	
	/** Dong bo 1 kenh len cum may chu.
	 * 
	 * @param ra Hanh dong dong bo
	 * @return Kenh da duoc dong bo
	 */
	public MessageChannel replicateChannel(ReplicateAction ra,MessageChannelInformation channelInfor) throws Exception{
		// Returns null when replication is off; a missing receptionist gets one 100 ms wait before
		// an exception is thrown.
		if(!isReplicable())
			return null;
		
		if(receptionist == null){
			try { Thread.sleep(100); } catch (InterruptedException ex) {}
			if(receptionist == null)
				throw new Exception("No receptionist inited");
		}
		
		if(!(receptionist instanceof ReplicableReceptionist))
			throw new Exception("Receptionist no support channel replication");
		
		MessageChannel msgChannel = null;
		
		ReplicableReceptionist rr = (ReplicableReceptionist)receptionist;		
		
		switch(ra){
		case ADD:
			// An existing copy with the same session ID is updated in place rather than
			// duplicated; a session of this gateway's own, which the group hands back, stays as it is.
			msgChannel = getChannel(channelInfor.mstrSessionID);
			if(msgChannel==null){
				ReplicableChannel channel = null;
				channel = rr.createReplicatedChannel(channelInfor);
				// The adding flag is set before addChannel so addChannel does not publish this
				// replica back to the map.
				channel.setReplicableAdding(true);
				addChannel((MessageChannel)channel);
				((MessageChannel)channel).setOpenState(true);
				channel.startReceiptMessage();
				logMonitor("ADDED:" + channel);
				
				msgChannel = (MessageChannel)channel;
			}
			else{
				ReplicableChannel rmsgChannel = (ReplicableChannel)msgChannel;
				if (rmsgChannel.isReplicableAdding()) {
					logMonitor("UPDATED:" + rmsgChannel);
					rmsgChannel.update(channelInfor);
				}
				return (MessageChannel)rmsgChannel;
			}
			break;
		case REMOVE:
			// Information built by entryRemoved carries only the session ID, so close gets reason
			// 0 and a null description.
			MessageChannel channel = getChannel(channelInfor.mstrSessionID);
			if(channel==null || (!(channel instanceof ReplicableChannel)))
				msgChannel = null;
			else {
				ReplicableChannel rc = (ReplicableChannel)channel;				
				// Set before close so removeChannel, if reached during close, skips publishing the
				// removal again.
				rc.setReplicableRemoving(true);
				((MessageChannel)rc).close(channelInfor.miCloseReason, channelInfor.mstrCloseDescription);
				
				logMonitor("REMOVE:" + channel);
				msgChannel = channel;
			}
			break;
			
		// UPDATE changes nothing and returns null.
		case UPDATE:
			msgChannel = null;
			break;
		default:
			throw new Exception("Invalid replication action");	
		}			
		
		return msgChannel;
	}

	protected void listenerStarted() {
		super.listenerStarted();
		try{
			// joinGroup runs after the base listener has started; its checked exception is
			// rethrown unchecked.
			joinGroup();
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	protected void listenerStopping() {
		super.listenerStopping();
	}


	protected void processSession() throws Exception {
		try {
			super.processSession();
		} finally {
			// leaveGroup runs in finally, so the group is left whether the session loop returns or
			// throws.
			leaveGroup();
		}
	}

	@Override
	public void entrySet(String strKey, MessageChannelInformation channelInfor) {
		try {
			// Called by the replicated map when an entry is put; errors are only logged.
			replicateChannel(ReplicateAction.ADD, channelInfor);
		} catch (Exception ex) {
			logMonitor("Error occured: " + ex.getMessage());
		}
	}

	@Override
	public void viewChange(View view, List mbrs_joined, List mbrs_left) {
		logMonitor("** view: " + view);
	}

	@Override
	public void entryRemoved(String strKey) {
		try {
			// Holds only the key, which is all REMOVE uses to find and close the local copy.
			MessageChannelInformation channelInfor = new MessageChannelInformation();
			channelInfor.mstrSessionID = strKey;			
			replicateChannel(ReplicateAction.REMOVE,channelInfor);
		} catch (Exception ex) {
			logMonitor("Error occured: " + ex.getMessage());
		}
	}

	@Override
	public void contentsSet(Map<String, MessageChannelInformation> new_entries) {
		// Each entry is replicated on its own, so one failing entry does not stop the rest.
		for (Map.Entry<String, MessageChannelInformation> entry : new_entries
				.entrySet()) {
			try {
				replicateChannel(ReplicateAction.ADD, entry.getValue());
			} catch (Exception ex) {
				logMonitor("Error occured: " + ex.getMessage());
			}
		}
		logMonitor("new sessions: " + new_entries);
	}

	@Override
	public void contentsCleared() {
		// Only logs; local channels are left open.
		logMonitor("sessions cleared");
	}
}
