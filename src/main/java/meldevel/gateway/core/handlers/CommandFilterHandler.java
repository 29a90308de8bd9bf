/*
 * Throttles chosen commands per user: a user who has a delay may not repeat a tracked command for
 * the same ISDN and protocol within that delay. init reads the commands tracked per protocol, the
 * database settings and the cleaner limits, then starts a cleaner thread; syncData loads the
 * per-user delays from the policy tables. invoke first checks an in-memory last-use time per (user
 * name, protocol, ISDN) key, then the FILTER_COMMAND table, and on success records the new time in
 * both, throwing CommandFailureException when the command comes too soon or the database fails.
 */
package meldevel.gateway.core.handlers;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.DBParameter;
import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.log.MessageContext;

/**
 * Loc lenh theo giao thuc, chan nguoi dung gui lenh qua nhanh cho cung mot thue bao
 */
public class CommandFilterHandler implements MutableHandler, DBSynchronizable {
    private GatewayManager gatewayManager;

    /**
     * Key and lock object for one (user name, protocol, ISDN); lastTime is the last accepted use
     * in milliseconds, or -1 if none. Equality and hash ignore lastTime, so a newly built key
     * finds the stored entry.
     */
    class LockKey {
        public String user_name;
        public String protocol;
        public String isdn;
        public long lastTime=-1;

        public LockKey(String user_name, String protocol, String isdn){
            this.user_name=user_name;
            this.protocol=protocol;
            this.isdn = isdn;
        }
        public LockKey duplicate(){
            return new LockKey(user_name,protocol, isdn);
        }
        /**
         * Built from a table of the three fields, so keys with equal fields get equal hashes.
         */
        public int hashCode() {
            Hashtable hash= new Hashtable();
            hash.put("user_name",user_name);
            hash.put("protocol",protocol);
            hash.put("isdn",isdn);
            return hash.hashCode();
        }
        public boolean equals(Object obj) {
            if(!(obj instanceof LockKey)){
                return false;
            }
            LockKey lk=(LockKey)obj;
            return user_name.equals(lk.user_name) && protocol.equals(lk.protocol) && isdn.equals(lk.isdn);
        }
   }

    /**
     * User id to delay in milliseconds, filled by syncData; a user missing here is never
     * throttled.
     */
    private Map<String, Integer> listUserFilterable = new ConcurrentHashMap<String, Integer>();

    private static final Logger log = LoggerFactory.getLogger(CommandFilterHandler.class);
    //key la ten giao thuc, value la danh sach lenh can loc
    private Map<String, ArrayList> listCommandProtocol = new ConcurrentHashMap<String, ArrayList>();

    /**
     * Each key maps to the one shared lock object for it; the cleaner swaps in a copy that keeps
     * only recent entries.
     */
    private Map<LockKey, LockKey> listLockTable = new ConcurrentHashMap<LockKey, LockKey>();
    private DBParameter db = new DBParameter();

    /**
     * Defaults that init overrides: cleaning starts above 1000 entries, keeps entries used within
     * the last 60000 ms, and runs every 60000 ms.
     */
    private int miCleanSize = 1000;
    private int miKeepDuration = 60000;// Thoi gian giu lai
    private int miCleanInterval = 60000; // Thoi gian lap lai clean


    public GatewayManager getGatewayManager() {
        return gatewayManager;
    }

