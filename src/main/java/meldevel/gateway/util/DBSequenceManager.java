/*
 * Gives out sequence numbers from a database sequence named by strSource, taking one connection
 * from the gateway for each value and closing it afterwards. If the query fails because the
 * sequence does not exist, it creates the sequence with the configured start and step and queries
 * again.
 */
package meldevel.gateway.util;

import com.meldevel.database.Database;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.util.Vector;

import meldevel.gateway.commons.SequenceManager;
import meldevel.gateway.core.GatewayManager;

public class DBSequenceManager implements SequenceManager {
    private String mstrSequence = "";
    private long mlInitialValue = 0;
    private long mlIncrementAmount = 1;

    private GatewayManager gateway;

    public DBSequenceManager(GatewayManager gateway, String strSource, long lInitialValue, long lIncrementAmount) throws Exception {
        this.gateway = gateway;
        init(strSource, lInitialValue, lIncrementAmount);
    }

    public void init(String strSource, long lInitialValue, long lIncrementAmount) throws Exception {
        mstrSequence = strSource;
        mlInitialValue = lInitialValue;
        mlIncrementAmount = lIncrementAmount;
    }

    public long nextValue() throws Exception {
        return getSequenceValue();
    }

    /**
     * Synchronized, so only one caller at a time can query the sequence or create it.
     */
    public synchronized long getSequenceValue() throws Exception {
        String strSQL = "SELECT " + mstrSequence + ".nextval FROM dual";

        Connection cn = null;
        try {
            cn = gateway.getConnection();
            Vector vtReturn = null;
            try {
                vtReturn = Database.executeQuery(cn, strSQL);
            } catch (Exception ex) {
                // ORA-02289: sequence does not exist, so create it
                if (ex != null && ex.getMessage() != null && ex.getMessage().startsWith("ORA-02289")) {
                    String strCreateSQL = "CREATE SEQUENCE " + mstrSequence + " start with " + mlInitialValue + " increment by " + mlIncrementAmount;
                    Database.executeUpdate(cn, strCreateSQL);
                    vtReturn = Database.executeQuery(cn, strSQL);
                    return Long.parseLong(StringUtil.nvl(((Vector) vtReturn.get(0)).get(0), ""));
                } else {
                    throw ex;
                }
            }
            // The value is read from the first column of the first row and parsed as a long.
            return Long.parseLong(StringUtil.nvl(((Vector) vtReturn.get(0)).get(0), ""));
        } finally {
            Database.closeObject(cn);
        }
    }
}
