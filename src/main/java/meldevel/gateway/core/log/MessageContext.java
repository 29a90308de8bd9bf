/*
 * Carries the data of one gateway request through its handling: the client, cluster and per-server
 * messages with their timestamps, a property bag keyed by the $-prefixed constants, a separate
 * attribute map, a status and an exception. Typed getters and setters wrap the bag, so each named
 * value lives in one place, and cloneMessageContext copies just the bag and the attribute map.
 * correctData fills a status, a request time and empty defaults for several keys, and hands
 * non-success statuses to a StatusClassifier. The attached, no-log and debug flags are read by the
 * loggers (see QueueGatewayLogger), while _add_trace and _trace keep a timed list of steps for
 * debugging.
 */
package meldevel.gateway.core.log;

import com.meldevel.queue.Attributable;
import com.meldevel.util.StringUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.component.StatusClassifier;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.message.GatewayMessage;

public class MessageContext implements Attributable, Serializable
{
	/**
	 * Status codes kept in mstrStatus; only STATUS_SUCCESS lets correctData skip error
	 * classification.
	 */
	public static final String STATUS_SUCCESS = "0";
	public static final String STATUS_UNKNOWN = "1";
	public static final String STATUS_UNKNOWN_PASSED = "2";

	/**
	 * Keys into the property bag (mBag); several of them are wrapped by the typed accessors below.
	 */
	public final static String CLIENT_PROTOCOL = "$ClientProtocol";
	public final static String SERVER_PROTOCOL = "$ServerProtocol";
	public final static String REQUEST_ID = "$REQUEST_ID";
	public final static String COMMAND_ID = "$COMMAND_ID";
	public final static String SESSION_ID = "$SESSION_ID";
	public final static String TRANSACTION_ID = "$TRANS_ID";
	public final static String COMMAND = "$COMMAND";
	public final static String MSISDN = "$MSISDN";
	public final static String DISPATCHER_ID = "$DSP_ID";
	public final static String GATEWAY_ID = "$GW_ID";
	public final static String ERROR_LEVEL = "$E_LEVEL";
	public final static String ERROR_DESC = "$E_DESC";
	public final static String ORIGIN = "$ORIGIN";
	public final static String AMOUNT = "$AMOUNT";
	public final static String BONUS = "$BONUS";
	public final static String OTHER_ACC = "$OTHER_ACC";
	public final static String ACTIVE_DURATION = "$ACDUR";
	public final static String INACT_DURATION = "$INACDUR";
	public final static String USERNAME = "$USERNAME";
	public final static String USERID = "$USERID";
	public final static String IPADDRESS = "$IPADDRESS";

	public final static String CLIENT_REQUEST = "$CLIENT_REQUEST";
	public final static String CLIENT_RESPONSE = "$CLIENT_RESPONSE";
	public final static String SERVER_REQUEST = "$SERVER_REQUEST";
	public final static String SERVER_RESPONSE = "$SERVER_RESPONSE";
	public final static String MESSAGE_CHANNEL = "$MESSAGE_CHANNEL";
	public final static String DISPATCHER_TYPE = "$server_type";

	public final static String GATEWAY_TYPE_ID = "$GATEWAY_TYPE_ID";
	public final static String DISPATCHER_TYPE_ID = "$DISPATCHER_TYPE_ID";
	public final static String USER_DATA = "$USER_DATA";
	public final static String RESULT_CODE = "$RESULT_CODE";
	public final static String RESULT_DESCRIPTION = "$RESULT_DESCRIPTION";
	public final static String RESULT = "$RESULT";
	public final static String REQUEST_RECEIVE_TIME = "$REQUEST_RECEIVE_TIME";
	public final static String RESPONSE_SENT_TIME = "$RESPONSE_SENT_TIME";
	public final static String RESPONSE_SENT_RESULT = "$RESPONSE_SENT_RESULT";
	public final static String START_PROCESS_TIME = "$START_PROCESS_TIME";
	public final static String MAP_ROUTE_ATTRIBUTE = "MAP_ROUTE_ATTRIBUTE";
	public final static String DELAY_NO_DISPATCHER = "$DELAY_NO_DISPATCHER";
	public final static String MAP_EXT_POLICY = "MAP_EXT_POLICY";
	