    public void init(DictionaryNode config) throws Exception {
        //Khoi tao danh sach lenh can tracking
        DictionaryNode ndProtocol = config.getChildIgnoreCase("Protocol");
        Map<String, ArrayList> tmpListCommandProtocol = new ConcurrentHashMap<String, ArrayList>();
        // Each child of Protocol names a protocol and holds its commands separated by ";"; for
        // example a child X with value A;B tracks A and B for X.
        Vector<DictionaryNode> vtListProtocol = ndProtocol.getChildList();
        for (DictionaryNode protocol : vtListProtocol) {
            String strProtocol = protocol.mstrName;
            String strCommands = protocol.mstrValue;
            ArrayList list = new ArrayList();
            String[] strListCommand = StringUtil.toStringArray(strCommands, ";");
            for (String s : strListCommand) {
                list.add(s);
            }
            tmpListCommandProtocol.put(strProtocol, list);
        }

        // The map is swapped in whole, only after it is fully built.
        listCommandProtocol = tmpListCommandProtocol;

        //Khoi tao ket noi database neu can
        db.fillParameter(config.getChildIgnoreCase("Database"));

        //Khoi tao gia tri cho cleaner
        miCleanSize = GWUtil.parseInt(config.getStringIgnoreCase("clean-size"), 1000);
        miKeepDuration = GWUtil.parseInt(config.getStringIgnoreCase("clean-keep-duration"), 60000);
        miCleanInterval = GWUtil.parseInt(config.getStringIgnoreCase("clean-interval"), 60000);
        final Object waitObject= new Object();
        //Khoi tao thread cleaner
        Runnable cleaner = new Runnable(){
            // The loop reads isOpen from the gateway manager as soon as it starts, so
            // setGatewayManager must come before init.
            public void run() {
                log.debug("Clean thread is started");
                try{
                    while(getGatewayManager().isOpen()){
                        long t=System.currentTimeMillis();
                        //clean
                        if(listLockTable.size() > miCleanSize){
                            Map<LockKey, LockKey> listNewLockTable= new ConcurrentHashMap();
                            synchronized (listLockTable){
                                for(Map.Entry<LockKey, LockKey> e: listLockTable.entrySet()){
                                    if(t-e.getValue().lastTime< miKeepDuration){
                                        listNewLockTable.put(e.getKey(), e.getValue());
                                    }
                                }
                            }

                            listLockTable=listNewLockTable;
                        }
                        synchronized (waitObject){
                            // Waits up to the clean interval; nothing notifies waitObject, so the
                            // loop ends only when the manager is closed at the next check, or on
                            // an interrupt.
                            waitObject.wait(miCleanInterval);
                        }

                    }
                }catch(InterruptedException ex){
                    log.error("Clean thread is interrupted",ex);
                }
                log.debug("Clean thread is stopped");
            }
        };
        new Thread(cleaner, "Command Filter - Cleaner Thread").start();
    }

    /**
     * @param msgContext
     * @throws Exception
     */
    public void invoke(MessageContext msgContext) throws Exception {
        //Xet neu khong phai loai giao thuc can xu ly ma ra tracking thi bo qua
        String strServerType = StringUtil.nvl(msgContext.getAttribute("$server_type"), "");
        // An unlisted protocol, an untracked command, an empty $USERID or a user without a delay
        // returns at once with no check.
        if (!listCommandProtocol.containsKey(strServerType)) {
            return;
        }
        ArrayList listCommand = listCommandProtocol.get(strServerType);
        if (!listCommand.contains(msgContext.getCommand())) {
            return;
        }

        String strUserId = msgContext.getPropertyNvl("$USERID", "");
        if ("".equals(strUserId)) {
            return;
        }

        if (!listUserFilterable.containsKey(strUserId)) {
            return;
        }
        //Lay duoc thoi gian lock
        int iDuration = listUserFilterable.get(strUserId);

        String strUserName = msgContext.getPropertyNvl("$USERNAME", "");
        //Lay isdn
        String strIsdn = msgContext.getIsdn();
        //Lay doi tuong lock
        LockKey key= new LockKey(strUserName,strServerType,strIsdn);
        // computeIfAbsent hands every thread with the same key the same stored object, whose
        // lastTime the synchronized block reads and sets.
        LockKey lockObject=listLockTable.computeIfAbsent(key, k -> k.duplicate());
        //Thuc hien cau truc lock
        synchronized (lockObject) { //Phan biet lock cho user trong nay, muc cho phep lock lon nhat la (so nguoi dung * so subscriber * so protocol)
            try {
                //Kiem tra database roi khoi tao lock time
                long lastTime = lockObject.lastTime;
                //Xem neu lastTime > 0
                if (lastTime > 0) {
                    // Example: with a 5000 ms delay and a last use 3000 ms ago, 3000 < 5000 so it
                    // throws; a last use 6000 ms ago moves on to the database check.
                    if (System.currentTimeMillis() - lastTime < iDuration) { //Neu trong thoi gian ma loc
                        throw new CommandFailureException("Debit subscriber too fast");
                    }
                }
                // One connection and its statements serve every key, so one caller at a time uses
                // them.
                synchronized (this) {
                    //Kiem tra trong database
                    ResultSet rs = null;
                    try {
                        // The query finds a row for this user id, ISDN and protocol whose
                        // LAST_TIME lies within iDuration of now; every value, times included, is
                        // bound as a string of milliseconds.
                        getConnection();
                        stmtSelect.setString(1, strUserId);
                        stmtSelect.setString(2, strIsdn);
                        stmtSelect.setString(3, strServerType);
                        stmtSelect.setString(4, String.valueOf(System.currentTimeMillis()));
                        stmtSelect.setString(5, String.valueOf(iDuration));
                        rs = stmtSelect.executeQuery();
                        if (rs.next()) {
                            throw new CommandFailureException("Debit subscriber too fast");
                        }
                    } catch (SQLException ex) {
                        // Dropping the connection and statements makes the next getConnection open
                        // fresh ones.
                        closeConnection();
                        throw new CommandFailureException("TECHNICAL PROBLEMS");
                    } catch (AppException ex) {
                        closeConnection();
                        throw new CommandFailureException("TECHNICAL PROBLEMS");
                    } finally {
                        Database.closeObject(rs);
                    }

                    //Thuc hien update record, neu ko an toan lap thi se cho phep lap o cac thread khac nhau :(
                    lockObject.lastTime = System.currentTimeMillis();
                    try {
                        getConnection();
                        stmtUpdate.setString(1, String.valueOf(lockObject.lastTime));
                        stmtUpdate.setString(2, strUserId);
                        stmtUpdate.setString(3, strIsdn);
                        stmtUpdate.setString(4, strServerType);
                        stmtUpdate.executeUpdate();
                        // No row updated means this combination was never stored, so a row is
                        // inserted instead.
                        if (stmtUpdate.getUpdateCount() <= 0) {
                            stmtInsert.setString(1, strUserId);
                            stmtInsert.setString(2, strIsdn);
                            stmtInsert.setString(3, strServerType);
                            stmtInsert.setString(4, String.valueOf(lockObject.lastTime));
                            stmtInsert.executeUpdate();
                        }
                        commit();//moi thao tac deu commit
                    } catch (SQLException ex) {
                        closeConnection();
                        throw new CommandFailureException("TECHNICAL PROBLEMS");
                    } catch (AppException ex) {
                        closeConnection();
                        throw new CommandFailureException("TECHNICAL PROBLEMS");
                    }
                }
            } finally {
            }
        }

    }
 
