/*
 * Routes each message to a cluster node by writing the chosen node id into the context attribute
 * "IRI". Nodes register through updateBalanceInfo, which files each node under every
 * INConnectionInfo key it serves. invoke either honours a pinned node (attribute "IPRI", or one
 * found from "$DSP_ID") or asks balancingGetNodeId to pick from that key's list by round robin,
 * weight or random choice. Writers are serialised by lockUpdate and keep two copies of both maps:
 * they change the standby copy, point the volatile fields at it, then repeat the change on the old
 * copy so both match for the next swap.
 */
package meldevel.gateway.subsystem.cluster.handlers;

import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.handlers.MutableHandler;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.management.data.DispatcherInfo;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;

public class ClusterBalancer implements MutableHandler {
	/**
	 * Holds the nodes serving one INConnectionInfo key, plus the cursor used to pick among them.
	 * balancingGetNodeId calls every picker under the lock of nodes_, so the cursor and counters
	 * move for one caller at a time.
	 */
	class BalanceNode {
		/**
		 * Picks a uniform index in 0..size-1 and leaves it in the cursor, so a later switch to
		 * another strategy continues from there; the list must not be empty.
		 */
		public String randomGetNodeId() throws Exception {
			miCurrentIndex.set(rand.nextInt(nodes_.size()));
			return nodes_.get(miCurrentIndex.get()).id;
		}

		/**
		 * The first call only moves the cursor from -1 to 0; later calls advance and wrap, so with
		 * three nodes the picks run 0, 1, 2, 0, 1.
		 */
		public String roundRobinGetNodeId() throws Exception {
			if (!miCurrentIndex.compareAndSet(-1, 0)) {
				miCurrentIndex.incrementAndGet();
				if (miCurrentIndex.get() >= nodes_.size())
					miCurrentIndex.set(0);
			}
			return nodes_.get(miCurrentIndex.get()).id;
		}

		/**
		 * Keeps the cursor on a node for weight / weightBased picks in a row before moving on,
		 * where weightBased is the lowest weight in the list. With weights 50 and 25 the ratios
		 * are 2 and 1, and calls return node 0, 0, 1, 0, 0, 1, so node 0 gets two picks in every
		 * three. The very first call only sets the cursor to 0 and touches no counter.
		 */
		public String weightBaseGetNodeId() throws Exception {
			if (!miCurrentIndex.compareAndSet(-1, 0)) {
				// Counters are reset to 1 for every node whenever the node count differs from the
				// counter count, such as after a node joins or leaves, which restarts every node's
				// share.
				if (weightCache.size() != nodes_.size()) {
					synchronized (weightCache) {
						weightCache.clear();
						for (int i = 0; i < nodes_.size(); i++)
							weightCache.add(new Integer(1));
					}
				}
				// A cursor past the end, left by a list that shrank, restarts at 0 without
				// counting that pick.
				if (miCurrentIndex.get() >= nodes_.size())
					miCurrentIndex.set(0);
				else {
					int iOldIndex = miCurrentIndex.get();
					Integer iServed = weightCache.get(iOldIndex);
					NodeInformation node = nodes_.get(iOldIndex);
					// Stay on the node until it has served its share relative to the lightest node
					if (iServed >= node.weight / weightBased) {
						iServed = 1;
						miCurrentIndex.getAndIncrement();
					} else
						iServed++;
					weightCache.set(iOldIndex, iServed);
				}
			}

			// Moving past the last node wraps to 0 before the lookup.
			if (miCurrentIndex.get() >= nodes_.size()) {
				miCurrentIndex.set(0);
			}

			return nodes_.get(miCurrentIndex.get()).id;
		}

		/**
		 * Sets weightBased to the smallest weight in the list, starting from 100, which is the top
		 * of the range updateBalanceInfo allows; an empty list leaves 100. Callers hold the list's
		 * lock.
		 */
		private void rebuildWeightBased() {
			weightBased = 100;
			for (int i = 0; i < nodes_.size(); i++)
				if (weightBased > nodes_.get(i).weight)
					weightBased = nodes_.get(i).weight;
		}

