/*
 * Reads gateway configuration and per-user permissions from a relational database over the one
 * JDBC connection the component holds in mCn. init() or setConnection() must supply that
 * connection before any query method runs. free() closes it and replaces the authenticator, so the
 * connection and the authenticator share one lifecycle. Most queries go through
 * Database.executeQuery, or through the private executeQuery helper that binds string parameters
 * in order, and each row Vector is turned into value objects, maps or string lists with null
 * columns replaced by empty strings. queryUserRight combines the authenticator's group list with
 * command, server, route and policy queries into one UserRight.
 */
package meldevel.gateway.core.component;

import com.meldevel.database.Database;
import com.meldevel.thread.Storage;
import com.meldevel.thread.ThreadInfo;
import com.meldevel.thread.ThreadLister;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.ServerInfo;
import meldevel.gateway.commons.ServerTypeInfo;
import meldevel.gateway.core.GatewayAuthenticator;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.gw.CommandRecord;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.UserRight;
import meldevel.gateway.util.BlockingCounter;
import meldevel.gateway.util.GatewayDBStorage;

/**
 * A GWComponent whose manager supplies the pooled connection, the application name, the optional
 * domain filter and the user-priority store that these queries read or feed.
 */
public class GWDataLayer extends GWComponent {

    private static final Logger log = LoggerFactory.getLogger(GWDataLayer.class);

    /**
     * The single connection shared by every query here. It is null before init() and after free(),
     * so methods that call mCn directly throw NullPointerException in that state.
     */
    private Connection mCn;
    private GatewayAuthenticator authenticator = new GatewayAuthenticator();

    /**
     * Connection group name handed to the manager's getConnection in init(); it is fixed at
     * construction.
     */
    private String group;

    public GWDataLayer(GatewayManager gateway, String group) {
        super(gateway);
        this.group = group;
    }

    /**
     * Collects every descendant of a group, not just its direct children, by recursing on each
     * child id. The order is depth-first: for parent 1 with children 2 and 3, where 2 has child 5,
     * the result is [2, 5, 3]. Null ids become empty strings.
     */
    private static Vector queryChildGroup(Connection cn, String strGroupID) throws Exception {
        Vector vtGroup = new Vector();

        String strSQL = "SELECT GROUP_ID FROM AM_GROUP WHERE PARENT_ID=" + strGroupID;
        Vector vt = Database.executeQuery(cn, strSQL);
        Vector vtRow;

        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            vtRow = (Vector) vt.elementAt(iIndex);
            strGroupID = StringUtil.nvl(vtRow.elementAt(0), "");
            vtGroup.add(strGroupID);
            vtGroup.addAll(queryChildGroup(cn, strGroupID));
        }