	/**
	 * One entry per server call added by addServerInfo, in call order; the first and last entries
	 * feed getFirstServerRequestDate and getLastServerResponseDate.
	 */
	private final Vector<ServerCommand> mvtServerCommand = new Vector<ServerCommand>();
	/**
	 * Property bag behind getProperty, setProperty and the typed accessors; it is a raw map, so
	 * values are Object and the accessors cast them.
	 */
	private final Map mBag = new HashMap();
	/**
	 * Timed trace steps appended by _add_trace and printed by _trace.
	 */
	private final List<StackTraceElement> mArrayStack = new Vector<StackTraceElement>();
	/**
	 * sdf stamps each trace line down to milliseconds, while fmt formats the client request date
	 * in toString.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * When true, attachLogRecord(ctx) in the loggers adds a trace step before queuing.
	 */
	public boolean debug=false;

	private GatewayMessage mmsgClientRequest;
	private Date mdtClientRequest;
	private GatewayMessage mmsgClientResponse;
	private Date mdtClientResponse;
	private GatewayMessage mmsgClusterRequest;
	private Date mdtClusterRequest;
	private GatewayMessage mmsgClusterResponse;
	private Date mdtClusterResponse;
	/**
	 * Millisecond time set by resetAttachTime; -1 means never set, which toString prints as *.
	 */
	private long mlAttachTime = -1;
	private String mstrStatus;
	private Exception excp = null;
	/**
	 * Volatile so a change made by one thread is seen by other threads calling isProcessed.
	 */
	private volatile boolean mbProcessed = false;
	/**
	 * Set by a logger on attach; the loggers return early when it is already true, so a context is
	 * not queued twice.
	 */
	private boolean mbAttachToLogged = false;
	
	/**
	 * Attribute map kept apart from the property bag; getServerID and getRouteID read it, and
	 * cloneMessageContext and setAttributes copy into it.
	 */
	private Map<String, Object> mapAttributes = new HashMap<String, Object>();
	/**
	 * When true, QueueGatewayLogger refuses to queue this context.
	 */
	private boolean mbNoLog = false;

	/**
	 * One trace step: a message and the time it was recorded.
	 */
	public static class StackTraceElement implements Serializable
	{
		protected String mstrInfo;
		protected Date mdtTime;
	}
	
	/**
	 * Private, so instances come from createMessageContext or cloneMessageContext.
	 */
	private MessageContext()
	{
	}

	public static MessageContext createMessageContext()
	{
		return new MessageContext();
	}

	/**
	 * Only the property bag and attributes carry over; messages, dates, status, exception, flags,
	 * trace and server commands start fresh. The maps are copied entry by entry, so mutable values
	 * are shared between the two contexts.
	 */
	public static MessageContext cloneMessageContext(MessageContext ctx)
	{
		MessageContext newContext = new MessageContext();
		newContext.mBag.putAll(ctx.mBag);
		newContext.mapAttributes.putAll(ctx.mapAttributes);
		return newContext;
	}

	public final void _add_trace(String strInfo)
	{
		// Stamped with the current time; the other overload records a given time instead.
		StackTraceElement element = new StackTraceElement();
		element.mdtTime = new Date();
		element.mstrInfo = strInfo;
		mArrayStack.add(element);
	}

	public final void _add_trace(Date issueTime, String strInfo)
	{
		StackTraceElement element = new StackTraceElement();
		element.mdtTime = issueTime;
		element.mstrInfo = strInfo;
		mArrayStack.add(element);
	}

