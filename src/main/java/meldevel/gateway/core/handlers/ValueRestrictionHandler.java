/*
 * Checks values carried in a gateway request against per-user range policies loaded from the
 * database. syncData runs loadKeyData, which first groups command ids by policy id and then
 * builds, for each user, a list of KeyData holding a lowercased value name, a PolicyBlock range
 * and the policy's commands. The finished map replaces mpUserdata in a single assignment. invoke
 * finds the calling user through the message channel, maps the request's fields using the
 * gateway's check mapping, and rejects the request with CommandFailureException when a policy for
 * the current command finds a value out of range. init does nothing, so no user is restricted
 * until syncData has run.
 */
package meldevel.gateway.core.handlers;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.PolicyBlock;
import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;

public class ValueRestrictionHandler implements MutableHandler, DBSynchronizable
{

    /**
     * Each of these names begins with '$', and the policy query in loadKeyData skips names
     * matching '$%', so a policy stored under one of them is never turned into KeyData here.
     */
    public static final String SESSION_THRESHOLD = "$SESSION_THRESHOLD";
    public static final String SESSION_PER_GATEWAY_THRESHOLD = "$SESSION_PER_GATEWAY";
    public static final String COMMAND_THRESHOLD = "$COMMAND_THRESHOLD";
    public static final String LOGIN_PER_SECOND = "$LOGIN_PER_SECOND";
    public static final String TRANSACTION_PER_SECOND = "$TPS";
    public static final String WARNING_TRANSACTION_PER_SECOND = "$WARNING_TPS";
    public static final String OVERLOAD_ACTION = "$OVERLOAD_ACTION";
    public static final String THREAD_NUMBER = "$THREAD_NUMBER";

    private static final Logger log = LoggerFactory.getLogger(ValueRestrictionHandler.class);
    /**
     * One policy assigned to one user: name is the key looked up in the request's mapped values,
     * checker tests the value, and command lists the command ids the policy applies to.
     */
    class KeyData
    {
        String name;
        PolicyBlock checker;
        List<String> command;
        /**
         * Returns true only when the context has a non-empty command id that appears in the
         * policy's list; a policy with no command rows has a null list and so never applies.
         */
        public boolean verifyCommand(MessageContext ctx)
        {
            String str = ctx.getCommandID();
            if (str==null || str.length() == 0)
                return false;
            if (command==null || command.size() == 0)
                return false;
            return command.contains(str);
        }
    }

    /**
     * Keyed by user id; loadKeyData replaces this map as a whole instead of changing it, so invoke
     * reads either the previous map or the new one.
     */
    private Map<String, Vector<KeyData>> mpUserdata = new Hashtable<String, Vector<KeyData>>();

    public ValueRestrictionHandler()
    {
    }

    @Override
    public void init(DictionaryNode config) throws Exception
    {
    }

    private void loadKeyData(Connection cn) throws Exception
    {
        // First pass groups command ids by policy id, e.g. rows (P1,C1), (P1,C2), (P2,C3) give P1
        // -> [C1, C2] and P2 -> [C3].
        String strSQL = "SELECT POL_ID,CMD_ID FROM GW_POLICY_COMMAND";
        Vector<Vector<String>> vtCmd = Database.executeQuery(cn, strSQL);
        Map<String, List<String>> mpCommand = new HashMap<String, List<String>>();
        for (Vector<String> vtRow : vtCmd)
        {
            String strPolId = vtRow.get(0);
            String strCmdId = vtRow.get(1);
            List<String> vtDatas = mpCommand.get(strPolId);
            if (vtDatas == null)
            {
                vtDatas = new ArrayList<String>();
                mpCommand.put(strPolId, vtDatas);
            }
            vtDatas.add(strCmdId);
        }
        // Columns are read by position below: 0 user id, 1 policy name, 2 range text, 3 policy id.
        strSQL =
            " select pu.user_id, pol.name,pu.range, pol.pol_id "
                + " from gw_policy pol, gw_policy_user pu "
                + " where pol.pol_id = pu.pol_id "
                + "  and pol.name not like '$%'";
        Vector<Vector<String>> vtResult = Database.executeQuery(cn, strSQL);
        // Filled in a fresh map, so a failing query or range parse throws before the assignment at
        // the end and leaves the previous policies in place.
        Map<String, Vector<KeyData>> mpUDTemp = new Hashtable<String, Vector<KeyData>>();
        for (Vector<String> vtRow : vtResult)
        {
            String strUserId = vtRow.get(0);
            String strParamName = vtRow.get(1);
            String strParamPolicy = vtRow.get(2);
            String strPolId = vtRow.get(3);
            Vector<KeyData> vtDatas = mpUDTemp.get(strUserId);
            if (vtDatas == null)
            {
                vtDatas = new Vector<KeyData>();
                mpUDTemp.put(strUserId, vtDatas);
            }
            KeyData kd = new KeyData();
            // invoke looks the mapped value up under this name, so a value is found only if its
            // mapping key is the lowercase form of the policy name.
            kd.name = strParamName.toLowerCase();
            kd.checker = new PolicyBlock(strParamPolicy);
            // A policy with no GW_POLICY_COMMAND rows keeps a null command list, which
            // verifyCommand treats as not applying.
            if (mpCommand.containsKey(strPolId))
                kd.command = Collections.unmodifiableList(mpCommand.get(strPolId));
            vtDatas.add(kd);
        }
        mpUserdata = mpUDTemp;
    }

    @Override
    public void syncData(Connection cn, int iSyncCode) throws Exception
    {
        // iSyncCode is ignored; every sync reloads all policies and commands.
        loadKeyData(cn);
    }
    
    @Override
    public void invoke(MessageContext msgContext) throws Exception
    {
        log.debug("Start invoke ValueRestriction with Context {}",msgContext);
        // The channel is read from the "$MESSAGE_CHANNEL" context property and is required.
        MessageChannel channel = (MessageChannel) msgContext.getProperty("$MESSAGE_CHANNEL");
        if (channel == null)
            throw new Exception("Channel is null");
        String strUserId = channel.getUserID();
        String strUserName = channel.getUserName();
        Vector<KeyData> vtPolicies = mpUserdata.get(strUserId);
        // A user with no policies passes without the request being mapped at all.
        if (vtPolicies != null && vtPolicies.size() > 0)
        {
            GatewayMessage request = msgContext.getRequest();
            if (request == null)
                throw new Exception("Request is null");
            // Maps request fields through the gateway's check mapping; the resulting keys are
            // compared with each KeyData name.
            Map mpValues = channel.getMappedValues(request, channel.getGateway().getCheckMapping());
            if (mpValues.size() > 0)
            {
                for(KeyData kd : vtPolicies)
                {
                    // A policy is checked only when it covers the current command and the request
                    // carries its value; a missing value passes.
                    if (kd.verifyCommand(msgContext))
                    {
                        if (mpValues.containsKey(kd.name))
                        {
                            String strValue = (String) mpValues.get(kd.name);
                            if (!kd.checker.inRange(strValue))
                            {
                                // The first out-of-range value ends the loop and rejects the whole
                                // request.
                                throw new CommandFailureException("User " + strUserName + " does not have right on " + kd.name + "=" + strValue);
                            }
                        }
                    }
                }
            }
        }
        log.debug("End invoke ValueRestriction");
    }

    private GatewayManager gatewayManager;
    
    @Override
    public void setGatewayManager(GatewayManager gatewayManager)
    {
        this.gatewayManager = gatewayManager;
    }
    
    @Override
    public GatewayManager getGatewayManager()
    {
        return gatewayManager;
    }

}