		/**
		 * Seeded from the clock at creation, so a key's random sequence differs between runs.
		 */
		final Random rand = new Random(System.currentTimeMillis());
		/**
		 * The NodeInformation objects of the map copy this list belongs to; one node object can
		 * sit in several keys' lists. The list also serves as the lock for the cursor, the
		 * counters and changes to the list.
		 */
		List<NodeInformation> nodes_ = new Vector<>();
		/**
		 * One served-count per list position, rebuilt lazily by weightBaseGetNodeId.
		 */
		final List<Integer> weightCache = new ArrayList<>();
		/**
		 * -1 means no pick yet; each picker treats it as a start at node 0.
		 */
		AtomicInteger miCurrentIndex = new AtomicInteger(-1);
		int weightBased = 100;
	}

	private static Logger log = LoggerFactory.getLogger(ClusterBalancer.class);
	/**
	 * Key to candidate nodes, copy A; treeNodesB holds the same data for the swap.
	 */
	private final Map<INConnectionInfo, BalanceNode> treeNodesA = new ConcurrentHashMap<>();
	/**
	 * Node id to node details, copy A; mapNodesB is its twin.
	 */
	private final Map<String, NodeInformation> mapNodesA = new ConcurrentHashMap<>();
	private final Map<INConnectionInfo, BalanceNode> treeNodesB = new ConcurrentHashMap<>();
	private final Map<String, NodeInformation> mapNodesB = new ConcurrentHashMap<>();
	/**
	 * These point at whichever copy readers currently use. invoke reads them without taking
	 * lockUpdate, so a reader may still be in the copy a writer brings up to date: the maps are
	 * concurrent and each key's node list is read under its own lock.
	 */
	protected volatile Map<INConnectionInfo, BalanceNode> treeNodes = treeNodesA;
	protected volatile Map<String, NodeInformation> mapNodes = mapNodesA;

	/**
	 * Serialises updateBalanceInfo and removeBalanceInfo, so only one writer swaps the copies at a
	 * time.
	 */
	private Lock lockUpdate = new ReentrantLock();

	private GatewayManager gatewayManager;
	private final static int ROUND_ROBIN = 1;
	private final static int WEIGHT_BASED = 2;
	private final static int RANDOM = 3;
	/**
	 * Stays 0 until init runs; 0 and any value other than 1 to 3 choose round robin.
	 */
	private int balanceType = 0;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void invoke(MessageContext msgContext) throws Exception {
		log.debug("Start invoke ClusterBalancer with Context {}", msgContext);
		if (msgContext == null) {
			return;
		}

		// With no keys at all, the call returns without routing when the inbound queue still holds
		// queue keys; otherwise it fails.
		if (treeNodes.size() == 0) {
			if (getGatewayManager().getQueueIN().getQueueKey() != null && getGatewayManager().getQueueIN().getQueueKey().size() > 0)
				return;
			log.debug("No dispatcher node available");
			throw new Exception("No dispatcher node available");
		}

		// A $DSP_ID pins the message to the first node that lists that dispatcher. The map order
		// decides which node is first.
		String strDspId = StringUtil.nvl(msgContext.getAttribute("$DSP_ID"), "");
		if (!"".equals(strDspId)) {
			log.info("MessageContext is prefixed to dispatcher id {}", strDspId);
			Collection<NodeInformation> colNodes = mapNodes.values();
			NodeInformation[] arrNodes = colNodes.toArray(new NodeInformation[0]);
			boolean bFound = false;
			for (int i = 0; i < arrNodes.length; i++) {
				if (arrNodes[i].vtDispatcherId.contains(strDspId)) {
					msgContext.setAttribute("IPRI", arrNodes[i].id);
					bFound = true;
					break;
				}
			}
			if (!bFound)
				throw new Exception("No dispatcher available or dispatcher no support your message");
		}

		// A node id already in "IPRI", set by the caller or by the $DSP_ID step, skips balancing
		// and is copied to "IRI" as is.
		String strNodeId = StringUtil.nvl(msgContext.getAttribute("IPRI"), "");
		if ("".equals(strNodeId)) {
			String strServerId = StringUtil.nvl(msgContext.getAttribute("ISI"), "");
			String strDspTypeId = StringUtil.nvl(msgContext.getAttribute("$server_type"), "");
			if (strServerId.equals("")) {
				throw new Exception("No server id is include in message");
			}
			// The key is built from "ISI" and "$server_type" (empty when absent). It must equal,
			// by INConnectionInfo's own equality, a key registered by updateBalanceInfo for a list
			// to be found.
			INConnectionInfo inci = new INConnectionInfo();
			inci.dsp_type = strDspTypeId;
			inci.server_id = strServerId;

			strNodeId = balancingGetNodeId(inci);
			if (strNodeId == null || strNodeId.length() == 0) {
				throw new Exception("No dispatcher available or dispatcher no support your message");
			}
			log.debug("Node id : {}", strNodeId);
			msgContext.setAttribute("IRI", strNodeId);
		} else {
			log.debug("Prefix node id : {}", strNodeId);
			msgContext.setAttribute("IRI", strNodeId);
		}
		log.debug("End invoke ClusterBalancer");
	}

