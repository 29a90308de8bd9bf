/*
 * Drains two queues in each session over the thread's main connection: first every pending session
 * record from the gateway's session logger, then the message contexts of this logger's storage
 * level. The session queue is always emptied. The request loop also checks the stop command, so a
 * stopped thread writes requests only during the final flush. Each request is corrected with the
 * status classifier, turned into log data by DefaultLogger, and bound to one insert.
 */
package meldevel.gateway.core.log;

import com.meldevel.database.Database;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.DBSessionLogger;
import meldevel.gateway.core.log.data.DefaultLogger;
import meldevel.gateway.core.log.data.LogDataHolder;
import meldevel.gateway.core.log.data.TranslatorLogger;

/**
 * Transaction logger thread (ConnectDB = Y). Each session writes the queued session records to
 * GW_SESSION through DBSessionLogger, then the message contexts of its storage level to
 * GW_REQUEST, one row each, built by DefaultLogger. A record that cannot be written is reported
 * on the monitor and dropped.
 */
public class DBTransactionLogger extends AbstractTransactionLogger {
	/**
	 * Twenty-five placeholders, in the same column order in which logTransaction binds them with
	 * ++i.
	 */
	private static final String SQL_INSERT_REQUEST = "INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, RESPONSE_TIME, "
			+ "SESSION_ID, USER_ID, USER_NAME, GATEWAY_ID, DSP_ID, COMMAND, CMD_ID, ISDN, STATUS, ERROR_LEVEL, "
			+ "ERROR_DESC, REQUEST, RESPONSE, SERVER_REQUEST, SERVER_RESPONSE, AMOUNT, BONUS, OTHER_ACC, "
			+ "ACTIVE_DURATION, INACTIVE_DURATION, ORIGIN, TRANS_ID) "
			+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private final TranslatorLogger mtrlData = new DefaultLogger();

	@Override
	protected void processSession() throws Exception {
		GatewayManager mgr = getGatewayManager();
		// A new session logger is made for each session, and it writes through the same main
		// connection as the request inserts.
		DBSessionLogger dbSession = new DBSessionLogger(mgr);
		dbSession.setConnection(mcnMain);
		SessionContext sc;
		while ((sc = mgr.getSessionLogger().detachLogRecord()) != null) {
			try {
				// Any action other than begin or end is written as a failed session together with
				// its description.
				if (sc.getAction() == SessionContext.ACTION_BEGIN)
					dbSession.logBeginSession(sc.mstrSessionID, sc.mstrUserID, sc.mstrUserName, sc.mstrGatewayId,
							sc.mstrAddress, sc.mstrAppName, sc.mdtLogin, sc.mdtCreated);
				else if (sc.getAction() == SessionContext.ACTION_END)
					dbSession.logEndSession(sc.mstrSessionID, sc.iReason);
				else
					dbSession.logFailuredSession(sc.mstrSessionID, sc.mstrUserID, sc.mstrUserName, sc.mstrGatewayId,
							sc.mstrAddress, sc.mstrAppName, sc.mdtLogin, sc.mdtCreated, sc.mstrDescription);
			} catch (Exception e) {
				logMonitor("Session record not logged (" + sc + "): " + GWUtil.decodeException(e));
			}
		}
		// One statement is prepared per session and reused for every request row, and finally
		// closes it even when a row fails.
		PreparedStatement stmt = mcnMain.prepareStatement(SQL_INSERT_REQUEST);
		try {
			MessageContext ctx;
			// a stop leaves the rest for the flush at shutdown
			while ((miThreadCommand != 2 || mbLogBeforeClose)
					&& (ctx = mgr.getLogger().detachLogRecord(getStorageLevel())) != null) {
				try {
					logTransaction(stmt, ctx);
				} catch (Exception e) {
					logMonitor("Transaction not logged (" + ctx + "): " + GWUtil.decodeException(e));
				}
			}
		} finally {
			Database.closeObject(stmt);
		}
	}

	private void logTransaction(PreparedStatement stmt, MessageContext ctx) throws Exception {
		// The context is corrected with the status classifier before anything is read from it.
		ctx.correctData(getGatewayManager().getStatusClassifier());
		// A protocol pair that DefaultLogger does not accept is skipped with no row and no monitor
		// message.
		if (!mtrlData.isValidTranslator(ctx.getServerProtocol(), ctx.getClientProtocol()))
			return;
		LogDataHolder data = mtrlData.getLogData(this, ctx);
		if (data == null) // no request content
			return;
		// i is incremented before each set, so binding starts at index 1 as JDBC requires and ends
		// at 25.
		int i = 0;
		stmt.setString(++i, ctx.getRequestID());
		stmt.setTimestamp(++i, toTimestamp(ctx.getClientRequestDate()));
		stmt.setTimestamp(++i, toTimestamp(ctx.getClientResponseDate()));
		stmt.setString(++i, ctx.getSessionID());
		stmt.setString(++i, ctx.getPropertyNvl(MessageContext.USERID, ""));
		stmt.setString(++i, ctx.getPropertyNvl(MessageContext.USERNAME, ""));
		stmt.setString(++i, ctx.getGatewayID());
		stmt.setString(++i, ctx.getDispatcherID());
		stmt.setString(++i, ctx.getCommand());
		stmt.setString(++i, ctx.getCommandID());
		stmt.setString(++i, ctx.getIsdn());
		stmt.setString(++i, ctx.getStatus());
		stmt.setString(++i, ctx.getErrorLevel());
		stmt.setString(++i, ctx.getErrorDescription());
		stmt.setString(++i, data.mstrRequestContent);
		stmt.setString(++i, data.mstrResponseContent);
		stmt.setString(++i, data.mstrServerRequestContent);
		stmt.setString(++i, data.mstrServerResponseContent);
		// An account key missing from the map gives null for that column.
		stmt.setString(++i, data.mapAccount.get(LogDataHolder.MAIN));
		stmt.setString(++i, data.mapAccount.get(LogDataHolder.BONUS));
		stmt.setString(++i, data.mapAccount.get(LogDataHolder.OTHERS));
		stmt.setString(++i, data.mstrActiveDuration);
		stmt.setString(++i, data.mstrInactiveDuration);
		stmt.setString(++i, data.mstrOrigin);
		stmt.setString(++i, data.mstrTransID);
		stmt.executeUpdate();
	}

	private static Timestamp toTimestamp(Date dt) {
		// A null date stays null instead of failing; otherwise the milliseconds are kept.
		return dt == null ? null : new Timestamp(dt.getTime());
	}
}