	/**
	 * Builds a multi-line dump: the toString summary first, then one tab-indented time:info line
	 * per step, each ending in CRLF. An error while formatting one step is written inline, and the
	 * loop goes on with the next step.
	 */
	public final String _trace()
	{
		StringBuilder buf = new StringBuilder();
		if (mArrayStack.size() > 0)
		{
			buf.append(toString()).append("\r\n");
			for (int i = 0; i < mArrayStack.size(); i++)
			{
				try
				{
					StackTraceElement e = mArrayStack
							.get(i);
					buf.append("\t").append(sdf.format(e.mdtTime)).append(":");
					buf.append(e.mstrInfo).append("\r\n");
				}
				catch (Throwable ex)
				{
					buf.append("... trace error :").append(ex);
				}
			}
		}
		else
		{
			buf.append(toString()).append("\r\n");
			buf.append("(empty frace)\r\n");
		}
		return buf.toString();
	}

	public Object getProperty(String strKey)
	{
		return mBag.get(strKey);
	}

	/**
	 * Returns strDef when the key is absent, via StringUtil.nvl.
	 */
	public String getPropertyNvl(String strKey, String strDef)
	{
		return StringUtil.nvl(mBag.get(strKey), strDef);
	}

	/**
	 * A null value reads back like an absent key, so forceProperty will later overwrite it.
	 */
	public void setProperty(String strKey, Object value)
	{
		mBag.put(strKey, value);
	}

	public int getErrorLevelAsInt()
	{
		// A missing level reads as "9"; GWUtil.parseInt is also given 9 as its second argument.
		// E.g. "3" gives 3.
		return GWUtil.parseInt(getPropertyNvl(ERROR_LEVEL, "9"), 9);
	}

	/**
	 * Looks up the id of the current command in the gateway and stores it under COMMAND_ID;
	 * setCommand must run first, or the lookup gets null.
	 */
	public void updateCommandID(Gateway gateway) throws Exception
	{
		setCommandID(gateway.getCommandID(getCommand()));
	}

	/**
	 * A null status becomes STATUS_UNKNOWN, and any status other than STATUS_SUCCESS is passed
	 * with this context to the classifier; e.g. null becomes "1", which is not "0", so
	 * classifyError runs. A missing request date is set to now, and five keys get empty-string
	 * defaults.
	 */
	public void correctData(StatusClassifier statusClassifier)
			throws Exception
	{
		if (mstrStatus == null)
		{
			mstrStatus = MessageContext.STATUS_UNKNOWN;
		}
		if (!mstrStatus.equals(MessageContext.STATUS_SUCCESS))
		{
			statusClassifier.classifyError(this);
		}
		if (mdtClientRequest == null)
		{
			mdtClientRequest = new Date();
		}

		// Only absent or null keys are filled; existing values, empty ones included, are kept.
		forceProperty(MessageContext.MSISDN, "");
		forceProperty(MessageContext.DISPATCHER_ID, "");
		forceProperty(MessageContext.GATEWAY_ID, "");
		forceProperty(MessageContext.SERVER_PROTOCOL, "");
		forceProperty(MessageContext.OTHER_ACC, "");
	}

	private void forceProperty(String strKey, String def)
	{
		if (getProperty(strKey) == null)
		{
			setProperty(strKey, def);
		}
	}

	public Date getClientRequestDate()
	{
		return mdtClientRequest;
	}

	public Date getClusterRequestDate()
	{
		return mdtClusterRequest;
	}

	public Date getClusterResponseDate()
	{
		return mdtClusterResponse;
	}

	public void setClusterResponseDate(Date dt)
	{
		mdtClusterResponse = dt;
	}

	public Date getClientResponseDate()
	{
		return mdtClientResponse;
	}

	public void setClientResponseDate(Date dt)
	{
		mdtClientResponse = dt;
	}

	public GatewayMessage getRequest()
	{
		return mmsgClientRequest;
	}