	/**
	 * Returns the node id for a key. It throws when there is no list or the list is empty, which
	 * happens once every node has left the key, because lists are never taken out of the map. A
	 * single node is returned directly without moving the cursor.
	 */
	public String balancingGetNodeId(INConnectionInfo inci) throws Exception {
		String strNodeId = "";
		BalanceNode nodes = treeNodes.get(inci);
		if (nodes == null || nodes.nodes_ == null || nodes.nodes_.size() == 0) {
			throw new Exception("No dispatcher to serve your message");
		} else if (nodes.nodes_.size() == 1) {
			NodeInformation nodeItem = nodes.nodes_.get(0);
			return nodeItem.id;
		}

		// The cursor and counters of a key move under its node list's lock, which writers also take.
		synchronized (nodes.nodes_) {
			if (balanceType == ROUND_ROBIN) {
				strNodeId = nodes.roundRobinGetNodeId();
			} else if (balanceType == RANDOM) {
				strNodeId = nodes.randomGetNodeId();
			} else if (balanceType == WEIGHT_BASED) {
				strNodeId = nodes.weightBaseGetNodeId();
			} else {
				strNodeId = nodes.roundRobinGetNodeId();
			}
		}

		return strNodeId;
	}

	@Override
	public void setGatewayManager(GatewayManager gatewayManager) {
		this.gatewayManager = gatewayManager;
	}

	@Override
	public GatewayManager getGatewayManager() {
		return gatewayManager;
	}

	@Override
	public void init(DictionaryNode config) throws Exception {
		// Reads "BalanceType" as 1 for round robin, 2 for weight based and 3 for random, passing 1
		// to GWUtil.parseInt as the default.
		this.balanceType = GWUtil.parseInt(config.getString("BalanceType"), 1);
	}

