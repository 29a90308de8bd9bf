/*
 * Runs a gateway that accepts cluster node connections and pushes monitoring data to them. It
 * turns off synchronous mode and privilege checking, and it grants every user a default UserRight
 * without loading permission data. While a session is being processed, it listens to the inbound
 * queue. Each queue change, and every 301st expiry check, calls boardcastInfo. That method reads
 * the system and gateway information from SystemMonitorSS, trims it once, and hands it to each
 * connected channel that implements ClusterChannel.
 */
package meldevel.gateway.subsystem.cluster.listener;

import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;

import java.sql.Connection;
import java.util.Map;
import java.util.Vector;

import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.UserRight;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.queue.Queue;
import meldevel.gateway.core.queue.QueueEventListener;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;
import meldevel.gateway.subsystem.management.SystemMonitorSS;

public class ClusterListener
        extends Gateway implements QueueEventListener {
    /**
     * Number of detectExpire calls between periodic broadcasts. Because the test is "greater
     * than", the broadcast fires on the 301st call, and then the counter restarts at 0.
     */
    private final int miUpdateInterval = 300;
    private int miUpdateCounter = 0;
    /**
     * Looked up on the first broadcast that has channels, then reused.
     */
    private SystemMonitorSS ss;
    private QueueIN queueIN;

    /**
     * Returns a copy without the parts the nodes do not need, so that less data is sent and the
     * monitor's cached object stays whole. A null argument gives null.
     */
    public static SystemInformation clearUnNecesseary(SystemInformation si) {
        if (si != null) {
            si = si.clone();
            si.appInfo = null;
            si.threadInfos = null;
        }
        return si;
    }

    /**
     * Works like the SystemInformation variant: it returns a clone with gatewayInfo and
     * sessionInfo cleared, and a null argument gives null.
     */
    public static GatewayInformation clearUnNecesseary(GatewayInformation gi) {
        if (gi != null) {
            gi = gi.clone();
            gi.gatewayInfo = null;
            gi.sessionInfo = null;
        }
        return gi;
    }

    /**
     * Fixed to false, matching fillParameter, which forces synchronous mode off.
     */
    public boolean isSync() {
        return false;
    }

    public boolean privilegeRequired() {
        return false;
    }

    public Vector getParameterDefinition() {
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited. It drops the Synchronize and CheckPrivilege definitions because fillParameter
        // overrides both whatever is configured.
        Vector<ThreadParameter> vtReturn = super.getParameterDefinition();
        for (int i = vtReturn.size() - 1; i >= 0; i--) {
            ThreadParameter param = vtReturn.get(i);
            if (param.getName().equals("Synchronize")) {
                vtReturn.remove(i);
            } else if (param.getName().equals("CheckPrivilege")) {
                vtReturn.remove(i);
            }
        }
        return vtReturn;
    }

    public void fillParameter() throws AppException {
        super.fillParameter();
        // Runs after super.fillParameter so that these values replace whatever the parameters
        // supplied.
        setSync(false);
        mbCheckPrivilege = false;
    }

    /**
     * Left empty because getUserRight hands out a default UserRight and never consults permission
     * data.
     */
    public void queryPermissionInformation() throws Exception {
    }

    public void queryPermissionInformation(Connection cn) throws Exception {
    }

    public UserRight getUserRight(String strUserID) throws Exception {
        return new UserRight();
    }

    protected void processSession() throws Exception {
        // Registers before the session loop and unregisters in finally, so queue changes trigger
        // broadcasts only while a session is processed. The listener is also removed when
        // processSession throws.
        getGatewayManager().getQueueIN().addQueueListener(this);
        try {
            super.processSession();
        } finally {
            getGatewayManager().getQueueIN().removeQueueListener(this);
        }
    }

    protected void detectExpire() throws Exception {
        try {
            super.detectExpire();
        } finally {
            // Counting happens in finally so that a failing expiry check still advances the
            // periodic broadcast. For example, the counter reaches 301 on the 301st call, a
            // broadcast is sent, and the counter is reset to 0.
            miUpdateCounter++;
            if (miUpdateCounter > miUpdateInterval) {
                miUpdateCounter = 0;
                boardcastInfo();
            }
        }
    }

    public void queueChanged(Queue queue) {
        boardcastInfo();
    }

    public void boardcastInfo() {
        Map<String, MessageChannel> vtChannel = getChannelList();
        // Copies the current channels into an array, so the loop below does not iterate the live
        // map. With no channels, no information is fetched at all.
        Object[] chs = vtChannel.values().toArray();
        if (chs.length > 0) {
            if (ss == null) {
                ss = (SystemMonitorSS) getGatewayManager().getSubSystem(SystemMonitorSS.SUB_SYSTEM_NAME);
            }
            SystemInformation si = ss.getSystemInformation();
            GatewayInformation gi = ss.getGatewayInformation();
            if (queueIN == null)
                queueIN = getGatewayManager().getQueueIN();
            Vector<INConnectionInfo> vtServerSupported = queueIN.getQueueKeyInfo();

            // Trimmed once. The same copies then go to every channel.
            si = clearUnNecesseary(si);
            gi = clearUnNecesseary(gi);
            for (Object o : chs) {
                MessageChannel channel = (MessageChannel) o;
                try {
                    // Channels that are not ClusterChannel are skipped. An exception from one
                    // channel is only logged, so the remaining channels still get the update.
                    if (channel instanceof ClusterChannel) {
                        ((ClusterChannel) channel).updateClientInfo(si, gi, vtServerSupported);
                    }
                } catch (Exception ex) {
                    ExceptionHelper.printStackTrace(this, ex);
                }
            }
        }
    }
}