	/**
	 * Overwrites the request time with the current time.
	 */
	public void setRequest(GatewayMessage msg)
	{
		mmsgClientRequest = msg;
		mdtClientRequest = new Date();
	}

	/**
	 * Uses the given time as it is, even null; correctData later replaces a null with now.
	 */
	public void setRequest(GatewayMessage msg, Date request_time)
	{
		mmsgClientRequest = msg;
		mdtClientRequest = request_time;
	}

	/**
	 * With hasReqTime false the earlier request time is kept, e.g. one set by the dated overload.
	 */
	public void setRequest(GatewayMessage msg, boolean hasReqTime)
	{
		mmsgClientRequest = msg;
		if (hasReqTime)
		{
			mdtClientRequest = new Date();
		}
	}

	public GatewayMessage getClusterRequest()
	{
		return mmsgClusterRequest;
	}

	/**
	 * The cluster request time is restamped with now on every call.
	 */
	public void setClusterRequest(GatewayMessage msg)
	{
		mmsgClusterRequest = msg;
		mdtClusterRequest = new Date();
	}

	/**
	 * Returns the live list, so changes made by callers alter this context.
	 */
	public List<ServerCommand> getServerCommand()
	{
		return mvtServerCommand;
	}

	/**
	 * New list of each command's request in command order; the messages themselves are not copied.
	 */
	public List<GatewayMessage> getServerRequests()
	{
		List<GatewayMessage> ls = new ArrayList<GatewayMessage>();
		for (ServerCommand sc : mvtServerCommand)
		{
			ls.add(sc.msgServerRequest);
		}
		return ls;
	}

	/**
	 * New list of each command's response in command order.
	 */
	public List<GatewayMessage> getServerResponses()
	{
		List<GatewayMessage> ls = new ArrayList<GatewayMessage>();
		for (ServerCommand sc : mvtServerCommand)
		{
			ls.add(sc.msgServerResponse);
		}
		return ls;
	}

	public ServerCommand addServerInfo()
	{
		ServerCommand sc = new ServerCommand();
		mvtServerCommand.add(sc);
		return sc;
	}

	/**
	 * The new entry gets the dispatcher manager's thread id, the dispatcher's protocol name and
	 * this context's server id (attribute ISI), and is appended after any earlier entries.
	 */
	public ServerCommand addServerInfo(Dispatcher dsp)
	{
		ServerCommand sc = new ServerCommand();
		sc.strDspId = dsp.getDispatcherManager().getThreadID();
		sc.strServerType = dsp.getProtocolName();
		sc.strSrvId = getServerID();
		mvtServerCommand.add(sc);
		return sc;
	}

	public GatewayMessage getClientResponse()
	{
		return mmsgClientResponse;
	}

	public void setClientResponse(GatewayMessage msg)
	{
		mmsgClientResponse = msg;
		mdtClientResponse = new Date();
	}

	/**
	 * With bHasResTime false the earlier response time is kept.
	 */
	public void setClientResponse(GatewayMessage msg, boolean bHasResTime)
	{
		mmsgClientResponse = msg;
		if (bHasResTime)
		{
			mdtClientResponse = new Date();
		}
	}

	public GatewayMessage getClusterResponse()
	{
		return mmsgClusterResponse;
	}

	public void setClusterResponse(GatewayMessage msg)
	{
		mmsgClusterResponse = msg;
		mdtClusterResponse = new Date();
	}

	public String getCommand()
	{
		return (String) getProperty(COMMAND);
	}

	/**
	 * Stored in lower case, so later command lookups see one spelling; a null argument throws
	 * NullPointerException.
	 */
	public void setCommand(String strCommand)
	{
		setProperty(COMMAND, strCommand.toLowerCase());
	}

	public String getRequestID()
	{
		return (String) getProperty(REQUEST_ID);
	}

	public void setRequestID(String strRequestID)
	{
		setProperty(REQUEST_ID, strRequestID);
	}

	public String getSessionID()
	{
		return (String) getProperty(SESSION_ID);
	}

