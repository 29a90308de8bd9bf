// Stand-in for the maker's library (com.meldevel.thread.ThreadProcessor): serves one management
// connection, one response Packet per request Packet.
// Protocol (all values Strings unless noted):
//   request  Function = name of the function, plus its arguments below
//   response Status = OK | ERROR, Message = result text or error text, plus the results below
//   Login           Username, Password -> UserID, PasswordExpired = Y | N (+ what
//                   ProcessorListener.onResponseLogin adds); every other function needs a login first
//   ChangePassword  OldPassword, NewPassword: changes the logged-in user's password
//   ListThread      -> ThreadList: one line per thread "id<TAB>name<TAB>class<TAB>startup type<TAB>
//                   status (0 stopped, 1 running, 2 stopping)<TAB>error Y/N"        right LIST_THREAD
//   GetMonitor      ThreadID -> Monitor: the thread's latest monitor lines          right LIST_THREAD
//   StartThread, StopThread, RunNow (run the next session at once)  ThreadID        right START_STOP
//   ViewParameter   ThreadID -> Parameter: values (reloaded) in ParameterUtil's text form  right VIEW_PARAM
//   UpdateParameter ThreadID, Parameter: values to change, same form; checked, then stored
//                                                                                   right UPDATE_PARAM
//   Shutdown        closes the manager                          right START_STOP on the manager's key
//   any other name  calls this processor's public no-argument method of that name (else
//                   _processRequest); a String result becomes Message, a byte[] result Result
// Rights are checked on the manager's permission key, or "<key>.<ThreadID>" with individual permission.
package com.meldevel.thread;

