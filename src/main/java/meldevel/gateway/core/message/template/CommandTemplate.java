/*
 * Wraps one Token tree that is parsed from command template text and then rendered into a finished
 * command string. Callers fill named parameters through setParamter or setParamters and enable
 * optional condition blocks through the addCond methods, all of which forward to the Token. They
 * then call getCommand to build the output. The Token is the only state, and clear resets its
 * conditions and parameters without touching the parsed text.
 */
package meldevel.gateway.core.message.template;

import com.meldevel.util.StringUtil;

import java.util.Map;
import java.util.Vector;

public class CommandTemplate {
    private Token mToken;

    public CommandTemplate(String strCommand) throws Exception {
        // The root token is created first and then parses the whole template, so a malformed
        // template fails here as an exception from the constructor.
        mToken = new Token(null, 0);
        mToken.parseTemplate(strCommand);
    }

    public CommandTemplate(Token token) {
        // Keeps token.cloneInstance(null) rather than the passed token itself; cloneInstance below
        // relies on this to produce a separate copy.
        mToken = token.cloneInstance(null);
    }

    public String toString() {
        return mToken.toString();
    }

    public Vector getParamter() {
        return mToken.getParameter();
    }

    /**
     * Each parameter entry is a Vector whose element 0 is the name, and the comparison ignores
     * case, so "command" matches a template parameter COMMAND.
     */
    public boolean containParamter(String strName) {
        Vector vt = mToken.getParameter();

        for (int i = 0; i < vt.size(); i++) {
            Vector vtItem = (Vector) vt.elementAt(i);
            String strVName = (String) vtItem.elementAt(0);
            if (strVName.equalsIgnoreCase(strName)) {
                return true;
            }
        }
        return false;
    }

    public void setParamter(String strName, Object objValue) {
        mToken.setParamter(strName, objValue);
    }

    /**
     * Only names declared in the template are looked up in the map. Map.get matches keys exactly,
     * and null values are skipped, so an earlier value for that name stays in place.
     */
    public void setParamters(Map mpValue) {
        Vector vtParameters = getParamter();
        Vector vtItem;
        for (int i = 0; i < vtParameters.size(); i++) {
            vtItem = (Vector) vtParameters.elementAt(i);
            if (mpValue.get(vtItem.elementAt(0)) != null) {
                mToken.setParamter((String) vtItem.elementAt(0), mpValue.get(vtItem.elementAt(0)));
            }
        }
    }

    public String getCommand() throws Exception {
        return mToken.getCommand();
    }

    /**
     * Adds a condition with no value attached.
     */
    public void addCond(String s) {
        mToken.insertCond(s, null);
    }

    public void addCond(String s, Object value) {
        mToken.insertCond(s, value);
    }

    /**
     * Null keys are skipped; conditions are inserted in the map's key-set iteration order.
     */
    public void addConds(Map mp) {
        Object[] objs = mp.keySet().toArray();
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] != null) {
                Object objValue = mp.get(objs[i]);
                mToken.insertCond(StringUtil.nvl(objs[i], ""), objValue);
            }
        }
    }

    /**
     * Removes both conditions and parameter values, so one template can be filled again from
     * scratch.
     */
    public void clear() {
        mToken.clearCond();
        mToken.clearParameter();
    }

    public CommandTemplate cloneInstance() {
        return new CommandTemplate(mToken);
    }

    /**
     * Demo that parses str2, enables the COMMAND block with a value, sets the COMMAND parameter
     * and prints the rendered command.
     */
    public static void main(String[] args) throws Exception {
        String str2 = "       SELECT \r\n" +
                "         NAME, \r\n" +
                "         SYNTAX \r\n" +
                "       FROM \r\n" +
                "         GW_COMMAND\r\n" +
                "       WHERE \r\n" +
                "       1=1 \r\n" +
                "   [$COMMAND; \r\n" +
                "   \t[$E=1;AND UPPER(NAME) LIKE upper('#%COMMAND%#')1] \r\n" +
                "          [$E!=1;AND UPPER(NAME) = upper('#%COMMAND%#')1] \r\n" +
                "   ]\r\n";
        String str = "SELECT ROWNUM,A.* FROM (SELECT TRUNC (pro_date) pro_date, user_name, COUNT (*) total, SUM (bucket_unit) total_amount, command, cmd_id FROM summary_ingw WHERE UPPER (bucket_name) LIKE '%GPRS%' AND bucket_unit > 0 AND pro_date >= TO_DATE ('$DATE1', 'dd/MM/yyyy') AND pro_date < TO_DATE ('$DATE2', 'dd/MM/yyyy') + 1 GROUP BY user_name, command, cmd_id, TRUNC (pro_date)) A WHERE ROWNUM <= $ROW [$USER_NAME;AND upper(USER_NAME)=upper('$USER_NAME')] [$TOTAL;AND upper(TOTAL)=upper('$TOTAL')] [$TOTAL_AMOUNT;AND upper(TOTAL_AMOUNT)=upper('$TOTAL_AMOUNT')] [$COMMAND;AND upper(COMMAND)=upper('$COMMAND')] [$CMD_ID;AND upper(CMD_ID)=upper('$CMD_ID')]";
        CommandTemplate t = new CommandTemplate(str2);
        t.addCond("COMMAND", "test");
        t.setParamter("COMMAND", "test");
        System.out.println(t.getCommand());
    }
}