	public void setSessionID(String strSessionID)
	{
		setProperty(SESSION_ID, strSessionID);
	}

	public String getClientProtocol()
	{
		return (String) getProperty(CLIENT_PROTOCOL);
	}

	public void setClientProtocol(String strClientProtocol)
	{
		setProperty(CLIENT_PROTOCOL, strClientProtocol);
	}

	public String getIsdn()
	{
		return (String) getProperty(MSISDN);
	}

	public void setIsdn(String strIsdn)
	{
		setProperty(MSISDN, strIsdn);
	}

	public String getDispatcherID()
	{
		return (String) getProperty(DISPATCHER_ID);
	}

	public void setDispatcherID(String strDispatcherID)
	{
		setProperty(DISPATCHER_ID, strDispatcherID);
	}

	public String getGatewayID()
	{
		return (String) getProperty(GATEWAY_ID);
	}

	public void setGatewayID(String strGatewayID)
	{
		setProperty(GATEWAY_ID, strGatewayID);
	}

	public String getServerProtocol()
	{
		return (String) getProperty(SERVER_PROTOCOL);
	}

	public void setServerProtocol(String strServerProtocol)
	{
		setProperty(SERVER_PROTOCOL, strServerProtocol);
	}

	public String getStatus()
	{
		return mstrStatus;
	}

	public void setStatus(String strStatus)
	{
		mstrStatus = strStatus;
	}

	public String getErrorLevel()
	{
		return (String) getProperty(ERROR_LEVEL);
	}

	public void setErrorLevel(String strErrorLevel)
	{
		setProperty(ERROR_LEVEL, strErrorLevel);
	}

	public String getErrorDescription()
	{
		return (String) getProperty(ERROR_DESC);
	}

	public void setErrorDescription(String strErrorDescription)
	{
		setProperty(ERROR_DESC, strErrorDescription);
	}

	public String getCommandID()
	{
		return (String) getProperty(COMMAND_ID);
	}

	public void setCommandID(String strCommandID)
	{
		setProperty(COMMAND_ID, strCommandID);
	}

	/**
	 * Reads attribute ISI; an absent value becomes an empty string.
	 */
	public String getServerID()
	{
		return StringUtil.nvl(mapAttributes.get("ISI"), "");
	}

	/**
	 * Reads attribute IRI; an absent value becomes an empty string.
	 */
	public String getRouteID()
	{
		return StringUtil.nvl(mapAttributes.get("IRI"), "");
	}

	public Object getAttribute(String strKey)
	{
		return mapAttributes.get(strKey);
	}

	public void setAttribute(String strKey, Object objValue)
	{
		mapAttributes.put(strKey, objValue);
	}

	/**
	 * Live map, unlike getProperties, which returns a read-only view.
	 */
	public Map getAttributes()
	{
		return mapAttributes;
	}

	/**
	 * Replaces all attributes: old entries are removed before the new ones are copied in.
	 */
	public void setAttributes(Map map)
	{
		mapAttributes.clear();
		mapAttributes.putAll(map);
	}



	/**
	 * Summary line command,requestId,sessionId,isdn,date,elapsed, used as the header of _trace and
	 * in logger warnings. Elapsed is milliseconds since resetAttachTime; e.g. a reset at 1000 and
	 * now 1250 prints 250, and * if it was never reset. Missing values print as null.
	 */
	public String toString()
	{
		String strDate = "(null time)";
		if (getClientRequestDate() != null)
		{
			strDate = fmt.format(getClientRequestDate());
		}
		StringBuilder buf = new StringBuilder();
		buf.append(getCommand()).append(",");
		buf.append(getRequestID()).append(",");
		buf.append(getSessionID()).append(",");
		buf.append(getIsdn()).append(",");
		buf.append(strDate).append(",");
		if (mlAttachTime != -1)
		{
			long tNow = System.currentTimeMillis();
			buf.append(tNow - mlAttachTime);
		}
		else
		{
			buf.append("*");
		}
		return buf.toString();
	}

