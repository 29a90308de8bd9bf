/*
 * Translator with two modes, chosen in canApply. For a ClusterDispatcher it wraps the client
 * request into a ClusterMessage with routing parameters and passes it to
 * ClusterDispatcherSplitThread.processMessage. For any other manager it unwraps a received cluster
 * request, finds the real translator by channel key, runs it, and wraps its result into a
 * ClusterMessage reply. getTranslator maps the key to a channel class name through a static
 * register, loads that class, and caches the first non-cluster translator that supports it. The
 * mode is a single instance field, so one instance works in the mode set by the last canApply
 * call.
 */
package meldevel.gateway.subsystem.cluster.dispatcher;

import com.meldevel.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.core.translator.Translator;
import meldevel.gateway.subsystem.cluster.ClusterMessage;
import meldevel.gateway.subsystem.cluster.listener.ClusterChannel;

public class ClusterTranslator implements Translator {

    /**
     * Channel key to channel class name. Classes are loaded by name in getTranslator, so a key
     * whose class cannot be loaded yields no translator.
     */
    protected static Map<String, String> mapClassRegister = new HashMap<>();
    private boolean isTranslateToCluster = true;
    private DispatcherManager dspMmgr;
    /**
     * Caches found translators per channel key. Misses are not cached, so a failed lookup is
     * repeated on every call.
     */
    private Map<String, Translator> mapCacheTranslator = new ConcurrentHashMap<String, Translator>();

    static {
        mapClassRegister.put("GW_GTP", "meldevel.gateway.core.cmp.gw_gtp.GTPMessageChannel");
        mapClassRegister.put("GW_RTEC", "meldevel.gateway.core.cmp.gw_rtec.RTECMessageChannel");
        mapClassRegister.put("GW_SOAP", "meldevel.gateway.core.cmp.gw_soap.SOAPMessageChannel");
        mapClassRegister.put("GW_SSH", "meldevel.gateway.core.cmp.gw_ssh.SSHMessageChannel");
        mapClassRegister.put("TELNET", "meldevel.gateway.core.cmp.telnet.TelnetMessageChannel");
        mapClassRegister.put("SOCK_UTB", "meldevel.gateway.core.cmp.utb.UTBMessageChannel");
        mapClassRegister.put("DIAMETER", "meldevel.gateway.core.cmp.gw_diameter.DiameterMessageChannel");
        mapClassRegister.put("CLUSTER_GW", "meldevel.gateway.subsystem.cluster.listener.ClusterSocketChannel");
    }

    public ClusterTranslator() {
    }

    public void init(String strParameter) {
    }

    public GatewayMessage processMessage(MessageContext msgContext, Dispatcher thr) throws Exception {
        if (isTranslateToCluster) {
            // Throws ClassCastException when the dispatcher is not a ClusterDispatcherSplitThread.
            return processClusterMessage(msgContext, (ClusterDispatcherSplitThread) thr);
        } else {
            return processRegularMessage(msgContext, thr);
        }
    }

    protected GatewayMessage processClusterMessage(MessageContext msgContext, ClusterDispatcherSplitThread thr) throws Exception {
        GatewayMessage rawRequest = msgContext.getRequest();
        // Routing values are copied from context properties and attributes as they are; a missing
        // value is passed on unchanged.
        ClusterMessage msgServerRequest = new ClusterMessage(rawRequest);
        msgServerRequest.setParameter("requestid", msgContext.getProperty("$REQUEST_ID"));
        msgServerRequest.setParameter("command", msgContext.getProperty("$COMMAND"));
        msgServerRequest.setParameter("serverid", msgContext.getAttribute("ISI"));
        msgServerRequest.setParameter("msisdn", msgContext.getProperty("$MSISDN"));
        msgServerRequest.setParameter("$USERID", msgContext.getProperty("$USERID"));
        msgServerRequest.setParameter("$USERNAME", msgContext.getProperty("$USERNAME"));

        msgServerRequest.setParameter("cmdid", msgContext.getProperty("$COMMAND_ID"));
        msgServerRequest.setParameter("channel", msgContext.getProperty("$ClientProtocol"));
        msgServerRequest.setParameter("$server_type", msgContext.getAttribute("$server_type"));
        msgServerRequest.setParameter("$DSP_ID", msgContext.getAttribute("$DSP_ID"));
        msgServerRequest.setParameter("$GATEWAY_TYPE_ID", msgContext.getGatewayTypeId());
        msgServerRequest.setParameter("$USER_DATA", msgContext.getProperty("$USER_DATA"));
        Date request_date = msgContext.getClientRequestDate();
        MessageChannel channel = (MessageChannel) msgContext.getProperty("$MESSAGE_CHANNEL");
        // req_date (epoch milliseconds from Date.getTime) and gw_timeout are sent together or not
        // at all, only when both the request date and the channel are present.
        if (request_date != null && channel != null) {
            msgServerRequest.setParameter("req_date", request_date.getTime());
            msgServerRequest.setParameter("gw_timeout", channel.getMessageTimeout());
        }
        // The reply arrives later on the dispatcher's receiver thread, so nothing is returned
        // here.
        thr.processMessage(msgContext, msgServerRequest);
        return null;
    }

