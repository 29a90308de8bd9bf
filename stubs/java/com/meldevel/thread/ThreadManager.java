// Stand-in for the maker's library (com.meldevel.thread.ThreadManager): owns the managed threads.
// Its ThreadController loads the threads of its ThreadListers every reload time (starting those of
// StartupType 1), unloads the ones no longer listed and calls manageCustomThread(); its ThreadServer
// serves the management port. run() blocks until the management socket is closed; close() stops
// every thread and closes the socket.
package com.meldevel.thread;

import com.meldevel.transport.PacketProcessor;

import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadManager {
	private static final Logger log = LoggerFactory.getLogger(ThreadManager.class);
	private static final long STOP_TIMEOUT = 60000;
	protected Vector<ManageableThread> mvtThread = new Vector<ManageableThread>();
	protected ThreadServer threadServer;
	protected ThreadController threadController;
	final boolean mbEnableStatistic;
	private final List<ThreadLister> mvtLister = new CopyOnWriteArrayList<ThreadLister>();
	private final List<ThreadInfo> mvtFailed = new ArrayList<ThreadInfo>();
	private final Map<ThreadLister, ThreadInfo[]> mmapInfo = new ConcurrentHashMap<ThreadLister, ThreadInfo[]>();
	private ServerSocket msckServer;
	private ProcessorListener mlsnProcessor;
	private int miReloadTime = 30000;
	private boolean mbIndividualPermission;
	int miMaxConnectionAllowed;
	private String mstrActionLogFile = "action.log";
	private volatile boolean mbOpen = true;
	private volatile boolean mbLocked;
	private volatile boolean mbShutdown;
	private volatile boolean mbShutdownDone;

	public ThreadManager(boolean bEnableStatistic) throws Exception {
		mbEnableStatistic = bEnableStatistic;
	}

	// ---- settings ----

	public List<ThreadLister> getThreadListers() {
		return mvtLister;
	}

	public void setServerSocket(ServerSocket sck) {
		msckServer = sck;
	}

	public ServerSocket getServerSocket() {
		return msckServer;
	}

	public void setProcessorListener(ProcessorListener lsn) {
		mlsnProcessor = lsn;
	}

	ProcessorListener getProcessorListener() {
		return mlsnProcessor;
	}

	public void setReloadTime(int iReloadTime) {
		miReloadTime = iReloadTime;
	}

	public int getReloadTime() {
		return miReloadTime;
	}

	public void setIndividualPermission(boolean bIndividual) {
		mbIndividualPermission = bIndividual;
	}

	public void setMaxConnectionAllowed(int iMax) {
		miMaxConnectionAllowed = iMax;
	}

	public void setActionLogFile(String strFile) {
		mstrActionLogFile = strFile;
	}

	public synchronized void logAction(String strText) {
		try (Writer wr = new FileWriter(mstrActionLogFile, true)) {
			wr.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date()) + strText + System.lineSeparator());
		} catch (Exception e) {
			log.warn("Cannot write action log {}: {}", mstrActionLogFile, e.toString());
		}
	}

	public boolean isServerLocked() {
		return mbLocked;
	}

	public boolean isOpen() {
		return mbOpen;
	}

	public boolean isDebug() {
		return log.isDebugEnabled();
	}

	// ---- hooks for subclasses ----

	public Connection getConnection() throws Exception {
		throw new Exception("No database connection is configured");
	}

	public String getPermissionKey() {
		return "ThreadManager";
	}

	// the module key for rights on one thread
	String getPermissionKey(ManageableThread thr) {
		return mbIndividualPermission ? getPermissionKey() + "." + thr.getThreadID() : getPermissionKey();
	}

	public PacketProcessor createPacketProcessor() {
		return new ThreadPacketProcessor();
	}

	public ThreadProcessor createThreadProcessor() throws Exception {
		return new ThreadProcessor(this);
	}

	// called every reload time, after the threads are reloaded
	public void manageCustomThread() throws Exception {
	}

	// ---- threads ----

	public List<ManageableThread> getThreadList() {
		return new ArrayList<ManageableThread>(mvtThread);
	}

	public ManageableThread getThread(String strThreadID) {
		for (ManageableThread thr : getThreadList())
			if (thr.getThreadID().equals(strThreadID))
				return thr;
		return null;
	}

	// one row [thread id, thread name] per thread definition of the last listing
	public List<Vector<String>> getThreadInfoList() {
		List<Vector<String>> vt = new ArrayList<Vector<String>>();
		for (ThreadLister lister : mvtLister)
			for (ThreadInfo ti : mmapInfo.getOrDefault(lister, new ThreadInfo[0])) {
				Vector<String> vtRow = new Vector<String>();
				vtRow.add(ti.mstrThreadID);
				vtRow.add(ti.mstrThreadName);
				vt.add(vtRow);
			}
		return vt;
	}

	// starts a stopped thread, filling and checking its parameters first if the last try failed
	public void startThread(ManageableThread thr) throws Exception {
		if (isServerLocked())
			throw new Exception("Server is closing");
		if (!thr.mbReady) {
			thr.fillParameter();
			thr.validateParameter();
			thr.mbReady = true;
		}
		thr.start();
		log.info("Thread {} started", thr.getThreadName());
		logAction("Thread " + thr.getThreadName() + " started");
	}

	void stopThread(ManageableThread thr) {
		thr.stop();
		logAction("Thread " + thr.getThreadName() + " stopping");
	}

	// stops the threads, waits for them (interrupting destroyable ones that do not end), then destroys them
	private void stopThreads(List<ManageableThread> vtThread) {
		for (ManageableThread thr : vtThread)
			thr.stop();
		long lEnd = System.currentTimeMillis() + STOP_TIMEOUT;
		for (ManageableThread thr : vtThread)
			if (!thr.join(lEnd - System.currentTimeMillis()))
				log.warn("Thread {} did not stop", thr.getThreadName());
		for (ManageableThread thr : vtThread)
			try {
				thr.destroy();
			} catch (Throwable e) {
				log.error("Destroy {} failed", thr.getThreadName(), e);
			}
	}

	private ManageableThread findThread(ThreadInfo ti) {
		for (ManageableThread thr : getThreadList())
			if (ti.equals(thr.mthiInfo))
				return thr;
		return null;
	}

	// creates the thread and loads its configuration; null when the class cannot be created
	private ManageableThread loadThread(ThreadInfo ti) {
		ManageableThread thr;
		try {
			thr = (ManageableThread) Class.forName(ti.mstrClassName).getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			log.error("Cannot create thread {} ({}): {}", ti.mstrThreadName, ti.mstrClassName, e.toString());
			mvtFailed.add(ti);
			return null;
		}
		thr.mmgrMain = this;
		thr.setInfo(ti);
		mvtThread.add(thr);
		try {
			Storage stg = thr.createStorage();
			if (stg == null && ti.mlister != null)
				stg = ti.mlister.createDefaultStorage(thr);
			thr.mstg = stg;
			thr.loadConfig();
			if (stg != null)
				thr.mdicSchedule = stg.loadSchedule();
			thr.fillParameter();
			thr.validateParameter();
			thr.mbReady = true;
			log.info("Thread {} loaded", ti.mstrThreadName);
		} catch (Throwable e) {
			thr.setError(true);
			thr.logMonitor("Loading failed: " + e);
			log.error("Loading thread {} failed", ti.mstrThreadName, e);
		}
		return thr;
	}

	// one pass of the ThreadController: list all, unload the removed, load the new, then start
	// the new ones of StartupType 1 (so that a starter thread already sees every thread)
	void reload() {
		for (ThreadLister lister : mvtLister) {
			Vector vtRemoved = new Vector();
			try {
				mmapInfo.put(lister, lister.list(vtRemoved));
			} catch (Exception e) {
				log.error("Listing threads failed", e);
				continue;
			}
			for (Object o : vtRemoved) {
				ManageableThread thr = findThread((ThreadInfo) o);
				if (thr == null)
					continue;
				log.info("Thread {} removed", thr.getThreadName());
				List<ManageableThread> vt = new ArrayList<ManageableThread>();
				vt.add(thr);
				stopThreads(vt);
				mvtThread.remove(thr);
			}
		}
		List<ManageableThread> vtStart = new ArrayList<ManageableThread>();
		for (ThreadLister lister : mvtLister)
			for (ThreadInfo ti : mmapInfo.getOrDefault(lister, new ThreadInfo[0]))
				if (isOpen() && !isServerLocked() && findThread(ti) == null && !mvtFailed.contains(ti)) {
					ManageableThread thr = loadThread(ti);
					if (thr != null && thr.mbReady && "1".equals(ti.mstrStartupType))
						vtStart.add(thr);
				}
		for (ManageableThread thr : vtStart)
			try {
				startThread(thr);
			} catch (Exception e) {
				log.error("Starting thread {} failed", thr.getThreadName(), e);
			}
		try {
			manageCustomThread();
		} catch (Throwable e) {
			log.error("manageCustomThread failed", e);
		}
	}

	// ---- server ----

	public void closeServer() throws Exception {
		if (msckServer != null)
			msckServer.close();
	}

	// during a management Shutdown it returns only once close() has returned (GatewayManager.close exits instead)
	public void run() {
		while (mbShutdown ? !mbShutdownDone : isOpen() && (msckServer == null || !msckServer.isClosed()))
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
	}

	// the management Shutdown function
	void shutdown() {
		mbShutdown = true;
		try {
			close();
		} finally {
			mbShutdownDone = true;
		}
	}

	public void close() {
		log.info("Closing: stopping all threads");
		mbLocked = true;
		stopThreads(getThreadList());
		mbOpen = false;
		try {
			closeServer();
		} catch (Exception e) {
			log.warn("Closing the management port failed", e);
		}
	}

	// serves one management connection with a new ThreadProcessor
	public class ThreadPacketProcessor implements PacketProcessor {
		public ThreadPacketProcessor() {
		}

		public void process(ProcessorChannel channel) throws Exception {
			ThreadProcessor processor = createThreadProcessor();
			processor.channel = channel;
			if (processor.mmgr == null)
				processor.mmgr = ThreadManager.this;
			if (mlsnProcessor != null)
				mlsnProcessor.onCreate(processor);
			processor.serve();
		}
	}
}
