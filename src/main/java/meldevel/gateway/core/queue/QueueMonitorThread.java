/*
 * Gateway thread that exposes queue settings as parameters and applies them to queue IN and queue
 * OUT. On each session it can log queue contents and check logging-storage load. When the load is
 * high and rejection is enabled, it sets the log-queue reject flag on queue IN; otherwise it
 * clears that flag.
 */
package meldevel.gateway.core.queue;

import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import meldevel.gateway.thread.AbstractGatewayThread;

public class QueueMonitorThread extends AbstractGatewayThread {
    @Override
    public Vector<ThreadParameter> getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
        // These parameter names are the ones read by loadConfigs, storeConfigs and fillParameter.
        vtReturn.add(createParameter("MonitorMessageQueue", "", 4, boolean.class, "Queue Manager"));
        vtReturn.add(createParameter("Process Queue In Size", "", 1, "999999", "Queue Manager"));
        vtReturn.add(createParameter("Process Queue Out Size", "", 1, "999999", "Queue Manager"));
        vtReturn.add(createParameter("Reset Process Queue In", "", 4, boolean.class, "Queue Manager"));
        vtReturn.add(createParameter("Reset Process Queue Out", "", 4, boolean.class, "Queue Manager"));
        vtReturn.add(createParameter("MonitorLoggingQueue", "", 4, boolean.class, "Queue Manager"));
        vtReturn.add(createParameter("LoggingQueue-Warn", "", 1, "999", "Queue Manager"));
        vtReturn.add(createParameter("LoggingQueue-RejectMessage", "", 4, boolean.class, "Queue Manager"));

        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    public void loadConfigs() throws Exception {
        // Seeds the current maximum sizes and resets both reset flags to "N", so a reset happens
        // only when set to "Y" explicitly.
        mmapParam.put("Process Queue In Size", getGatewayManager().getQueueIN().getMaxQueueSize());
        mmapParam.put("Process Queue Out Size", getGatewayManager().getQueueOUT().getMaxQueueSize());
        mmapParam.put("Reset Process Queue In", "N");
        mmapParam.put("Reset Process Queue Out", "N");
    }

    public void storeConfigs() {
        // A non-integer size throws NumberFormatException here, before any queue is changed.
        int i = Integer.parseInt(mmapParam.get("Process Queue In Size").toString());
        getGatewayManager().getQueueIN().setMaxQueueSize(i);
        i = Integer.parseInt(mmapParam.get("Process Queue Out Size").toString());
        getGatewayManager().getQueueOUT().setMaxQueueSize(i);

        // "Y" discards every pending message in queue IN through detachAll.
        if (mmapParam.get("Reset Process Queue In").equals("Y")) {
            getGatewayManager().getQueueIN().detachAll();
        }
        if (mmapParam.get("Reset Process Queue Out").equals("Y")) {
            getGatewayManager().getQueueOUT().detachAll();
        }
    }

    private boolean mbMonitorMessageQueue;
    private boolean mbMonitorLoggingQueue;
    private int miLoggingQueueWarn;
    private boolean mLoggingQueueAction;

    protected void processSession() throws Exception {
        if (mbMonitorMessageQueue) {
            StringBuffer buf = new StringBuffer();
            buf.append("\r\n---- SERVER QUEUE ----\r\n");
            // Queue IN lists every sub-queue, including empty ones, while queue OUT omits empty
            // entries.
            buf.append(getGatewayManager().getQueueIN().getQueueInfo(false)).append("\r\n");
            buf.append("---- CLIENT QUEUE ----\r\n");
            buf.append(getGatewayManager().getQueueOUT().getQueueInfo(true)).append("\r\n");
            buf.append("----------------------\r\n");
            logMonitor(buf.toString());
        }
        if (mbMonitorLoggingQueue) {
            List<Collection> vtLoggingStorageList = getGatewayManager().getLogger().getLoggingStorageList();
            // Tracks the largest single storage size, not the sum.
            int iMaxSize = 0;
            int iQueueSize = getGatewayManager().getLogger().getMaxLoggingSize();
            for (int i = 0; i < vtLoggingStorageList.size(); i++) {
                Collection queue = vtLoggingStorageList.get(i);
                int size = queue.size();
                if (size > iMaxSize) iMaxSize = size;
                logMonitor("LOG-QUEUE-" + i + ":" + size);
            }
            boolean bOverload = false;
            // Overloaded when the largest storage reaches the limit or its percentage exceeds the
            // warn level. With limit 1000 and warn 80, size 850 (85%) warns and 800 (80%) does
            // not. A limit of 0 always takes this first branch, which also avoids dividing by
            // zero.
            if (iMaxSize >= iQueueSize) {
                logMonitor("MAX-LOG-QUEUE-SIZE:" + iMaxSize);
                bOverload = true;
            } else if ((1.0 * iMaxSize / iQueueSize) * 100 > miLoggingQueueWarn) {
                logMonitor("WARN-LOG-QUEUE-SIZE:" + iMaxSize + "/" + iQueueSize);
                bOverload = true;
            }
            // The flag is added only while rejection is enabled and overload persists; otherwise
            // any existing flag is removed on this session.
            if (mLoggingQueueAction && bOverload) {
                if (!getGatewayManager().getQueueIN().isRejectBy(QueueIN.REJECT_LOG_QUEUE_SIZE)) {
                    getGatewayManager().getQueueIN().addRejectFlag(QueueIN.REJECT_LOG_QUEUE_SIZE, "System is overload - log queue");
                }
            } else if (getGatewayManager().getQueueIN().isRejectBy(QueueIN.REJECT_LOG_QUEUE_SIZE)) {
                getGatewayManager().getQueueIN().removeRejectFlag(QueueIN.REJECT_LOG_QUEUE_SIZE);
            }
        }
    }

    @Override
    public void loadConfig() throws Exception {
        super.loadConfig();
        loadConfigs();
    }

    @Override
    public void storeConfig() throws Exception {
        storeConfigs();
        super.storeConfig();
    }

    @Override
    public void fillParameter() throws AppException {
        super.fillParameter();
        mbMonitorMessageQueue = loadBoolean("MonitorMessageQueue");
        mbMonitorLoggingQueue = loadBoolean("MonitorLoggingQueue");
        // The warn level and reject action load only when log monitoring is on; they are used only
        // inside that branch of processSession.
        if (mbMonitorLoggingQueue) {
            miLoggingQueueWarn = loadInteger("LoggingQueue-Warn");
            mLoggingQueueAction = loadBoolean("LoggingQueue-RejectMessage");
        }
    }
}