	@SuppressWarnings("rawtypes")
	public void updateBalanceInfo(String strNodeId, SystemInformation si, GatewayInformation gi, Vector<INConnectionInfo> vtINInfo, int weightBased) {
		Map<INConnectionInfo, BalanceNode> currentTreeNodes;
		Map<String, NodeInformation> currentMapNodes;
		Map<INConnectionInfo, BalanceNode> backupTreeNodes;
		Map<String, NodeInformation> backupMapNodes;
		lockUpdate.lock();
		try {
			// Update the standby copy, switch readers to it, then bring the old copy up to date
			if (treeNodes == treeNodesA) {
				currentTreeNodes = treeNodesA;
				currentMapNodes = mapNodesA;
				backupTreeNodes = treeNodesB;
				backupMapNodes = mapNodesB;
			} else {
				currentTreeNodes = treeNodesB;
				currentMapNodes = mapNodesB;
				backupTreeNodes = treeNodesA;
				backupMapNodes = mapNodesA;
			}
			synchronized (backupTreeNodes) {
				NodeInformation node = backupMapNodes.get(strNodeId);
				if (node == null) {
					node = new NodeInformation();
					node.id = strNodeId;
					node.name = strNodeId;
					backupMapNodes.put(strNodeId, node);
				}

				// shouldUpdate, as shown, always returns true, so each call rewrites the node.
				if (node.shouldUpdate(si, gi, vtINInfo, weightBased)) {
					node.cacheGI = gi;
					node.cacheSI = si;
					node.vtDispatcherId.clear();
					// Only dispatchers with State 1 and at least one connection are listed, once
					// each; these ids are what a "$DSP_ID" pin matches.
					for (DispatcherInfo dspInfo : gi.dispatcherInfo) {
						if (dspInfo.State == 1 && dspInfo.ConnectionCount > 0)
							if (!node.vtDispatcherId.contains(dspInfo.DispatcherId))
								node.vtDispatcherId.add(dspInfo.DispatcherId);
					}

					node.cacheINInfo = vtINInfo;
					// The weight is clamped to 1..100, so 0 becomes 1 and 250 becomes 100. This
					// keeps weightBased at least 1 for the division in weightBaseGetNodeId.
					if (weightBased < 1)
						node.weight = 1;
					else if (weightBased > 100) {
						node.weight = 100;
					} else
						node.weight = weightBased;
					// Keys the node served before but not now lose the node from their list and
					// get their lowest weight recomputed; the list itself stays, possibly empty.
					Vector<INConnectionInfo> vtOldINInfo = new Vector();
					vtOldINInfo.addAll(node.serverIds);
					for (int i = vtOldINInfo.size() - 1; i >= 0; i--) {
						INConnectionInfo obj = vtOldINInfo.get(i);
						if (!vtINInfo.contains(obj)) {
							BalanceNode nodeByServer = backupTreeNodes.get(vtOldINInfo.get(i));
							synchronized (nodeByServer.nodes_) {
								if (nodeByServer.nodes_.size() == 0)
									continue;

								for (int j = nodeByServer.nodes_.size() - 1; j >= 0; j--) {
									if (nodeByServer.nodes_.get(j).id.equals(strNodeId))
										nodeByServer.nodes_.remove(j);
								}
								nodeByServer.rebuildWeightBased();
							}
						}
					}
					// Keys new to the node gain it at the end of their list, and the list is
					// created on first use; existing entries, the cursor and the order are kept.
					Vector<INConnectionInfo> vtNewServerId = new Vector();
					vtNewServerId.addAll(vtINInfo);
					for (int i = vtNewServerId.size() - 1; i >= 0; i--) {
						INConnectionInfo obj = vtNewServerId.get(i);
						if (!node.serverIds.contains(obj)) {
							BalanceNode nodeByServer = backupTreeNodes.get(vtNewServerId.get(i));
							if (nodeByServer == null) {
								nodeByServer = new BalanceNode();
								backupTreeNodes.put(vtNewServerId.get(i), nodeByServer);
							}
							synchronized (nodeByServer.nodes_) {
								nodeByServer.nodes_.add(node);
								nodeByServer.rebuildWeightBased();
							}
						}
					}
					// serverIds is replaced only after both walks, because they compare against
					// the old set.
					node.serverIds.clear();
					node.serverIds.addAll(vtINInfo);
				}
			}

			// Readers switch to the copy just brought up to date; the old copy is then changed to
			// match, so the next call can use it as standby.
			this.treeNodes = backupTreeNodes;
			this.mapNodes = backupMapNodes;
			synchronized (currentTreeNodes) {
				NodeInformation node = currentMapNodes.get(strNodeId);
				if (node == null) {
					node = new NodeInformation();
					node.id = strNodeId;
					node.name = strNodeId;
					currentMapNodes.put(strNodeId, node);
				}

				if (node.shouldUpdate(si, gi, vtINInfo, weightBased)) {
					node.cacheGI = gi;
					node.cacheSI = si;
					node.vtDispatcherId.clear();
					for (DispatcherInfo dspInfo : gi.dispatcherInfo) {
						if (dspInfo.State == 1 && dspInfo.ConnectionCount > 0)
							if (!node.vtDispatcherId.contains(dspInfo.DispatcherId))
								node.vtDispatcherId.add(dspInfo.DispatcherId);
					}

					node.cacheINInfo = vtINInfo;
					if (weightBased < 1)
						node.weight = 1;
					else if (weightBased > 100)
						node.weight = 100;
					else
						node.weight = weightBased;
					Vector<INConnectionInfo> vtOldINInfo = new Vector();
					vtOldINInfo.addAll(node.serverIds);
					for (int i = vtOldINInfo.size() - 1; i >= 0; i--) {
						INConnectionInfo obj = vtOldINInfo.get(i);
						if (!vtINInfo.contains(obj)) {
							BalanceNode nodeByServer = currentTreeNodes.get(vtOldINInfo.get(i));
							synchronized (nodeByServer.nodes_) {
								if (nodeByServer.nodes_.size() == 0)
									continue;

								for (int j = nodeByServer.nodes_.size() - 1; j >= 0; j--) {
									if (nodeByServer.nodes_.get(j).id.equals(strNodeId))
										nodeByServer.nodes_.remove(j);
								}
								nodeByServer.rebuildWeightBased();
							}
						}
					}
					Vector<INConnectionInfo> vtNewServerId = new Vector();
					vtNewServerId.addAll(vtINInfo);
					for (int i = vtNewServerId.size() - 1; i >= 0; i--) {
						INConnectionInfo obj = vtNewServerId.get(i);
						if (!node.serverIds.contains(obj)) {
							BalanceNode nodeByServer = currentTreeNodes.get(vtNewServerId.get(i));
							if (nodeByServer == null) {
								nodeByServer = new BalanceNode();
								currentTreeNodes.put(vtNewServerId.get(i), nodeByServer);
							}
							synchronized (nodeByServer.nodes_) {
								nodeByServer.nodes_.add(node);
								nodeByServer.rebuildWeightBased();
							}
						}
					}
					node.serverIds.clear();
					node.serverIds.addAll(vtINInfo);
				}
			}
		} finally {
			lockUpdate.unlock();
		}
	}

