/*
 * Records session begin, end and failure by calling the database procedures LOG_BEGIN_SESSION,
 * LOG_END_SESSION and LOG_FAILURED_SESSION through anonymous BEGIN ... END blocks. Each call
 * prepares a CallableStatement on the connection given to setConnection, binds its arguments by
 * position, executes it, and closes the statement in finally even when execution fails.
 * setConnection must run before any log method, because a null connection makes prepareCall throw
 * NullPointerException. SQL errors propagate to the caller.
 */
package meldevel.gateway.core.gw;

import com.meldevel.database.Database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.Date;

import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.component.GWComponent;

/**
 * exchange session-related information with Database
 */
public class DBSessionLogger extends GWComponent
    implements ConnectionProperty
{
    /** Connection to database */
    private Connection conn;

    public DBSessionLogger(GatewayManager gatewayManager)
    {
	super(gatewayManager);
    }

    /** write begin session information to Database */
    public void logBeginSession(
	    String strSessionId,
	    String strUserId,
	    String strUserName,
	    String strGatewayId,
	    String strClientAddress,
	    String strAppName,
	    Date dtLogin,
	    Date dtCreated) throws Exception
    {
	CallableStatement stmt = null;
	try
	{
	    String strSQL = "BEGIN LOG_BEGIN_SESSION(?,?,?,?,?,?,?,?); END;";
	    stmt = conn.prepareCall(strSQL);
	    // The procedure takes session, user id, gateway id, client address, application name, then
	    // user name, an order that differs from this method's parameters.
	    stmt.setString(1, strSessionId);
	    stmt.setString(2, strUserId);
	    stmt.setString(3, strGatewayId);
	    stmt.setString(4, strClientAddress);
	    stmt.setString(5, strAppName);
	    stmt.setString(6, strUserName);
	    if (dtLogin != null)
	    {
		stmt.setTimestamp(7, new java.sql.Timestamp(dtLogin.getTime()));
	    }
	    else
	    {
		// A null date is bound as SQL NULL; a non-null date is bound as a Timestamp, so it keeps
		// its time of day.
		stmt.setDate(7, null);
	    }
	    if (dtCreated != null)
	    {
		stmt.setTimestamp(8, new java.sql.Timestamp(dtCreated.getTime()));
	    }
	    else
	    {
		stmt.setDate(8, null);
	    }
	    stmt.execute();
	}
	finally
	{
	    Database.closeObject(stmt);
	}
    }

    /** write end session information into Database */
    public void logEndSession(String strSessionId, int iReason) throws Exception
    {
	CallableStatement stmt = null;
	try
	{
	    String strSQL = "BEGIN LOG_END_SESSION(?,?); END;";
	    stmt = conn.prepareCall(strSQL);
	    stmt.setString(1, strSessionId);
	    stmt.setInt(2, iReason);
	    stmt.executeUpdate();
	}
	finally
	{
	    Database.closeObject(stmt);
	}
    }

    /** write failed session into Database */
    public void logFailuredSession(
	    String strSessionId,
	    String strUserId,
	    String strUserName,
	    String strGatewayId,
	    String strClientAddress,
	    String strAppName,
	    Date dtLogin,
	    Date dtCreated,
	    String strDescription) throws Exception
    {
	CallableStatement stmt = null;
	try
	{
	    String strSQL = "BEGIN LOG_FAILURED_SESSION(?,?,?,?,?,?,?,?,?); END;";
	    stmt = conn.prepareCall(strSQL);
	    // Here user name comes third and application name precedes client address, unlike the
	    // begin-session call.
	    stmt.setString(1, strSessionId);
	    stmt.setString(2, strUserId);
	    stmt.setString(3, strUserName);
	    stmt.setString(4, strGatewayId);
	    stmt.setString(5, strAppName);
	    stmt.setString(6, strClientAddress);
	    stmt.setString(7, strDescription);
	    if (dtLogin != null)
	    {
		stmt.setTimestamp(8, new java.sql.Timestamp(dtLogin.getTime()));
	    }
	    else
	    {
		stmt.setDate(8, null);
	    }
	    if (dtCreated != null)
	    {
		stmt.setTimestamp(9, new java.sql.Timestamp(dtCreated.getTime()));
	    }
	    else
	    {
		stmt.setDate(9, null);
	    }
	    stmt.execute();
	}
	finally
	{
	    Database.closeObject(stmt);
	}
    }

    /**
     * Returns the connection set last, or null if none was set.
     */
    public Connection getConnection()
    {
	return conn;
    }

    public void setConnection(Connection conn)
    {
	this.conn = conn;
    }
}
