package meldevel.gateway.core.log.data;

import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.log.ServerCommand;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.subsystem.cluster.ClusterMessage;

/**
 * This class holds LogData object

 *
 */
public class LogDataHolder {

    /**
     * These are the keys of mapAccount.
     */
    public static final String MAIN = "MAIN";
    public static final String BONUS = "BONUS";
    public static final String OTHERS = "OTHERS";



    /**
    * Public field
    */
    public String mstrRequestContent;
    public String mstrResponseContent;

    public String mstrServerRequestContent;
    public String mstrServerResponseContent;
    public String mstrActiveDuration;
    public String mstrInactiveDuration;
    public String mstrOrigin;//Cua SMS
    public String mstrTransID;//Cua SMS

    /*key la type (MAIN,BONUS,OTHERS).
     * Value la amount
    * */
    public Map<String, String> mapAccount = new HashMap<String, String>();
    /**
    * Gather log data
    * @param messageContext a message context
	* @throws Exception if error occurs
    * */
    public void gatherLogData(MessageContext messageContext) throws Exception {
        // A missing request or response gives an empty string instead of null.
        if (messageContext.getRequest() != null) {
            mstrRequestContent = messageContext.getRequest().getContent();
        } else {
            mstrRequestContent = "";
        }

        if (messageContext.getClientResponse() != null) {
            mstrResponseContent = messageContext.getClientResponse().getContent();
        } else {
            mstrResponseContent = "";
        }
		
		Vector<GatewayMessage> serverRequests = new Vector<GatewayMessage>();
		Vector<GatewayMessage> serverResponses = new Vector<GatewayMessage>();
        // Requests and responses are collected in the same order, so the nth entries of the two
        // joined strings belong to the same server command.
        for (ServerCommand sc : messageContext.getServerCommand()) {
            // The raw message inside the cluster wrapper is logged. The response is cast too, so
            // it must also be a ClusterMessage, or null when none came.
            if (sc.msgServerRequest instanceof ClusterMessage) {
                ClusterMessage clusterMessage = (ClusterMessage)sc.msgServerRequest;
                serverRequests.add(clusterMessage.getRawMessage());
                clusterMessage = (ClusterMessage)sc.msgServerResponse;
                serverResponses.add(clusterMessage == null ? null : clusterMessage.getRawMessage());
            } else {
                serverRequests.add(sc.msgServerRequest);
                serverResponses.add(sc.msgServerResponse);
            }
        }
        // Entries are separated by "\r\n========\r\n".
        mstrServerRequestContent = StringUtil.join(serverRequests, "\r\n========\r\n");
		mstrServerResponseContent = StringUtil.join(serverResponses, "\r\n========\r\n");
    }
}