	@SuppressWarnings("rawtypes")
	public void removeBalanceInfo(String strNodeId) {
		Map<INConnectionInfo, BalanceNode> currentTreeNodes;
		Map<String, NodeInformation> currentMapNodes;
		Map<INConnectionInfo, BalanceNode> backupTreeNodes;
		Map<String, NodeInformation> backupMapNodes;
		lockUpdate.lock();
		try {
			if (treeNodes == treeNodesA) {
				currentTreeNodes = treeNodesA;
				currentMapNodes = mapNodesA;
				backupTreeNodes = treeNodesB;
				backupMapNodes = mapNodesB;
			} else {
				currentTreeNodes = treeNodesB;
				currentMapNodes = mapNodesB;
				backupTreeNodes = treeNodesA;
				backupMapNodes = mapNodesA;
			}
			synchronized (backupTreeNodes) {
				if (!backupMapNodes.containsKey(strNodeId))
					return;
				backupMapNodes.remove(strNodeId);
				for (Iterator iter = backupTreeNodes.values().iterator(); iter.hasNext();) {
					BalanceNode node = (BalanceNode) iter.next();
					synchronized (node.nodes_) {
						if (node.nodes_.size() == 0)
							continue;
						for (int i = node.nodes_.size() - 1; i >= 0; i--) {
							if (node.nodes_.get(i).id.equals(strNodeId))
								node.nodes_.remove(i);
						}
					}
				}
			}
			this.treeNodes = backupTreeNodes;
			this.mapNodes = backupMapNodes;
			synchronized (currentTreeNodes) {
				if (!currentMapNodes.containsKey(strNodeId))
					return;
				currentMapNodes.remove(strNodeId);
				for (Iterator iter = currentTreeNodes.values().iterator(); iter.hasNext();) {
					BalanceNode node = (BalanceNode) iter.next();
					synchronized (node.nodes_) {
						if (node.nodes_.size() == 0)
							continue;
						for (int i = node.nodes_.size() - 1; i >= 0; i--) {
							if (node.nodes_.get(i).id.equals(strNodeId))
								node.nodes_.remove(i);
						}
					}
				}
			}
		} finally {
			lockUpdate.unlock();
		}
	}
}