        return vtGroup;
    }

    /**
     * Prepares strSQL on mCn, binds each element of params as a string, and returns the rows from
     * Database.convertToVector as a Vector of row Vectors. The statement is closed in finally even
     * when the query throws.
     */
    private Vector executeQuery(String strSQL, String... params) throws Exception {
        PreparedStatement stmt = null;

        try {
            stmt = mCn.prepareStatement(strSQL);

            // JDBC parameters are 1-based, so params[0] fills the first '?' in text order. Callers
            // must pass values in the order their placeholders appear in the assembled SQL.
            for (int i = 0; i < params.length; i++) {
                stmt.setString(i + 1, params[i]);
            }

            return Database.convertToVector(stmt.executeQuery());
        } finally {
            Database.closeObject(stmt);
        }
    }

    @Override
    public void init() throws Exception {
        // Opens a connection only when none is held, so a second init() keeps the current
        // connection instead of leaking a new one.
        if (mCn == null) {
            mCn = getManager().getConnection(group);
            log.debug("init Connection: {}/{}", mCn.hashCode(), mCn.getWarnings());
        }
    }

    public GatewayAuthenticator getAuthenticator() {
        // The authenticator is given the connection lazily, on the first call after init() or
        // setConnection(). free() replaces it with a fresh one that has no connection yet.
        if (authenticator.getConnection() == null && mCn != null) {
            authenticator.setConnection(mCn);
        }
        return authenticator;
    }

    /**
     * Logs the connection's identity and warnings, closes it, and clears mCn so that a later
     * init() opens a new one. If reading the warnings fails, a fixed message is logged instead and
     * the close still goes ahead.
     */
    public void free() {
        if (mCn != null) {
            try{
                log.debug("free Connection: {}/{}", mCn.hashCode(), mCn.getWarnings());
            }catch (SQLException ex){
                log.debug("free Connection: {}/{}", mCn.hashCode(), "Failed to get warning");
            }
        }
        Database.closeObject(mCn);
        mCn = null;
        // Setting mCn to null and replacing the authenticator keep it from holding the just-closed
        // connection. The next getAuthenticator() call binds it to whatever connection is current
        // then.
        authenticator = new GatewayAuthenticator();
    }

    /**
     * Copies the user's PRIORITY column into the manager's priority table.
     */
    public void syncUserPriority(String strUserID) throws Exception {
        String strSQL = "SELECT PRIORITY FROM AM_USER WHERE USER_ID=?";
        PreparedStatement stmt = null;

        try {
            stmt = mCn.prepareStatement(strSQL);
            stmt.setString(1, strUserID);
            ResultSet rs = stmt.executeQuery();

            // Only the first matching row is used. If the user has no row, the manager's stored
            // priority is left as it was.
            if (rs.next()) {
                getManager().setUserPriority(strUserID, rs.getInt(1));
            }

            rs.close();
        } finally {
            Database.closeObject(stmt);
        }
    }

    /**
     * Turns every row of gw_dispatcher_type into a ServerTypeInfo, with id, name and description
     * in column order and null columns as empty strings. An empty table yields an empty Vector.
     */
    public Vector<ServerTypeInfo> loadServerTypeInfo() throws Exception {
        Vector vt;
        Vector vtRow, vtServer;
        ServerTypeInfo server;

        vt = Database.executeQuery(mCn, "select dsp_type_id,name,description from gw_dispatcher_type");
        vtServer = new Vector();

        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            vtRow = (Vector) vt.elementAt(iIndex);
            server = new ServerTypeInfo();
            server.mstrID = StringUtil.nvl(vtRow.elementAt(0), "");
            server.mstrName = StringUtil.nvl(vtRow.elementAt(1), "");
            server.mstrDescription = StringUtil.nvl(vtRow.elementAt(2), "");
            vtServer.add(server);
        }

        return vtServer;
    }

    /**
     * Same row-to-object mapping as loadServerTypeInfo, applied to GW_SERVER and producing
     * ServerInfo entries.
     */
    public Vector<ServerInfo> loadServerInfo() throws Exception {
        Vector vt;
        Vector vtRow, vtServer;
        ServerInfo server;

        vt = Database.executeQuery(mCn, "SELECT SRV_ID,NAME,DESCRIPTION FROM GW_SERVER");
        vtServer = new Vector();

        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            vtRow = (Vector) vt.elementAt(iIndex);
            server = new ServerInfo();
            server.mstrID = StringUtil.nvl(vtRow.elementAt(0), "");
            server.mstrName = StringUtil.nvl(vtRow.elementAt(1), "");
            server.mstrDescription = StringUtil.nvl(vtRow.elementAt(2), "");
            vtServer.add(server);
        }

        return vtServer;
    }

    public Connection getConnection() {
        return mCn;
    }

    /**
     * The caller's connection is adopted only after free() has closed and discarded the current
     * one.
     */
    public void setConnection(Connection cn) {
        // free() closes the previous connection and also gives a fresh authenticator.
        free();
        mCn = cn;
    }

    /**
     * Closes out sessions of this application that were left open. It resolves the application id
     * by comparing UPPER(NAME) with the manager's application name, then marks matching GW_SESSION
     * rows as closed.
     */
    public void updateUnclosedSession() throws Exception {
        Vector vtRow;
        String strAppId;
        Statement stmt = null;

        try {
            vtRow = Database.executeQuery(
                    mCn, "SELECT APP_ID FROM GW_APP WHERE UPPER(NAME) = '" + getManager().getAppName() + "'"
            );

            // Only the first matching application row is used. When there is none, or its id is
            // blank, no update is issued.
            if (vtRow.size() >= 1) {
                strAppId = StringUtil.nvl(((Vector) vtRow.get(0)).get(0), "");

                if (strAppId.length() > 0) {
                    stmt = mCn.createStatement();
                    // In Oracle date arithmetic SYSDATE-30 is thirty days ago, so only sessions
                    // opened within the last thirty days that have no CLOSE_REASON get CLOSE_TIME,
                    // STATUS=1 and CLOSE_REASON=6.
                    stmt.executeUpdate("UPDATE GW_SESSION SET CLOSE_TIME=SYSDATE,STATUS=1,CLOSE_REASON=6 WHERE OPEN_TIME>SYSDATE-30 AND CLOSE_REASON IS NULL AND APP_ID = " + strAppId);
                }
            }
        } finally {
            Database.closeObject(stmt);
        }
    }

    /**
     * Lists every dispatcher and gateway of this application whose STARTUP_TYPE is above zero, as
     * ThreadInfo objects bound to the given lister. Id, name, class name and startup type are read
     * in that column order, with nulls as empty strings.
     */
    public List<ThreadInfo> getGatewayDispatcherThreads(ThreadLister lister) throws Exception {
        Statement stmtThread = null;
        ResultSet rsThread = null;
        String strSQL;
        List<ThreadInfo> vtThread = null;
        ThreadInfo ti;

        try {
            vtThread = new ArrayList();

            // UNION ALL keeps rows from both tables even when a dispatcher and a gateway share an
            // id, and the trailing ORDER BY ID sorts the merged list rather than only the second
            // query.
            strSQL =
                    " SELECT GD.DSP_ID ID,GD.NAME,GD.CLASS_NAME,GD.STARTUP_TYPE  FROM GW_DISPATCHER GD,GW_APP GA " +
                            " WHERE GD.STARTUP_TYPE > 0 " +
                            " AND GD.APP_ID = GA.APP_ID " +
                            " AND GA.NAME = '" + getManager().getAppName() + "'" +
                            " UNION ALL " +
                            " SELECT GG.GATEWAY_ID ID,GG.NAME,GG.CLASS_NAME,GG.STARTUP_TYPE " +
                            " FROM GW_GATEWAY GG,GW_APP GA " +
                            " WHERE GG.STARTUP_TYPE > 0 " +
                            " AND GG.APP_ID = GA.APP_ID " +
                            " AND GA.NAME = '" + getManager().getAppName() + "'" +
                            " ORDER BY ID "
            ;

            stmtThread = mCn.createStatement();
            rsThread = stmtThread.executeQuery(strSQL);

            while (rsThread.next()) {
                ti = new ThreadInfo(lister);
                ti.mstrThreadID = StringUtil.nvl(rsThread.getString(1), "");
                ti.mstrThreadName = StringUtil.nvl(rsThread.getString(2), "");
                ti.mstrClassName = StringUtil.nvl(rsThread.getString(3), "");
                ti.mstrStartupType = StringUtil.nvl(rsThread.getString(4), "");
                vtThread.add(ti);
            }
        } finally {
            Database.closeObject(rsThread);
            Database.closeObject(stmtThread);
        }

        return vtThread;
    }

    /**
     * Returns the gateway type id of the given gateway, or null unless the join yields exactly one
     * row.
     */
    public String getGatewayClass(String strGatewayId) throws Exception {
        String strSQL = "select a.gw_type_id from gw_gateway_type a,gw_gateway b where (b.gateway_id = ?) and (a.gw_type_id = b.gw_type_id)";

        Vector vt = executeQuery(strSQL, strGatewayId);

        if (vt != null && vt.size() == 1) {
            Vector vtRow = (Vector) vt.elementAt(0);
            return (String) vtRow.elementAt(0);
        } else {
            return null;
        }
    }

    /**
     * Unlike getGatewayClass, this returns the first row's type id whenever at least one row
     * exists, and null only when there are none.
     */
    public String getDispatcherClass(String strDispatcherId) throws Exception {
        String strSQL =
                "select a.dsp_type_id " +
                        "from gw_dispatcher_type a," +
                        "gw_dispatcher b " +
                        "where(b.dsp_id = ?)" +
                        "and(a.dsp_type_id = b.dsp_type_id)";
        Vector vt = executeQuery(strSQL, strDispatcherId);

        if (vt.size() > 0) {
            Vector vtRow = (Vector) vt.elementAt(0);
            return (String) vtRow.elementAt(0);
        } else {
            return null;
        }
    }

    /**
     * Builds a map of the active commands (NVL(status,0)=1) for the gateway's type, keyed by
     * command name. The domain clause is appended only when the manager has a domain.
     */
    public Map<String, CommandRecord> getCommandRight(String strGatewayId) throws Exception {
        String strSQL;
        Vector vt, vtRow;
        Map<String, CommandRecord> mpTempedCommand;
        CommandRecord rec;

        strSQL =
                "SELECT gcc.command, gc.description, gc.cmd_id " +
                        "FROM gw_command gc, " +
                        "gw_gateway_type_command gcc, " +
                        "gw_gateway g " +
                        "WHERE NVL (gc.status, 0) = 1 " +
                        "AND gcc.cmd_id = gc.cmd_id " +
                        "AND gcc.gw_type_id = g.gw_type_id " +
                        "AND g.gateway_id = ?" +
                        (getManager().getDomain() != null ? " and gc.domain='" + getManager().getDomain() + "'" : "");
        vt = executeQuery(strSQL, strGatewayId);

        mpTempedCommand = new HashMap<String, CommandRecord>();

        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            vtRow = (Vector) vt.elementAt(iIndex);
            rec = new CommandRecord();
            // Keys are lower-cased, so "Login" and "LOGIN" collide. A later row then replaces the
            // earlier CommandRecord in the map.
            rec.strCommand = StringUtil.nvl(vtRow.elementAt(0), "").toLowerCase();
            rec.strDescription = StringUtil.nvl(vtRow.elementAt(1), "");
            rec.strCommandID = StringUtil.nvl(vtRow.elementAt(2), "");
            mpTempedCommand.put(rec.strCommand, rec);
        }

        return mpTempedCommand;
    }

    /**
     * Returns the distinct users allowed on a gateway: those linked directly in GW_GATEWAY_USER,
     * plus every member of each group attached to the gateway and of all their descendant groups.
     */
    public Vector<String> getUserGranted(String strGatewayId) throws Exception {
        Vector vtGroup = new Vector();

        String strSQL;
        Vector vt, vtRow;
        String strGroupID;
        Vector<String> vtValue;

        strSQL = "SELECT GROUP_ID FROM GW_GATEWAY_GROUP WHERE GATEWAY_ID=?";
        vt = executeQuery(strSQL, strGatewayId);

        synchronized (vtGroup) {
            for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
                vtRow = (Vector) vt.elementAt(iIndex);

                strGroupID = StringUtil.nvl(vtRow.elementAt(0), "");
                vtGroup.add(strGroupID);
                // Each attached group is followed by its whole subtree from queryChildGroup, so a
                // user in a nested group is still included.
                vtGroup.addAll(queryChildGroup(mCn, strGroupID));
            }
        }

        // The ids are joined with commas: groups 10 and 11 give "10,11" once the trailing comma is
        // removed. An empty list leaves the builder empty.
        StringBuilder strGroup = new StringBuilder();
        for (int iIndex = 0; iIndex < vtGroup.size(); iIndex++) {
            strGroup.append((String) vtGroup.elementAt(iIndex)).append(",");
        }

        //remove comma
        if (strGroup.length() > 0) {
            strGroup.deleteCharAt(strGroup.length() - 1);
        }

        strSQL = " SELECT DISTINCT USER_ID FROM (SELECT USER_ID FROM GW_GATEWAY_USER WHERE GATEWAY_ID=?";
        // The group branch is added only when groups exist, which keeps an empty IN () out of the
        // SQL. Without groups only direct gateway users are returned. The single '?' is the
        // gateway id in both forms.
        if (strGroup.length() > 0) {
            strSQL += " UNION SELECT DISTINCT SU.USER_ID FROM AM_USER SU,AM_GROUP_USER SGU";
            strSQL += " WHERE SU.USER_ID=SGU.USER_ID AND SGU.GROUP_ID IN (" + strGroup.toString() + "))";
        } else {
            strSQL += ")";
        }

        vt = executeQuery(strSQL, strGatewayId);
        vtValue = new Vector<String>();

        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            vtRow = (Vector) vt.elementAt(iIndex);
            vtValue.add(StringUtil.nvl(vtRow.get(0), ""));
        }

        return vtValue;
    }

    /**
     * Assembles a UserRight for one user on the gateway threadID: group ids, granted commands,
     * servers, route values per route type, policy values and dispatcher types, each from its own
     * query over mCn.
     */
    public UserRight queryUserRight(String strUserID, String threadID) throws Exception {
        UserRight userright = new UserRight();

        String strGroup;
        String strSQL;
        Vector vt, vtRow, vtGroup;
        String[] strValue;
        PreparedStatement stmt;
        Vector keyData;
        String strSQLKeyType;
        Vector vtKey;

        // getAuthenticator() first ensures the authenticator has a connection. Only the first
        // column of each returned row is kept as a group id.
        vtGroup = getAuthenticator().queryGroupList(strUserID, 1);
        userright.mvtGrantedGroup = new CopyOnWriteArrayList<>();

        for (int iIndex = 0; iIndex < vtGroup.size(); iIndex++) {
            vtRow = (Vector) vtGroup.elementAt(iIndex);
            userright.mvtGrantedGroup.add(vtRow.elementAt(0));
        }

        strGroup = StringUtil.join(userright.mvtGrantedGroup, ",");
        // This is the inner query: command ids granted to the user directly, plus those granted to
        // any of the user's groups when there are groups. It is embedded below as an IN subquery.
        strSQL = " SELECT CMD_ID FROM GW_COMMAND_USER WHERE USER_ID=?";

        if (strGroup.length() > 0) {
            strSQL += " UNION SELECT CMD_ID FROM GW_COMMAND_GROUP WHERE GROUP_ID IN (" + strGroup + ")";
        }

        // The outer query keeps only active commands that belong to the type of gateway threadID
        // and match the domain if one is set.
        strSQL = "SELECT gcc.command " +
                "FROM gw_command gc, " +
                "gw_gateway_type_command gcc, " +
                "gw_gateway g " +
                "WHERE NVL (gc.status, 0) = 1" +
                (getManager().getDomain() != null ? " and gc.domain='" + getManager().getDomain() + "' " : " ") +
                "AND gcc.cmd_id = gc.cmd_id " +
                "AND gcc.gw_type_id = g.gw_type_id " +
                "AND g.gateway_id = ? " +
                "AND gcc.cmd_id IN (" + strSQL + ")";

        // The gateway id placeholder precedes the subquery in the SQL text, so threadID is bound
        // first and strUserID second.
        vt = executeQuery(strSQL, threadID, strUserID);
        userright.mvtGrantedCommand = new CopyOnWriteArrayList<>();

        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            vtRow = (Vector) vt.elementAt(iIndex);
            userright.mvtGrantedCommand.add(StringUtil.nvl(vtRow.elementAt(0), "").toLowerCase());
        }

        // Servers granted to the user directly or through any group. DISTINCT merges a server
        // reached both ways.
        strSQL = "SELECT DISTINCT SRV_ID FROM (SELECT SRV_ID FROM GW_SERVER_USER WHERE USER_ID=?";

        if (strGroup.length() > 0) {
            strSQL += " UNION SELECT SRV_ID FROM GW_SERVER_GROUP WHERE GROUP_ID IN (" + strGroup + "))";
        } else {
            strSQL += ")";
        }

        vt = executeQuery(strSQL, strUserID);
        userright.mvtGrantedServer = new CopyOnWriteArrayList<>();

        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            vtRow = (Vector) vt.elementAt(iIndex);
            userright.mvtGrantedServer.add(vtRow.elementAt(0));
        }

        // Route types come back in POS_ORDER. Each one gets its own execution of the route-value
        // query below.
        strSQLKeyType = "SELECT ROUTE_TYPE_ID,NAME FROM GW_ROUTE_TYPE ORDER BY POS_ORDER ASC";

        vtKey = Database.executeQuery(mCn, strSQLKeyType);

        //Matching key that has more long alphabet is more prior than key that has less.
        strSQL = " SELECT DISTINCT ROUTE_VAL FROM(" +
                "SELECT GKD.ROUTE_VALUE ROUTE_VAL " +
                "FROM GW_ROUTE_USER GKU," +
                "GW_ROUTE GK," +
                "GW_ROUTE_DETAIL GKD " +
                "WHERE NVL(GK.STATUS,0)=1 " +
                "AND GKD.ROUTE_ID=GK.ROUTE_ID " +
                "AND GKU.ROUTE_ID=GK.ROUTE_ID " +
                "AND GKU.USER_ID=? " +
                "AND GK.ROUTE_TYPE_ID=?";

        // When groups exist the closing parenthesis comes after the group branch, and a third
        // placeholder for the route type is introduced.
        if (strGroup.length() > 0) {
            strSQL += " UNION ALL SELECT GKD.ROUTE_VALUE ROUTE_VAL " +
                    "FROM GW_ROUTE_GROUP GKG," +
                    "GW_ROUTE GK," +
                    "GW_ROUTE_DETAIL GKD " +
                    "WHERE NVL(GK.STATUS,0)=1 " +
                    "AND GKD.ROUTE_ID=GK.ROUTE_ID " +
                    "AND GKG.ROUTE_ID=GK.ROUTE_ID " +
                    "AND GKG.GROUP_ID IN (" + strGroup + ")" +
                    " AND GK.ROUTE_TYPE_ID=?)";
        } else {
            strSQL += ")";
        }

        // Ordering by LENGTH descending puts longer route values first in each list, so a caller
        // that scans in order meets the more specific value first.
        strSQL += " ORDER BY LENGTH(ROUTE_VAL) DESC";

        // One prepared statement is reused for every route type, and the finally block closes it
        // once the loop ends or fails.
        stmt = mCn.prepareStatement(strSQL);
        userright.mvtGrantedKey = new HashMap<>();

        try {
            for (int i = 0; i < vtKey.size(); i++) {
                vtRow = (Vector) vtKey.elementAt(i);

                strValue = new String[1];
                strValue[0] = (String) vtRow.elementAt(0);
                stmt.setString(1, strUserID);
                stmt.setString(2, strValue[0]);

                // The third parameter exists only in the group form of the SQL. Binding it
                // otherwise would fail with a parameter index error.
                if (strGroup.length() > 0) {
                    stmt.setString(3, strValue[0]);
                }

                keyData = Database.convertToVector(stmt.executeQuery());
                Vector vtRouteValue = new Vector();

                for (int iIndex = 0; iIndex < keyData.size(); iIndex++) {
                    Vector vtRow2 = (Vector) keyData.elementAt(iIndex);
                    vtRouteValue.add(vtRow2.elementAt(0));
                }

                // The map key is the route type NAME (column 1), not its id. A type with no values
                // still gets an empty Vector.
                userright.mvtGrantedKey.put(vtRow.elementAt(1), vtRouteValue);
            }
        } finally {
            Database.closeObject(stmt);
        }

        strSQL =
                " SELECT DISTINCT pu.range FROM GW_POLICY pol,GW_POLICY_USER pu  " +
                        "WHERE pol.pol_id = pu.pol_id  AND pu.user_id = ?" +
                        (getManager().getDomain() != null ? " and pol.domain='" + getManager().getDomain() + "' " : " ") +
                        "AND pol.name = '" + "$COMMAND_THRESHOLD" + "'"
        ;

        vt = executeQuery(strSQL, strUserID);
        long lValue;

        // A threshold is taken only when exactly one distinct range exists. Zero or several ranges
        // give -1, and a non-numeric range also leaves -1: "500" gives 500, while "abc" gives -1.
        if (vt.size() != 1) {
            userright.miMillisecPerCommand = -1;
        } else {
            Vector vtValue = (Vector) vt.get(0);
            lValue = -1;

            try {
                String strRange = StringUtil.nvl(vtValue.get(0), "");
                lValue = Long.parseLong(strRange);
            } catch (Exception ex) {
            }

            userright.miMillisecPerCommand = lValue;
        }

        strSQL =
                " SELECT DISTINCT pu.range FROM GW_POLICY pol,GW_POLICY_USER pu  " +
                        "WHERE pol.pol_id = pu.pol_id  AND pu.user_id = ?" +
                        (getManager().getDomain() != null ? " and pol.domain='" + getManager().getDomain() + "' " : " ") +
                        "AND pol.name = '" + "$TPS" + "'"
        ;

        vt = executeQuery(strSQL, strUserID);

        if (vt.size() != 1) {
            userright.miTps = -1;
        } else {
            Vector vtValue = (Vector) vt.get(0);
            lValue = -1;

            try {
                String strRange = StringUtil.nvl(vtValue.get(0), "");
                lValue = Long.parseLong(strRange);
            } catch (Exception ex) {
            }

            userright.miTps = lValue;
        }

        strSQL =
                " SELECT DISTINCT pu.range FROM GW_POLICY pol,GW_POLICY_USER pu  " +
                        "WHERE pol.pol_id = pu.pol_id  AND pu.user_id = ?" +
                        (getManager().getDomain() != null ? " and pol.domain='" + getManager().getDomain() + "' " : " ") +
                        "AND pol.name = '" + "$WARNING_TPS" + "'"
        ;

        vt = executeQuery(strSQL, strUserID);

        if (vt.size() != 1) {
            userright.miWarningTps = -1;
        } else {
            Vector vtValue = (Vector) vt.get(0);
            lValue = -1;

            try {
                String strRange = StringUtil.nvl(vtValue.get(0), "");
                lValue = Long.parseLong(strRange);
            } catch (Exception ex) {
            }

            userright.miWarningTps = lValue;
        }

        strSQL =
                " SELECT DISTINCT pu.range FROM GW_POLICY pol,GW_POLICY_USER pu  " +
                        "WHERE pol.pol_id = pu.pol_id  AND pu.user_id = ?" +
                        (getManager().getDomain() != null ? " and pol.domain='" + getManager().getDomain() + "' " : " ") +
                        "AND pol.name = '" + "$OVERLOAD_ACTION" + "'"
        ;

        vt = executeQuery(strSQL, strUserID);

        if (vt.size() != 1) {
            // The range must match an OVERLOAD_ACTION constant name exactly, because valueOf is
            // case-sensitive. A missing, duplicated or unknown value gives REJECT.
            userright.miOverloadAction = Gateway.OVERLOAD_ACTION.REJECT;
        } else {
            Vector vtValue = (Vector) vt.get(0);
            Gateway.OVERLOAD_ACTION overloadAction = Gateway.OVERLOAD_ACTION.REJECT;

            try {
                String strRange = StringUtil.nvl(vtValue.get(0), "");
                overloadAction = Gateway.OVERLOAD_ACTION.valueOf(strRange);
            } catch (Exception ex) {
            }

            userright.miOverloadAction = overloadAction;
        }

        strSQL =
                " SELECT DISTINCT pu.range FROM GW_POLICY pol,GW_POLICY_USER pu  " +
                        "WHERE pol.pol_id = pu.pol_id  AND pu.user_id = ?" +
                        (getManager().getDomain() != null ? " and pol.domain='" + getManager().getDomain() + "' " : " ") +
                        "AND pol.name = '" + "$THREAD_NUMBER" + "'"
        ;

        vt = executeQuery(strSQL, strUserID);

        // threadNumber is set only for a single range that parses to a positive int. Otherwise the
        // field keeps whatever value UserRight starts with.
        if (vt.size() != 1) {
        } else {
            Vector vtValue = (Vector) vt.get(0);
            int iThreadNumber;

            try {
                String strRange = StringUtil.nvl(vtValue.get(0), "");
                iThreadNumber = Integer.parseInt(strRange);

                if (iThreadNumber > 0) {
                    userright.threadNumber = new BlockingCounter(iThreadNumber);
                }
            } catch (Exception ex) {
            }
        }

        // miMillisecPerCommand and miTps are reset here and set again by the loop below, so their
        // final values come from that loop, not from the single-value queries above. Without a
        // $TPS row miTps ends as 0, not -1.
        userright.mpExtPolicy = new HashMap<>();
        userright.miMillisecPerCommand = -1;
        userright.miTps = 0;

        strSQL =
                " SELECT DISTINCT pol.name, pu.range FROM GW_POLICY pol,GW_POLICY_USER pu  " +
                        "WHERE pol.pol_id = pu.pol_id  AND pu.user_id = ?" +
                        (getManager().getDomain() != null ? " and pol.domain='" + getManager().getDomain() + "' " : " ");

        // Every policy of the user, filtered by domain, goes into mpExtPolicy by name. Duplicate
        // names keep the range of the row read last.
        vt = executeQuery(strSQL, strUserID);

        for (int i = 0; i < vt.size(); i++) {
            vtRow = (Vector) vt.get(i);
            String name = StringUtil.nvl(vtRow.get(0), "");
            String range = StringUtil.nvl(vtRow.get(1), "");
            userright.mpExtPolicy.put(name, range);

            // Names are matched ignoring case. If several rows match, the last one parsed wins,
            // and an unparsable range gives -1 for the threshold and 0 for TPS.
            if (name.equalsIgnoreCase("$COMMAND_THRESHOLD")) {
                lValue = -1;

                try {
                    lValue = Long.parseLong(range);
                } catch (Exception ex) {
                }

                userright.miMillisecPerCommand = lValue;
            } else if (name.equalsIgnoreCase("$TPS")) {
                long tps = 0;
                try {
                    tps = Long.parseLong(range);
                } catch (Exception ex) {
                }

                userright.miTps = tps;
            }
        }

        // Load list of dispatcher type that user is granted.
        List vtGrantedDspType = null;
        // NVL maps a null def to 0, so only rows whose def reads "1" mark a default dispatcher
        // type.
        strSQL = " SELECT dsp_type_id, NVL(def,0) def  from gw_dispatcher_type_user  where user_id = ?";
        vt = executeQuery(strSQL, strUserID);
        // A null result is treated as an empty Vector, leaving an empty granted list and
        // mstrDefDspType unchanged.
        if (vt == null) vt = new Vector<Object>();

        vtGrantedDspType = new CopyOnWriteArrayList<Object>();
        for (Object objRow : vt) {
            Vector<String> vtRow1 = (Vector<String>) objRow;
            String strDspType = vtRow1.get(0);
            boolean isDef = StringUtil.nvl(vtRow1.get(1), "0").equals("1");

            // When several rows are flagged as default, the last one read becomes mstrDefDspType.
            // Every row's type, flagged or not, is added to the granted list.
            if (isDef) userright.mstrDefDspType = strDspType;
            vtGrantedDspType.add(strDspType);
        }
        userright.mvtGrantedDspType = vtGrantedDspType;

        return userright;
    }

    /**
     * Gives the gateway a GatewayDBStorage whose thread table, parameter table and name, id and
     * value column names point at GW_GATEWAY and GW_GATEWAY_PARAM.
     */
    public Storage createGatewayStorage(Gateway gateway) {
        Storage store = new GatewayDBStorage(gateway) {
            protected String getThreadTableName() {
                return "GW_GATEWAY";
            }

            protected String getThreadParamTableName() {
                return "GW_GATEWAY_PARAM";
            }

            protected String getThreadNameFieldName() {
                return "NAME";
            }

            protected String getThreadIDFieldName() {
                return "GATEWAY_ID";
            }

            protected String getParameterNameFieldName() {
                return "NAME";
            }

            protected String getParameterValueFieldName() {
                return "VALUE";
            }
        };
        return store;
    }

    /**
     * Same storage shape as createGatewayStorage, pointed at GW_DISPATCHER and
     * GW_DISPATCHER_PARAM, with DSP_ID as the id column.
     */
    public Storage createDispatcherStorage(DispatcherManager dispatcher) {
        Storage store = new GatewayDBStorage(dispatcher) {
            protected String getThreadTableName() {
                return "GW_DISPATCHER";
            }

            protected String getThreadParamTableName() {
                return "GW_DISPATCHER_PARAM";
            }

            protected String getThreadNameFieldName() {
                return "NAME";
            }

            protected String getThreadIDFieldName() {
                return "DSP_ID";
            }

            protected String getParameterNameFieldName() {
                return "NAME";
            }

            protected String getParameterValueFieldName() {
                return "VALUE";
            }
        };
        return store;
    }

    /**
     * Maps each server linked to the dispatcher from its id to its name, with nulls as empty
     * strings.
     */
    public Map<String, String> getServerDispatcher(String strDispatcherId) throws Exception {
        Map<String, String> mapReturn = null;
        Vector vt;
        Vector vtRow;
        String strSQL;

        strSQL =
                "SELECT sr.srv_id,sr.name " +
                        "FROM gw_server_dispatcher sp,gw_server sr " +
                        " WHERE sp.srv_id = sr.srv_id " +
                        "AND DSP_ID=?";

        vt = executeQuery(strSQL, strDispatcherId);
        // LinkedHashMap keeps the order in which the database returns rows. The SQL has no ORDER
        // BY, so that order is not fixed, and a repeated server id keeps its first position but
        // takes the last name.
        mapReturn = new LinkedHashMap<String, String>();

        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            vtRow = (Vector) vt.get(iIndex);
            mapReturn.put(StringUtil.nvl(vtRow.get(0), ""), StringUtil.nvl(vtRow.get(1), ""));
        }

        return mapReturn;
    }

}