    private Connection lastConnection = null;
    private PreparedStatement stmtSelect = null;
    private PreparedStatement stmtUpdate = null;
    private PreparedStatement stmtInsert = null;

    /**
     * Opens one connection on first use and prepares the three statements on it; later calls reuse
     * them until closeConnection.
     */
    public Connection getConnection() throws AppException, SQLException {
        if (lastConnection == null) { // cs 1 connection
            lastConnection = db.getDBConnectionDirect();
            stmtInsert = lastConnection.prepareStatement("INSERT INTO FILTER_COMMAND VALUES (?,?,?,?) ");
            stmtSelect = lastConnection.prepareStatement("SELECT 1 FROM FILTER_COMMAND WHERE USER_ID = ? AND ISDN= ? AND SERVER_TYPE=? AND ? - LAST_TIME < ?");
            stmtUpdate = lastConnection.prepareStatement("UPDATE FILTER_COMMAND SET LAST_TIME=? WHERE USER_ID = ? AND ISDN= ? AND SERVER_TYPE=?");
        }
        return lastConnection;
    }

    public void closeConnection() {
        if (lastConnection != null) {
            Database.closeObject(stmtSelect);
            Database.closeObject(stmtUpdate);
            Database.closeObject(stmtInsert);
            Database.closeObject(lastConnection);
            lastConnection = null;
        }
    }

    /**
     * Does nothing while no connection is open.
     */
    public void commit() throws SQLException {
        if (lastConnection != null) {
            lastConnection.commit();
        }
    }

    public void setGatewayManager(GatewayManager gatewayManager) {
        this.gatewayManager = gatewayManager;
    }


    /**
     * Rebuilds the user delays from the users of the policy named $FILTER_COMMAND_DELAY, matched
     * without regard to case; the range column holds seconds.
     */
    public void syncData(Connection cn, int option) throws Exception {
        //Doc du lieu va reload lai
        String strSQL = " select pu.user_id, pu.range " +
                " from gw_policy pol, gw_policy_user pu " +
                " where pol.pol_id = pu.pol_id " +
                "   and upper(pol.name) = '$FILTER_COMMAND_DELAY' ";
        Vector<Vector<String>> vtResult = Database.executeQuery(cn, strSQL);
        Map<String, Integer> mpUDTemp = new ConcurrentHashMap<String, Integer>();
        for (Vector<String> vtRow : vtResult) {
            String strUserId = vtRow.get(0);
            String strParamPolicy = vtRow.get(1);
            Integer delay = null;
            try {
                // Example: a range of 5 gives 5000 ms. Zero, negative or unparsable ranges leave
                // the user out, so that user is not throttled; a parse failure is logged.
                delay = Integer.parseInt(strParamPolicy) * 1000;
                if (delay > 0) {
                    mpUDTemp.put(strUserId, delay);
                }
            } catch (Exception ex) {
                log.error("Parse command delay failed. Value={}", strParamPolicy, ex);
            }
        }
        // Swapped in whole, so invoke sees either the old map or the new one.
        listUserFilterable = mpUDTemp;
    }
}
