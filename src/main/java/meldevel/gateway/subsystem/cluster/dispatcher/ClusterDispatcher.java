/*
 * Manages a pool of cluster split threads and keeps it filled for the whole session. fillParameter
 * reads and validates the settings, and fillDispatcherParameter copies them onto each new
 * ClusterDispatcherSplitThread. beforeSession requires a ClusterBalancer handler registered as
 * Balancer. updateBalanceInfo and removeSplitThread report this node's load to that balancer, or
 * withdraw it, under the configured node id.
 */
package meldevel.gateway.subsystem.cluster.dispatcher;

import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.util.Vector;

import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.handlers.Handler;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;
import meldevel.gateway.subsystem.cluster.handlers.ClusterBalancer;

public class ClusterDispatcher extends DispatcherManager {
    private String mstrHost;
    private int miPort;
    private int miTimeout;
    private String mstrNodeId;
    /**
     * Only a value from 1 to 100 survives fillParameter; the initial 100 is replaced when
     * parameters are loaded.
     */
    private int miWeightBased = 100;
    private boolean mbMapClusterMessage;

    public ClusterDispatcher() {
        // Initialises the inherited server id list, which is empty until filled elsewhere.
        mvtServerId = new Vector();
    }

    @Override
    protected void fillDispatcherParameter(Dispatcher thr) throws Exception {
        // The cast relies on prepareDispatcher producing ClusterDispatcherSplitThread instances.
        // The inherited settings are applied before the cluster-specific ones.
        ClusterDispatcherSplitThread cthr = (ClusterDispatcherSplitThread) thr;
        super.fillDispatcherParameter(thr);
        cthr.setHost(mstrHost);
        cthr.setPort(miPort);
        cthr.setTimeout(miTimeout);
        cthr.setMappingClusterMessage(mbMapClusterMessage);
    }

    public Vector getParameterDefinition() {
        Vector vtReturn = new Vector();
        // Cluster-specific definitions come first, followed by the inherited ones.
        vtReturn.add(createParameter("Host", null, 2, "100",
                "Host", "", "Connection"));
        vtReturn.add(createParameter("Port", null, 1,
                "99999", "Port", "", "Connection"));
        vtReturn.add(createParameter("Timeout", null, 1,
                "999990", "Timeout", "", "Connection"));
        vtReturn.add(createParameter("Node", null, 2, "100",
                "Node", "", "Connection"));
        vtReturn.add(createParameter("WeightBased", null,
                1, "999", "WeightBased", "",
                "Connection"));
        vtReturn.add(createParameter("MappingClusterMessage", null,
                4, new String[]{"N", "Y"},
                "Mapping cluster messages", "", "Connection"));
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    public void fillParameter() throws AppException {
        super.fillParameter();
        mstrHost = loadString("Host");
        miPort = loadInteger("Port");
        // The configured value is in seconds and is stored in milliseconds, so 30 becomes 30000.
        miTimeout = loadInteger("Timeout") * 1000;
        mstrNodeId = loadString("Node");
        // Only the exact value Y enables mapping; N, a missing value or any other text disables
        // it.
        mbMapClusterMessage = StringUtil.nvl(getParameter("MappingClusterMessage"), "N").equals("Y");
        miWeightBased = loadUnsignedInteger("WeightBased");
        // For example, 0 or 150 is rejected with an AppException, while 1 and 100 are accepted.
        if (!((miWeightBased > 0) && (miWeightBased <= 100))) {
            throw new AppException("Value WeightBased must be between 1 and 100");
        }
    }

    protected Dispatcher prepareDispatcher() throws Exception {
        return new ClusterDispatcherSplitThread(this);
    }

    @Override
    protected void beforeSession() throws Exception {
        this.setProperty("NodeId", mstrNodeId);
        ClusterBalancer balancer = getBalancer();
        // Without a usable balancer the session does not start.
        if (balancer == null) {
            throw new Exception("No handler with name Balancer or handler class is invalid");
        }
        // The IRI attribute is set only for a non-empty node id.
        if (mstrNodeId != null && !mstrNodeId.equals("")) {
            mprtAttribute.put("IRI", mstrNodeId);
        }
    }

    public String getNodeId() {
        return mstrNodeId;
    }

    /**
     * @return ClusterBalancer instance in gateway manager
     */
    public ClusterBalancer getBalancer() {
        // The handler is looked up again on every call, so a replaced handler takes effect without
        // restarting. Null is returned when no handler exists or it is not a ClusterBalancer.
        Handler handler = getGatewayManager().getHandler("Balancer");
        if (handler != null && handler instanceof ClusterBalancer) {
            return (ClusterBalancer) handler;
        } else {
            return null;
        }
    }


    public void updateBalanceInfo(SystemInformation si, GatewayInformation gi, Vector<INConnectionInfo> vtINInfo) {
        ClusterBalancer balancer = getBalancer();
        if (balancer != null) {
            // Reports this node's system, gateway and IN connection details along with its weight.
            // Nothing happens when no balancer is present.
            balancer.updateBalanceInfo(getNodeId(), si, gi, vtINInfo, miWeightBased);
        }
    }

    /**
     * Xoa split thread
     *
     * @param thr
     */
    public void removeSplitThread(Dispatcher thr) {
        super.removeSplitThread(thr);
        // Once the last connection is gone, this node's balance entry is withdrawn from the
        // balancer.
        if (getCurrentConnection() == 0) {
            ClusterBalancer balancer = getBalancer();
            if (balancer != null) {
                balancer.removeBalanceInfo(getNodeId());
            }
        }
    }

    public void updateServerName(Connection cn) {
    }

    @Override
    protected void processSession() throws Exception {
        // Marks the manager as in error until the split threads report otherwise.
        setError(true);
        resetDelay();
        // 2 is the terminate command
        while ((miThreadCommand != 2) && (!mmgrMain.isServerLocked())) {
            // Each pass refreshes the log file and bumps the alive counter before topping up the
            // pool.
            fillLogFile();
            getAliveCounter().count();
            int iIndex = mvtSplitThread.size();
            // Only the gap is filled; with miSplitNumber 4 and one live thread, three new threads
            // are started. Filling stops early on terminate or server lock.
            while (iIndex < miSplitNumber && miThreadCommand != 2 && !mmgrMain.isServerLocked()) {
                setError(true);
                Dispatcher thr = prepareDispatcher();
                fillDispatcherParameter(thr);
                addSplitThread(thr);
                // Threads are named from this manager's name and the dispatcher's sequence number.
                String strThreadName = "Dispatcher " + getThreadName() + "/" +
                        thr._getSequence();
                (new Thread(thr, strThreadName)).start();
                ++iIndex;
            }
            // The pool is checked again only after mSafeDelay.
            threadDelay(mSafeDelay);
        }
        // After leaving the loop, the method polls once a second and returns only when
        // mvtSplitThread is empty.
        while (mvtSplitThread.size() > 0) {
            Thread.sleep(1000);
        }
    }
}
