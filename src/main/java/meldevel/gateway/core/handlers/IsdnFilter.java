/*
 * Restricts, per user, which msisdn values a request may carry. syncData loads each user id with a
 * comma-separated list of prefix patterns for the policy named by ISDN_FILTER. invoke then checks
 * the msisdn taken from the request against that user's patterns. Users without a row pass
 * unchecked, and so do requests whose mapped values hold no msisdn.
 */
package meldevel.gateway.core.handlers;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.StringUtil;
import com.meldevel.util.WildcardFilter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;

public class IsdnFilter implements MutableHandler, DBSynchronizable {
    public final static String ISDN_FILTER="$ISDN_FILTER";
    private final static Logger log= LoggerFactory.getLogger(IsdnFilter.class);
    /**
     * One user's row from the policy query; lsIsdnPrefix holds the range column split on commas.
     */
    class KeyData
    {
        String userid;
        List<String> lsIsdnPrefix;
    }
    /**
     * User id to KeyData, replaced as a whole by loadKeyData.
     */
    private Map<String,KeyData> mpUserdata=new HashMap<>();
    private GatewayManager gatewayManager;

    @Override
    public void init(DictionaryNode config) throws Exception {
    }

    private void loadKeyData(Connection cn) throws Exception
    {
        String strSQL=" select pu.user_id, pu.range "+
                " from gw_policy pol, gw_policy_user pu "
                +" where pol.pol_id = pu.pol_id "
                +"  and pol.name in ('"+ISDN_FILTER+"')";
        Vector<Vector<String>> vtResult=Database.executeQuery(cn,strSQL);

        // Rows go into a fresh map that replaces mpUserdata only after the loop, so a failing
        // query leaves the previous map in place. A user id seen twice keeps only its last row,
        // since put replaces the earlier entry.
        Map<String,KeyData> mpUDTemp=new HashMap<>();
        for (Vector<String> vtRow : vtResult) {
            String strUserId=vtRow.get(0);
            String strIsdnPrefixs=vtRow.get(1);
            KeyData kd=new KeyData();
            kd.userid=strUserId;
            mpUDTemp.put(strUserId, kd);
            kd.lsIsdnPrefix=StringUtil.toStringVector(strIsdnPrefixs, ",");
        }
        mpUserdata=mpUDTemp;
    }

    @Override
    public void syncData(Connection cn, int iSyncCode) throws Exception {
        loadKeyData(cn);
    }
    @Override
    public void invoke(MessageContext msgContext) throws Exception {
        log.debug("Start invoke IsdnFilter with Context {}",msgContext);
        // The channel supplies the user id for the lookup and the name for the error message; a
        // context without a channel fails before any check.
        MessageChannel channel= (MessageChannel) msgContext.getProperty("$MESSAGE_CHANNEL");
        if (channel==null)
            throw new Exception("Channel is null");
        String strUserId=channel.getUserID();
        String strUserName=channel.getUserName();

        KeyData kd=mpUserdata.get(strUserId);
        if (kd!=null) {
            String strIsdn = null;
            GatewayMessage request = msgContext.getRequest();
            if (request == null) {
                throw new Exception("Request is null");
            }
            // Request fields are mapped through the gateway's route mapping; an empty result, or
            // one without msisdn, leaves strIsdn null and skips the check.
            Map mpValues = channel.getMappedValues(msgContext.getRequest(), channel.getGateway().getRouteMapping());
            if (mpValues.size() > 0) {
                mpValues.put("$CMD$", msgContext.getProperty("$COMMAND"));
                if (mpValues.containsKey("msisdn")) {
                    strIsdn = StringUtil.nvl(mpValues.get("msisdn"), "");
                    strIsdn = GWUtil.correctISDN(strIsdn);
                }
            }
            if (strIsdn != null) {
                boolean found=false;
                // The request passes if any one pattern matches; with an empty pattern list
                // nothing can match, so the request is rejected.
                for(String strPrefix: kd.lsIsdnPrefix) {
                    if (WildcardFilter.match(strPrefix, strIsdn)) {
                        found = true;
                    }
                }
                if (!found) {
                    throw new Exception("User " + strUserName + " is not authorized on msisdn " + strIsdn);
                }
            }
        }
        log.debug("End invoke IsdnFilter");
    }

    @Override
    public void setGatewayManager(GatewayManager gatewayManager) {
        this.gatewayManager = gatewayManager;
    }

    @Override
    public GatewayManager getGatewayManager() {
        return gatewayManager;
    }


}