import com.meldevel.database.Database;
import com.meldevel.dictionary.ErrorDictionary;
import com.meldevel.transport.Packet;
import com.meldevel.transport.ProcessorStorage;
import com.meldevel.util.AppException;
import com.meldevel.util.AuthenticateInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadProcessor {
	private static final Logger logger = LoggerFactory.getLogger(ThreadProcessor.class);
	public ProcessorChannel channel;
	protected Packet request;
	protected Packet response;
	public Connection mcnMain;
	public Object log;
	public AuthenticateInterface authenticator;
	ThreadManager mmgr;
	private final ProcessorStorage mstg = new ProcessorStorage();

	public ThreadProcessor() throws Exception {
	}

	public ThreadProcessor(ThreadManager mgr) throws Exception {
		mmgr = mgr;
	}

	public ThreadManager getManager() {
		return mmgr;
	}

	// called when the connection opens, after ProcessorListener.onOpen
	public void open() throws Exception {
	}

	public void close() {
		Database.closeObject(mcnMain);
		mcnMain = null;
	}

	public Object _processRequest(String strFunction, ProcessorStorage storage) throws Exception {
		throw new AppException("Unknown function " + strFunction);
	}

	public void checkPrivilege(String strUserID, String strUserName, String strModule, String strRight) throws Exception {
		if (authenticator == null)
			throw new AppException("No authenticator is configured");
		try {
			authenticator.checkPrivilege(strUserID, strModule, strRight);
		} catch (Exception e) {
			logger.warn("User {} has no right {} on {}", strUserName, strRight, strModule);
			throw e;
		}
	}

	private void checkThreadPrivilege(ManageableThread thr, String strRight) throws Exception {
		checkPrivilege(channel.getUserID(), channel.getUserName(), mmgr.getPermissionKey(thr), strRight);
	}

	// opens the session, then answers requests until the peer closes
	void serve() throws Exception {
		try {
			try {
				ProcessorListener lsn = mmgr.getProcessorListener();
				if (lsn != null)
					lsn.onOpen(this);
				Connection cn = mcnMain;
				open();
				// open() may replace the listener's connection; the replaced one is no longer used
				if (cn != null && cn != mcnMain)
					Database.closeObject(cn);
			} catch (Exception e) {
				logger.error("Opening management session failed", e);
				response = new Packet();
				setError(e);
				channel.send(response);
				return;
			}
			Packet pck;
			while ((pck = channel.receive()) != null)
				channel.send(processRequest(pck));
		} finally {
			close();
		}
	}

	private void setError(Throwable e) {
		String str = e instanceof Exception ? ErrorDictionary.getString((Exception) e) : null;
		response.setString("Status", "ERROR");
		response.setString("Message", str == null || str.length() == 0 ? e.toString() : str);
	}

	Packet processRequest(Packet pck) {
		request = pck;
		response = new Packet();
		String strFunction = pck.getString("Function");
		if (mmgr.isDebug())
			logger.debug("Function {} from {}", strFunction, channel.getUserName());
		try {
			if (strFunction == null)
				throw new AppException("No function");
			if (!strFunction.equals("Login") && channel.getUserID() == null)
				throw new AppException("Not logged in");
			Object objResult = dispatch(strFunction);
			response.setString("Status", "OK");
			if (objResult instanceof byte[])
				response.setByteArray("Result", (byte[]) objResult);
			else if (objResult != null)
				response.setString("Message", objResult.toString());
		} catch (InvocationTargetException e) {
			setError(e.getCause());
		} catch (Throwable e) {
			setError(e);
		}
		return response;
	}

	private ManageableThread getThread() throws AppException {
		ManageableThread thr = mmgr.getThread(request.getString("ThreadID"));
		if (thr == null)
			throw new AppException("Thread " + request.getString("ThreadID") + " does not exist");
		return thr;
	}

	private Object dispatch(String strFunction) throws Exception {
		ManageableThread thr;
		switch (strFunction) {
		case "Login":
			if (authenticator == null)
				throw new AppException("No authenticator is configured");
			String strUserName = request.getString("Username");
			String strUserID = authenticator.verifyPassword(strUserName, request.getString("Password"));
			if (channel.msckMain != null)
				authenticator.checkIP(channel.msckMain.getInetAddress().getHostAddress(), strUserID);
			channel.mstrUserID = strUserID;
			channel.mstrUserName = strUserName;
			response.setString("UserID", strUserID);
			response.setString("PasswordExpired", authenticator.isPasswordExpired(strUserID) ? "Y" : "N");
			if (mmgr.getProcessorListener() != null)
				mmgr.getProcessorListener().onResponseLogin(response);
			mmgr.logAction("User " + strUserName + " logged in to the management port");
			return "Logged in";
		case "ChangePassword":
			authenticator.changePassword(channel.getUserName(), request.getString("OldPassword"), request.getString("NewPassword"));
			mmgr.logAction("User " + channel.getUserName() + " changed the password");
			return "Password changed";
		case "ListThread":
			StringBuilder sb = new StringBuilder();
			Exception exDenied = null;
			for (ManageableThread t : mmgr.getThreadList()) {
				try {
					checkThreadPrivilege(t, "LIST_THREAD");
				} catch (Exception e) {
					exDenied = e;
					continue;
				}
				sb.append(t.getThreadID()).append('\t').append(t.getThreadName()).append('\t')
						.append(t.getClass().getName()).append('\t').append(t.mthiInfo.mstrStartupType).append('\t')
						.append(t.getThreadStatus()).append('\t').append(t.isError() ? "Y" : "N").append('\n');
			}
			if (sb.length() == 0 && exDenied != null)
				throw exDenied;
			response.setString("ThreadList", sb.toString());
			return null;
		case "GetMonitor":
			thr = getThread();
			checkThreadPrivilege(thr, "LIST_THREAD");
			response.setString("Monitor", thr.getMonitorText());
			return null;
		case "StartThread":
			thr = getThread();
			checkThreadPrivilege(thr, "START_STOP");
			mmgr.startThread(thr);
			return "Thread " + thr.getThreadName() + " started";
		case "StopThread":
			thr = getThread();
			checkThreadPrivilege(thr, "START_STOP");
			mmgr.stopThread(thr);
			return "Thread " + thr.getThreadName() + " is stopping";
		case "RunNow":
			thr = getThread();
			checkThreadPrivilege(thr, "START_STOP");
			if (!thr.isSupportImmediate() || thr.getThreadStatus() != 1)
				throw new AppException("Thread " + thr.getThreadName() + " cannot run immediately");
			thr.runImmediate();
			return "Thread " + thr.getThreadName() + " runs now";
		case "ViewParameter":
			thr = getThread();
			checkThreadPrivilege(thr, "VIEW_PARAM");
			thr.loadConfig(); // stored values, with the live ones some threads add
			response.setString("Parameter", thr.getParameterText());
			return null;
		case "UpdateParameter":
			thr = getThread();
			checkThreadPrivilege(thr, "UPDATE_PARAM");
			thr.updateParameterText(String.valueOf(request.getString("Parameter")));
			mmgr.logAction("User " + channel.getUserName() + " updated the parameters of thread " + thr.getThreadName());
			return "Parameters of thread " + thr.getThreadName() + " updated";
		case "Shutdown":
			checkPrivilege(channel.getUserID(), channel.getUserName(), mmgr.getPermissionKey(), "START_STOP");
			mmgr.logAction("User " + channel.getUserName() + " shuts the server down");
			new Thread(mmgr::shutdown, "Shutdown").start();
			return "Server is shutting down";
		default:
			Method mth;
			try {
				mth = getClass().getMethod(strFunction);
			} catch (NoSuchMethodException e) {
				return _processRequest(strFunction, mstg);
			}
			if (mth.getDeclaringClass() == ThreadProcessor.class || mth.getDeclaringClass() == Object.class
					|| strFunction.equals("open") || strFunction.equals("close"))
				return _processRequest(strFunction, mstg);
			return mth.invoke(this);
		}
	}
}
