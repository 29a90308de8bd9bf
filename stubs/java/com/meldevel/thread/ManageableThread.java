// Stand-in for the maker's library (com.meldevel.thread.ManageableThread): a thread the
// ThreadManager loads, configures and runs. Once started it runs session() (beforeSession,
// processSession, afterSession) again and again until stopped: miDelayTime seconds apart
// (parameter DelayTime, default 60), or at the daily times of its schedule ("Time = HH:mm[:ss]"
// entries). Status: 0 stopped, 1 running, 2 stopping. Monitor lines are kept in memory for the
// management port and written to the slf4j logger "<class>.<ThreadID>".
package com.meldevel.thread;

import com.meldevel.dictionary.Dictionary;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.thread.counter.Counter;
import com.meldevel.util.AppException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManageableThread extends ParameterUtil implements Runnable {
	private static final int MAX_MONITOR_LINE = 500;
	protected ThreadManager mmgrMain;
	protected volatile int miThreadCommand; // 1 start, 2 stop
	protected int miDelayTime = 60;
	protected Map mmapParam = Collections.synchronizedMap(new LinkedHashMap());
	volatile int miThreadStatus;
	ThreadInfo mthiInfo;
	Storage mstg;
	Dictionary mdicSchedule;
	volatile boolean mbReady;
	private volatile boolean mbError;
	private volatile boolean mbImmediate;
	private Thread mthrMain;
	private Logger mlogMonitor = LoggerFactory.getLogger(getClass());
	private final LinkedList<String> mvtMonitor = new LinkedList<String>();
	private final Map<String, Object> mmapProperty = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Counter mcntAlive = new Counter(60000);
	private final Object mobjWait = new Object();

	public ManageableThread() {
	}

	void setInfo(ThreadInfo ti) {
		mthiInfo = ti;
		mlogMonitor = LoggerFactory.getLogger(getClass().getName() + "." + ti.mstrThreadID);
	}

	// ---- identity, status, monitoring ----

	public ThreadManager getManager() {
		return mmgrMain;
	}

	public String getThreadID() {
		return mthiInfo == null ? "" : mthiInfo.mstrThreadID;
	}

	public String getThreadName() {
		return mthiInfo == null ? getClass().getSimpleName() : mthiInfo.mstrThreadName;
	}

	public int getThreadStatus() {
		return miThreadStatus;
	}

	// per-thread debug: debug level enabled on this thread's monitor logger
	public boolean isDebug() {
		return mlogMonitor.isDebugEnabled();
	}

	public void logMonitor(String strLog) {
		String strLine = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date()) + strLog;
		synchronized (mvtMonitor) {
			mvtMonitor.add(strLine);
			if (mvtMonitor.size() > MAX_MONITOR_LINE)
				mvtMonitor.removeFirst();
		}
		logToFile(strLog);
	}

	public void logToFile(String strLog) {
		mlogMonitor.info("{}", strLog);
	}

	String getMonitorText() {
		synchronized (mvtMonitor) {
			return String.join("\n", mvtMonitor);
		}
	}

	// monitor lines go through slf4j, whose appenders own the files and their rotation
	public void fillLogFile() throws AppException {
	}

	public Counter getAliveCounter() {
		return mcntAlive;
	}

	public void setError(boolean bError) {
		mbError = bError;
	}

	boolean isError() {
		return mbError;
	}

	public void setProperty(String strKey, Object objValue) {
		if (objValue == null)
			mmapProperty.remove(strKey);
		else
			mmapProperty.put(strKey, objValue);
	}

	public Object getProperty(String strKey) {
		return mmapProperty.get(strKey);
	}

	// no named hooks are defined by this stand-in
	public void invoke(String strName) throws Exception {
	}

	// ---- parameters ----

	public Object getParameter(String strName) {
		return mmapParam.get(strName);
	}

	// a String, or a Vector of rows for a table
	public void setParameter(String strName, Object objValue) {
		mmapParam.put(strName, objValue);
	}

	public Vector getParameterDefinition() {
		Vector vtReturn = new Vector();
		vtReturn.add(createParameter("DelayTime", "60", 1, "99990", "Seconds between two sessions"));
		return vtReturn;
	}

	public void fillParameter() throws AppException {
		Object obj = getParameter("DelayTime");
		miDelayTime = obj == null || obj.toString().trim().length() == 0 ? 60 : loadUnsignedInteger("DelayTime");
	}

	public void validateParameter() throws Exception {
	}

	// the thread's own storage; null uses the lister's
	public Storage createStorage() {
		return null;
	}

	// loads the stored values, then fills missing ones with their defaults (an empty table for tables)
	public void loadConfig() throws Exception {
		if (mstg != null)
			mstg.loadConfig();
		for (Object o : getParameterDefinition()) {
			ThreadParameter prm = (ThreadParameter) o;
			if (prm.miType == 6 && !(mmapParam.get(prm.mstrName) instanceof Vector))
				mmapParam.put(prm.mstrName, new Vector());
			else if (prm.mstrDefault != null && !mmapParam.containsKey(prm.mstrName))
				mmapParam.put(prm.mstrName, prm.mstrDefault);
		}
	}

	public void storeConfig() throws Exception {
		if (mstg != null)
			mstg.storeConfig();
	}

	private String value(String strName) {
		Object obj = getParameter(strName);
		return obj == null ? null : obj.toString();
	}

	public String loadString(String strName) throws AppException {
		return loadString(strName, value(strName));
	}

	public String loadMandatory(String strName) throws AppException {
		return loadString(strName, value(strName));
	}

	public int loadInteger(String strName) throws AppException {
		return loadInteger(strName, value(strName));
	}

	public int loadUnsignedInteger(String strName) throws AppException {
		return loadUnsignedInteger(strName, value(strName));
	}

	public long loadUnsignedLong(String strName) throws AppException {
		return loadUnsignedLong(strName, value(strName));
	}

	public String loadYesNo(String strName) throws AppException {
		return loadYesNo(strName, value(strName));
	}

	// Y (or true) is true; N or empty is false
	public boolean loadBoolean(String strName) throws AppException {
		String str = value(strName);
		return str != null && (str.trim().equalsIgnoreCase("Y") || str.trim().equalsIgnoreCase("true"));
	}

	public String loadDirectory(String strName, boolean bMandatory, boolean bMustExist) throws AppException {
		return loadDirectory(strName, value(strName), bMandatory, bMustExist);
	}

	String getParameterText() {
		StringBuilder sb = new StringBuilder();
		writeParameters(sb, "", mmapParam, getParameterDefinition());
		return sb.toString();
	}

	// merges the given values, checks them, then stores them; on a failed check the old values stay
	void updateParameterText(String strText) throws Exception {
		Dictionary dic = new Dictionary(new ByteArrayInputStream(strText.getBytes(StandardCharsets.UTF_8)));
		Map mapOld;
		synchronized (mmapParam) {
			mapOld = new LinkedHashMap(mmapParam);
		}
		readParameters(dic.mndRoot, mmapParam, getParameterDefinition());
		try {
			fillParameter();
			validateParameter();
		} catch (Exception e) {
			mmapParam.clear();
			mmapParam.putAll(mapOld);
			try {
				fillParameter();
			} catch (Exception ex) {
				// the old values had failed too
			}
			throw e;
		}
		mbReady = true;
		storeConfig();
	}

	// ---- lifecycle ----

	protected abstract void processSession() throws Exception;

	protected void beforeSession() throws Exception {
	}

	protected void afterSession() throws Exception {
	}

	public void session() throws Exception {
		beforeSession();
		try {
			processSession();
		} finally {
			afterSession();
		}
	}

	// the manager may interrupt this thread when it does not end after a stop
	public boolean isDestroyable() {
		return true;
	}

	// clean-up after the thread is stopped for good
	public void destroy() {
	}

	// accepts the management "RunNow" command
	protected boolean isSupportImmediate() {
		return true;
	}

	private boolean isActive() {
		return miThreadCommand != 2 && (mmgrMain == null || !mmgrMain.isServerLocked());
	}

	public void run() {
		logMonitor("Thread started");
		while (isActive()) {
			List<int[]> vtTime = getScheduleTimes();
			if (!vtTime.isEmpty() && !waitUntil(nextTime(vtTime)))
				break;
			long lStart = System.currentTimeMillis();
			try {
				fillLogFile();
				session();
				if (mmgrMain != null && mmgrMain.mbEnableStatistic)
					logMonitor("Session completed in " + (System.currentTimeMillis() - lStart) + " ms");
			} catch (Throwable e) {
				setError(true);
				mlogMonitor.error("Session failed", e);
				logMonitor("Error occured: " + e);
			}
			if (vtTime.isEmpty())
				waitUntil(System.currentTimeMillis() + Math.max(miDelayTime, 1) * 1000L);
		}
	}

	// waits until lTime, a stop or an immediate run; false when stopped
	private boolean waitUntil(long lTime) {
		synchronized (mobjWait) {
			long lWait;
			while (isActive() && !mbImmediate && (lWait = lTime - System.currentTimeMillis()) > 0)
				try {
					mobjWait.wait(Math.min(lWait, 1000));
				} catch (InterruptedException e) {
					break;
				}
			mbImmediate = false;
		}
		return isActive();
	}

	// [hour, minute, second] of each "Time" entry of the schedule
	private List<int[]> getScheduleTimes() {
		List<int[]> vt = new ArrayList<int[]>();
		if (mdicSchedule == null)
			return vt;
		for (DictionaryNode nd : children(mdicSchedule.mndRoot))
			if (nd.mstrName.equalsIgnoreCase("Time") && nd.mstrValue != null)
				try {
					String[] str = (nd.mstrValue.trim() + ":0:0").split(":");
					vt.add(new int[] { Integer.parseInt(str[0].trim()), Integer.parseInt(str[1].trim()),
							Integer.parseInt(str[2].trim()) });
				} catch (Exception e) {
					logMonitor("Invalid schedule time: " + nd.mstrValue);
				}
		return vt;
	}

	private static long nextTime(List<int[]> vtTime) {
		long lNow = System.currentTimeMillis();
		long lNext = Long.MAX_VALUE;
		for (int[] it : vtTime) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, it[0]);
			cal.set(Calendar.MINUTE, it[1]);
			cal.set(Calendar.SECOND, it[2]);
			cal.set(Calendar.MILLISECOND, 0);
			if (cal.getTimeInMillis() <= lNow)
				cal.add(Calendar.DATE, 1);
			lNext = Math.min(lNext, cal.getTimeInMillis());
		}
		return lNext;
	}

	synchronized void start() {
		if (miThreadStatus != 0)
			return;
		miThreadCommand = 1;
		miThreadStatus = 1;
		setError(false);
		updateStatus();
		mthrMain = new Thread(() -> {
			try {
				run();
			} catch (Throwable e) {
				mlogMonitor.error("Thread failed", e);
				logMonitor("Error occured: " + e);
			} finally {
				miThreadStatus = 0;
				updateStatus();
				logMonitor("Thread stopped");
			}
		}, getThreadID() + "-" + getThreadName());
		mthrMain.start();
	}

	synchronized void stop() {
		if (miThreadStatus != 1)
			return;
		miThreadCommand = 2;
		miThreadStatus = 2;
		updateStatus();
		logMonitor("Stopping");
		synchronized (mobjWait) {
			mobjWait.notifyAll();
		}
	}

	void runImmediate() {
		synchronized (mobjWait) {
			mbImmediate = true;
			mobjWait.notifyAll();
		}
	}

	// waits up to lTimeout ms for the Java thread to end; true when it has ended
	boolean join(long lTimeout) {
		Thread thr = mthrMain;
		if (thr == null)
			return true;
		try {
			thr.join(Math.max(lTimeout, 1));
		} catch (InterruptedException e) {
			// give up waiting
		}
		if (thr.isAlive() && isDestroyable())
			thr.interrupt();
		return !thr.isAlive();
	}

	private void updateStatus() {
		if (mstg != null)
			try {
				mstg.updateStatus();
			} catch (Exception e) {
				mlogMonitor.warn("Cannot update status", e);
			}
	}
}