    public Translator getTranslator(Dispatcher thr, String strChannelKey) {
        Translator t = mapCacheTranslator.get(strChannelKey);
        if (t != null) {
            return t;
        }
        List<Translator> vtTranslators = thr.getTranslators();
        if (strChannelKey == null || vtTranslators == null) {
            return null;
        }
        // An unregistered key such as "" gives null here; Class.forName(null) then throws
        // NullPointerException, which the catch below swallows, and the method returns null.
        String strClass = mapClassRegister.get(strChannelKey);
        Class channelClass = null;
        try {
            channelClass = Class.forName(strClass);
        } catch (Exception ex) {
            // unknown or unregistered channel: no translator
        }
        if (channelClass == null) {
            return null;
        }
        for (int ii = 0; ii < vtTranslators.size(); ii++) {
            Translator translator = vtTranslators.get(ii);
            // Skipped because in cluster mode a ClusterTranslator advertises MessageChannel, which
            // matches every channel class and would return the wrapper instead of the real
            // translator.
            if (translator instanceof ClusterTranslator) {
                continue;
            }
            Class[] clzs = translator.getSupportedChannelClasses();
            if (clzs != null) {
                for (int i = 0; i < clzs.length; i++) {
                    // A match means the translator supports the channel class or one of its
                    // supertypes. The first match in list order wins and is cached for the key.
                    if (clzs[i].isAssignableFrom(channelClass)) {
                        mapCacheTranslator.put(strChannelKey, translator);
                        return translator;
                    }
                }
            }
        }
        return null;
    }

    protected GatewayMessage processRegularMessage(MessageContext msgContext, Dispatcher thr) throws Exception {
        ClusterMessage clusterRequest = (ClusterMessage) msgContext.getRequest();
        GatewayMessage rawMessage = clusterRequest.getRawMessage();
        
        try {
			// The raw message is swapped in for the real translator; the finally block restores
			// the cluster request even when translation throws.
			msgContext.setRequest(rawMessage);
			Translator translator;
			// A missing channel parameter becomes "", which has no register entry, so the
			// CommandFailureException below is thrown.
			String strChannelType = StringUtil.nvl(clusterRequest.getParameter("channel"), "");
			translator = getTranslator(thr, strChannelType);
			if (translator == null) {
			 throw new CommandFailureException("No translator is registered");
			}
			msgContext.setGatewayTypeId((String) clusterRequest.getParameter("$GATEWAY_TYPE_ID"));
			msgContext.setProperty("$USER_DATA", clusterRequest.getParameter("$USER_DATA"));
			msgContext.setProperty("$USERID", clusterRequest.getParameter("$USERID"));
			msgContext.setProperty("$USERNAME", clusterRequest.getParameter("$USERNAME"));
			msgContext.setProperty("serverprotocol", thr.getProtocolName());
			// The real translator runs synchronously. Its result is wrapped with the original
			// request id, so the sending node's receiveMessages can find the waiting context.
			GatewayMessage res = translator.processMessage(msgContext, thr);
			ClusterMessage response = new ClusterMessage(res);
			response.setParameter("requestid", msgContext.getProperty("$REQUEST_ID"));
			response.setParameter("command", msgContext.getProperty("$COMMAND"));
			response.setParameter("serverid", msgContext.getAttribute("ISI"));
			response.setParameter("msisdn", msgContext.getProperty("$MSISDN"));
			response.setParameter("$USERID", msgContext.getProperty("$USERID"));
			response.setParameter("$USERNAME", msgContext.getProperty("$USERNAME"));
			response.setParameter("BALANCES", msgContext.getProperty("BALANCES"));
			response.setParameter("serverprotocol", thr.getProtocolName());
			response.setParameter("servercommand", msgContext.getServerCommand());
			response.setParameter("dspid",msgContext.getDispatcherID());
			return response;
		} finally {
			msgContext.setRequest(clusterRequest);
		}

    }

    /**
     * Always returns true and records the manager. Any non-null manager that is not a
     * ClusterDispatcher selects regular mode; a null manager leaves the current mode unchanged.
     */
    public boolean canApply(DispatcherManager dispatcher) {
        dspMmgr = dispatcher;
        if (dispatcher instanceof ClusterDispatcher) {
            isTranslateToCluster = true;
            return true;
        } else {
            if (dispatcher instanceof DispatcherManager) {
                isTranslateToCluster = false;
                return true;
            }
        }
        return true;
    }

    /**
     * In cluster mode every channel is claimed through MessageChannel; in regular mode only
     * ClusterChannel is claimed.
     */
    public Class<MessageChannel>[] getSupportedChannelClasses() {
        if (isTranslateToCluster) {
            return new Class[]{MessageChannel.class};
        }
        return new Class[]{ClusterChannel.class};
    }
}