	public void resetAttachTime()
	{
		mlAttachTime = System.currentTimeMillis();
	}

	public String getOrigin()
	{
		return (String) getProperty(ORIGIN);
	}

	public void setOrigin(String strOrigin)
	{
		setProperty(ORIGIN, strOrigin);
	}

	/**
	 * Throws NullPointerException if the amount was never set; the other long getters below behave
	 * the same way.
	 */
	public long getAmount()
	{
		return ((Long) getProperty(AMOUNT)).longValue();
	}

	public void setAmount(long iAmount)
	{
		setProperty(AMOUNT, new Long(iAmount));
	}

	public long getBonus()
	{
		return ((Long) getProperty(BONUS)).longValue();
	}

	public void setBonus(long iBonus)
	{
		setProperty(BONUS, new Long(iBonus));
	}

	public long getActiveDuration()
	{
		return ((Long) getProperty(ACTIVE_DURATION)).longValue();
	}

	public void setActiveDuration(long iAcdur)
	{
		setProperty(ACTIVE_DURATION, new Long(iAcdur));
	}

	public long getInactiveDuration()
	{
		return ((Long) getProperty(INACT_DURATION)).longValue();
	}

	public void setInactiveDuration(long iInacdur)
	{
		setProperty(INACT_DURATION, new Long(iInacdur));
	}

	public String getOtherAcc()
	{
		return (String) getProperty(OTHER_ACC);	
	}

	public void setOtherAcc(String txtData)
	{
		setProperty(OTHER_ACC, txtData);
	}

	public String getTransID()
	{
		return (String) getProperty(TRANSACTION_ID);
	}

	public void setTransID(String strTransID)
	{
		setProperty(TRANSACTION_ID, strTransID);
	}

	public Exception getException()
	{
		return excp;
	}

	public void setException(Exception excp)
	{
		this.excp = excp;
	}

	public boolean isProcessed()
	{
		return mbProcessed;
	}

	public void setProcessed(boolean value)
	{
		mbProcessed = value;
	}

	public String getGatewayTypeId()
	{
		return (String) getProperty(GATEWAY_TYPE_ID);
	}

	public void setGatewayTypeId(String strGatewayTypeId)
	{
		setProperty(GATEWAY_TYPE_ID, strGatewayTypeId);
	}

	public String getDispatcherTypeId()
	{
		return (String) getProperty(DISPATCHER_TYPE_ID);
	}

	public void setDispatcherTypeId(String strDispatcherTypeId)
	{
		setProperty(DISPATCHER_TYPE_ID, strDispatcherTypeId);
	}

	public boolean isAttached()
	{
		return mbAttachToLogged;
	}

	/**
	 * Clearing the flag lets a logger attach this context again.
	 */
	public void setAttached(boolean bValue)
	{
		mbAttachToLogged = bValue;
	}

	/**
	 * Read-only view over the bag; later setProperty calls show through it.
	 */
	public Map getProperties()
	{
		return Collections.unmodifiableMap(mBag);
	}

	public boolean isNoLog()
	{
		return mbNoLog;
	}

	public void setNoLog(boolean bNoLog)
	{
		this.mbNoLog = bNoLog;
	}


	/**
	 * Response time of the most recently added server command, or null when there are none.
	 */
	public Date getLastServerResponseDate()
	{
		if (mvtServerCommand!=null && mvtServerCommand.size()>0)
		{
			return mvtServerCommand.get(mvtServerCommand.size()-1).dtServerResponseTime;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Request time of the first added server command, or null when there are none.
	 */
	public Date getFirstServerRequestDate()
	{
		if (mvtServerCommand!=null && mvtServerCommand.size()>0)
		{
			return mvtServerCommand.get(0).dtServerRequestTime;
		}
		else
		{
			return null;
		}
	}

}
