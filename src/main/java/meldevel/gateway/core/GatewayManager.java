/*
 * Boots and runs a gateway server process: main checks the configuration file, builds a
 * GatewayManager, calls initSystem and then run. initSystem builds the parts in a fixed order: the
 * timezone, dictionaries, queues, translator, loggers, database pool, sequences and response
 * cleaners; then the sub-systems, handlers and components named in the configuration dictionary;
 * then a first data load; and last the queues and the listening socket with its thread server and
 * controller. While running, syncData holds syncMutex and reloads configuration and authentication
 * data whenever a database change marker differs from the stored one, or when a reload is forced
 * or its interval has passed. invoke passes each message through the handler groups in ONTOP,
 * NORMAL, BOTTOM order. close stops threads and sub-systems, flushes the transaction loggers in
 * storage-level order and exits the JVM.
 */
package meldevel.gateway.core;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DefaultDictionary;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.dictionary.ErrorDictionary;
import com.meldevel.queue.Priority;
import com.meldevel.thread.FileThreadLister2;
import com.meldevel.thread.ManageableThread;
import com.meldevel.thread.ProcessorListener;
import com.meldevel.thread.ThreadController;
import com.meldevel.thread.ThreadManager;
import com.meldevel.thread.ThreadProcessor;
import com.meldevel.thread.ThreadServer;
import com.meldevel.transport.Packet;
import com.meldevel.transport.PacketProcessor;
import com.meldevel.util.Cache;
import com.meldevel.util.FileUtil;
import com.meldevel.util.Global;
import com.meldevel.util.StringUtil;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.commons.GatewayLogUtil;
import meldevel.gateway.commons.GatewayPriority;
import meldevel.gateway.commons.ServerInfo;
import meldevel.gateway.commons.ServerTypeInfo;
import meldevel.gateway.commons.Sorter;
import meldevel.gateway.commons.Synchronizable;
import meldevel.gateway.core.component.CoreLogger;
import meldevel.gateway.core.component.DBPool;
import meldevel.gateway.core.component.GWComponent;
import meldevel.gateway.core.component.GWComponentManager;
import meldevel.gateway.core.component.GWDataLayer;
import meldevel.gateway.core.component.GatewayFactory;
import meldevel.gateway.core.component.GatewaySequenceManager;
import meldevel.gateway.core.component.ResponseCleaner;
import meldevel.gateway.core.component.StatusClassifier;
import meldevel.gateway.core.component.UserManager;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.ConnectionProperty;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.handlers.Handler;
import meldevel.gateway.core.handlers.MutableHandler;
import meldevel.gateway.core.log.AbstractTransactionLogger;
import meldevel.gateway.core.log.GatewayLogger;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.log.SessionLogger;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueOUT;
import meldevel.gateway.core.translator.CommandTranslator;
import meldevel.gateway.subsystem.SubSystem;

public class GatewayManager extends ThreadManager implements ProcessorListener {

	/**
	 * Position codes for handler groups. invoke runs the groups in ONTOP, NORMAL, BOTTOM order
	 * whatever order they were added in, and initHandlers rejects any other code read from
	 * configuration.
	 */
	public static final String ONTOP = "ONTOP";
	public static final String NORMAL = "NORMAL";
	public static final String BOTTOM = "BOTTOM";
	private static final Logger log = LoggerFactory.getLogger(GatewayManager.class);
	/**
	 * Tap cau hinh server
	 */
	public static String SERVER_CONFIG_FILE = "configuration/server.txt";
	private String domain;
	/**
	 * Sub-systems keyed by their configured Name, kept in configuration order, which is also their
	 * start, sync and stop order. Only enabled entries are added, and a later entry with the same
	 * Name replaces the earlier one in the map.
	 */
	private final Map<String, SubSystem> mpSubSystem = new LinkedHashMap<String, SubSystem>();
	/**
	 * Handlers keyed first by position code and then by handler name. Each inner map keeps
	 * insertion order, and that is the order invoke calls them within a position.
	 */
	private final Map<String, Map<String, Handler>> mpHandlers = new LinkedHashMap<String, Map<String, Handler>>();
	/**
	 * Response cleaners keyed by the names from the comma-separated Cleaner parameter. If the map
	 * is not empty, run starts the cleaner thread.
	 */
	private final Map<String, ResponseCleaner> mpResponseCleaner = new LinkedHashMap<String, ResponseCleaner>();
	/**
	 * Held for the whole sync sequence, so two syncData calls cannot interleave their marker
	 * checks and the updates to the next-sync times.
	 */
	private final Object syncMutex = new Object();
	private GatewayFactory mGatewayFactory;
	private GWEvent mEventer;
	private QueueIN mqueIN;
	private QueueOUT mqueOUT;
	private CommandTranslator cmdTrans;
	private GatewayLogger logger;
	private SessionLogger sessionLogger;
	private DBPool dbpool;
	private GatewaySequenceManager gsManager;
	private UserManager userManager;
	private GWComponentManager componentManager;
	private StatusClassifier statusClassifier;
	private String mstrExtensionForm;
	/**
	 * Last change markers read from the database. A non-forced sync whose freshly read marker
	 * equals the stored one skips that part of the reload.
	 */
	private String mstrLastAuthenticationChange = "";
	private String mstrLastConfigurationChange = "";
	/**
	 * Replaced by SynchronizeInterval, given in seconds, when that setting is positive.
	 */
	private long mlSynchronizeInterval = 300000; // 5 phut
	/**
	 * Earliest times, in epoch milliseconds, at which a reload counts as expired. Zero makes the
	 * first check expired. Each time is moved forward only after its sync actually ran.
	 */
	private long mlNextConfigurationSynchronizeTime = 0;
	private long mlNextAuthenticationSynchronizeTime = 0;
	/**
	 * Replaced wholesale by syncConfigurationData with whatever GWDataLayer loads. A caller that
	 * kept the reference from getServerList keeps the list it got.
	 */
	private List<ServerInfo> mvtServer = new CopyOnWriteArrayList<ServerInfo>();
	private List<ServerTypeInfo> mvtServerType = new CopyOnWriteArrayList<ServerTypeInfo>();
	/**
	 * Priority objects keyed by user ID, created on first setUserPriority.
	 */
	private Properties mprtUserPriority = new Properties();
	private GatewayConfiguration config;
	private String mstrAppName;
	/**
	 * The cached group backs the data layers used for syncing. The default group backs
	 * getConnection and the session cleanup in run.
	 */
	private String mstrCachedGroup;
	private String mstrDefaultGroup;

	/**
	 * Only stores the configuration and passes the statistics flag to ThreadManager. Every
	 * component field stays null until initSystem runs.
	 */
	public GatewayManager(GatewayConfiguration config) throws Exception {
		super(config.isEnableStatistic());
		this.config = config;
	}

	/**
	 * Exit codes: 1 if the file is missing, 2 if it is unreadable, -1 if initSystem or run throws
	 * anything. A first argument replaces the static SERVER_CONFIG_FILE before the checks, but
	 * GatewayConfiguration is built with no arguments.
	 */
	public static void main(String[] args) {
		if (args != null && args.length > 0) {
			SERVER_CONFIG_FILE = args[0];
			System.out.println("Using config file : " + SERVER_CONFIG_FILE);
		}
		File file = new File(SERVER_CONFIG_FILE);
		if (!file.exists()) {
			System.out.println("Config file : " + SERVER_CONFIG_FILE + " doesn't existed. Application will be halt.");
			System.exit(1);
		}
		if (!file.canRead()) {
			System.out.println(
					"Config file : " + SERVER_CONFIG_FILE + " cannot read or access. Application will be halt.");
			System.exit(2);
		}
		try {
			GatewayConfiguration config = new GatewayConfiguration();
			GatewayManager manager = new GatewayManager(config);
			// initSystem must finish before run, because run needs the data layer groups, the
			// response cleaners, the event adapter and the server socket set up there.
			manager.initSystem();
			manager.run();
		} catch (Throwable ex) {
			log.error("FATAL error occured, system is interrupted", ex);
			System.exit(-1);
		}
	}

	public String getDomain() {
		return domain;
	}

	public DBPool getDbpool() {
		return dbpool;
	}

	public String getCachedGroup() {
		return mstrCachedGroup;
	}

	public String getDefaultGroup() {
		return mstrDefaultGroup;
	}

	/**
	 * The order matters. The factory comes first because every later create call goes through
	 * getGatewayFactory. Data loading comes before the queues start, and the socket opens last, so
	 * no client connects before the components hold data.
	 */
	public void initSystem() throws Exception {
		log.debug("Init core logger");
		new CoreLogger(this).init();
		domain = config.getDomain();
		log.debug("DOMAIN is {}", domain);

		mstrCachedGroup = config.getCachedGroup();
		mstrDefaultGroup = config.getDefaultGroup();

		log.debug("DB Default group is {}", mstrDefaultGroup);
		log.debug("DB Cached group is {}", mstrCachedGroup);

		log.debug("Loading gateway parameters");

		setAppName(getConfig().getAppName());
		log.debug("Loading permission detail");
		// Only the exact value "1" turns on individual permission. A missing parameter or any
		// other value leaves it off.
		String strDetailPermission = StringUtil.nvl(getConfig().getParameter("DetailPermission"), "0");
		setIndividualPermission(strDetailPermission.equals("1"));

		// Khoi tao factory
		log.debug("Setting up gateway factory");
		mGatewayFactory = new GatewayFactory(this);
		mGatewayFactory.init();

		log.debug("Init gateway components");
		// Khoi tao status classifier
		log.debug("Setting Status Classifier");
		statusClassifier = new StatusClassifier(this);
		log.debug("Setting up event adapter");
		mEventer = getGatewayFactory().createEvent();

		// Khoi tao user manager
		log.debug("Setting up user manager");
		// The user manager is initialised only when it is a GWComponent. Otherwise it is used as
		// the factory returned it.
		userManager = getGatewayFactory().createUserManager();
		if (userManager instanceof GWComponent)
			((GWComponent) userManager).init();
		// check for extension support

		try {
			// Read once at startup. If reading fails, mstrExtensionForm stays null and
			// onResponseLogin puts that null into every login response.
			mstrExtensionForm = FileUtil.readSmallFile("configuration/extension.properties");
			log.debug("HAS EXTENSION SUPPORT");
		} catch (Exception ex) {
			log.debug("NO EXTENSION SUPPORT");
		}
		// Khoi tao cac subssytem
		init();
		// This runs after init(), so each sub-system's init receives a manager whose queues,
		// loggers, database pool and sequences already exist.
		initSubSystem();

		// Khoi tao subhandler
		initHandlers();

		// Init GW Component
		initComponents();

		log.debug("Seting up others");
		setProcessorListener(this);
		// ReloadTime is in seconds, so the default 30 becomes 30000 ms. The same value becomes
		// Cache.CHECK_INTERVAL.
		setReloadTime(getConfig().getInt("ReloadTime", 30) * 1000);

		Cache.CHECK_INTERVAL = getReloadTime();
		// In seconds, so the default 7200 becomes 7,200,000 ms, which is two hours.
		Cache.CACHE_DURATION = getConfig().getInt("AuthenticationCacheDuration", 7200) * 1000; // default 2 hours
		// Khoi tao data layer
		GWDataLayer dataLayer = new GWDataLayer(this, getCachedGroup());

		// The data layer is always freed in finally. A failure inside one sub-system is only
		// logged, so the others still start. If dataLayer.init itself throws, initSystem aborts.
		try {
			dataLayer.init();

			// Load user manager
			log.debug("Loading user manager");
			if (userManager instanceof DBSynchronizable)
				try {
					((DBSynchronizable) userManager).syncData(dataLayer.getConnection(), 0);
				} catch (Exception ex) {
					log.error("userManager sync error", ex);
				}

			// Khoi dong cac subsystem
			log.debug("Starting subsystems");
			// Each sub-system gets the STARTING event, then start, then a data load, then the
			// STARTED event. If start or syncData throws, STARTED is not fired for that sub-system
			// and only its name is logged.
			for (SubSystem ss : mpSubSystem.values()) {
				try {
					log.debug("Starting subsystem :{}", ss.getName());
					getEvent().fireSubSystemEvent(GWEvent.SUB_SYSTEM_STARTING, ss);
					ss.start();

					// Load data
					ss.syncData(dataLayer.getConnection(), 0);
					getEvent().fireSubSystemEvent(GWEvent.SUB_SYSTEM_STARTED, ss);
				} catch (Exception ex) {
					log.warn("Error when start sub-system {}", ss.getName());
				}
			}
		} finally {
			dataLayer.free();
		}

		// start queue
		log.debug("Starting queue(s)");
		// The queues start only after every sub-system has had its chance to load data.
		getQueueIN().start();
		getQueueOUT().start();

		// create thread server
		log.debug("Starting controller");
		// Any existing thread listers are discarded. Threads are then listed from files under
		// configuration/thread/ and from the gateway lister.
		getThreadListers().clear();
		getThreadListers().add(new FileThreadLister2("configuration/thread/"));
		getThreadListers().add(new GatewayThreadLister(this));
		// If the port cannot be bound, initSystem throws and main exits with -1. The thread server
		// handles accepted connections with the packet processor from createPacketProcessor.
		ServerSocket serverSocket = new ServerSocket(getConfig().getPort());
		setServerSocket(serverSocket);
		threadServer = new ThreadServer(getServerSocket(), this, createPacketProcessor());
		threadServer.start();
		threadController = new ThreadController(this);
		threadController.start();

		log.debug("Init done");
	}

	/**
	 * A missing SubSystem node means no sub-systems. An error while reading Enabled counts as
	 * disabled. A class that cannot be loaded or built with its no-argument constructor throws out
	 * of initSystem. The INITIALIZE event fires after the sub-system is put in the map and before
	 * its init.
	 */
	private void initSubSystem() throws Exception {
		log.debug("Init sub-systems");
		DictionaryNode ssNode = config.getDictionary().getChild("SubSystem");
		if (ssNode == null)
			return;
		Vector vtssChild = ssNode.getChildList();
		for (DictionaryNode subSystem : (Vector<DictionaryNode>) vtssChild) {
			log.debug("Init sub-system  : {}", subSystem.getString("Name"));
			boolean bEnabled = false;
			try {
				bEnabled = StringUtil.nvl(subSystem.getString("Enabled"), "0").equals("1");
			} catch (Exception ex) {
			}
			if (!bEnabled)
				continue;
			Class<SubSystem> clazz = (Class<SubSystem>) Class.forName(subSystem.getString("Class"));
			SubSystem ss = clazz.newInstance();
			mpSubSystem.put(subSystem.getString("Name"), ss);
			getEvent().fireSubSystemEvent(GWEvent.SUB_SYSTEM_INITIALIZE, ss);
			ss.init(this, subSystem);
		}
	}

	private void initHandlers() throws Exception {
		log.debug("Init handlers");
		DictionaryNode handlerNode = config.getDictionary().getChild("Handlers");
		if (handlerNode == null)
			return;
		Vector vtHandlerChild = handlerNode.getChildList();
		for (DictionaryNode subHandler : (Vector<DictionaryNode>) vtHandlerChild) {
			String strName = subHandler.getString("Name");
			// A missing Position defaults to NORMAL and the value is upper-cased, so "ontop" is
			// accepted. This check runs before the Enabled check, so a disabled handler with a bad
			// position still aborts startup.
			String strPosition = GWUtil.checkEmpty(StringUtil.nvl(subHandler.getString("Position"), NORMAL), NORMAL).toUpperCase();
			if (!strPosition.equalsIgnoreCase(ONTOP) && !strPosition.equalsIgnoreCase(NORMAL)
					&& !strPosition.equalsIgnoreCase(BOTTOM))
				throw new Exception("Invalid position code");
			log.debug("Init handler : {}", strName);
			boolean bEnabled = false;
			try {
				bEnabled = StringUtil.nvl(subHandler.getString("Enabled"), "0").equals("1");
			} catch (Exception ex) {
			}
			if (!bEnabled)
				continue;
			Class<Handler> clazz = (Class<Handler>) Class.forName(subHandler.getString("Class"));
			Handler handler = clazz.newInstance();
			// Only a MutableHandler receives the manager and its configuration node. Any other
			// handler is registered exactly as constructed.
			if (handler instanceof MutableHandler) {
				MutableHandler mutableHandler = (MutableHandler) handler;
				mutableHandler.setGatewayManager(this);
				mutableHandler.init(subHandler);
			}

			// The same name under the same position replaces the earlier handler. Under two
			// positions, both are kept, but getHandler and removeHandler reach only the one in the
			// earlier-added position.
			addHandler(strPosition, strName, handler);
		}
	}

	/**
	 * Builds a new component manager on each call and loads its data right away. syncManualData
	 * later calls its syncData on every sync.
	 */
	public void initComponents() throws Exception {
		componentManager = new GWComponentManager(this);
		componentManager.init();
		componentManager.syncData();

	}

	public GWComponentManager getComponentManager() {
		return componentManager;
	}

	/**
	 * TimeZone.setDefault is JVM-wide, so every later date in this process uses it. The default
	 * offset 7*60*60*1000 is 25,200,000 ms, which is UTC+7.
	 */
	private void init() throws Exception {
		log.debug("Changing timezone");

		int iTimeZoneOffset = config.getInt("TimeZone.Offset", (7 * 60 * 60 * 1000));
		String strTimeZoneDescription = config.getParameter("TimeZone.Description");
		strTimeZoneDescription = GWUtil.checkEmpty(strTimeZoneDescription, "Viet Nam/Ha Noi");
		TimeZone.setDefault(new SimpleTimeZone(iTimeZoneOffset, strTimeZoneDescription));

		log.debug("Setting up dictionaries");

		try {
			// A dictionary that fails to load is only logged, and startup continues.
			ErrorDictionary.appendDictionary("resource/meldevel/gateway/Dictionary.txt", true);
			ErrorDictionary.setCurrentLanguage("EN");
			DefaultDictionary.setCurrentLanguage("EN");
		} catch (Exception ex) {
			log.warn("Load dictionaries", ex);
		}
		// Khoi tao QueueIn
		log.debug("Setting up queue in");
		mqueIN = getGatewayFactory().createQueueIN();

		// A zero or negative MaxQueueSize leaves the queue defaults. The same value is applied to
		// QueueOUT further down.
		int iMaxQueueSize = config.getInt("MaxQueueSize", 0);
		if (iMaxQueueSize > 0)
			getQueueIN().setMaxQueueSize(iMaxQueueSize);

		// add max queue size for each server
		try {
			// Each child of ServerQueueSize names a server ID with a queue size as its value. Both
			// must parse as integers, or the entry is logged and skipped. Valid pairs are stored
			// as strings. The map is passed even when empty, and any error in this block is
			// swallowed.
			Map mpServerQueueSize = new HashMap();
			DictionaryNode nd = config.getDictionary().getChild("ServerQueueSize");
			if (nd != null) {
				for (DictionaryNode noteItem : (Vector<DictionaryNode>) nd.mvtChild) {
					try {
						Integer.parseInt(noteItem.mstrName);
						Integer.parseInt(noteItem.mstrValue);
						mpServerQueueSize.put(noteItem.mstrName, noteItem.mstrValue);
					} catch (Exception ex) {
						log.error("Invalid server id or queue size value:" + noteItem.mstrName + ","
								+ noteItem.mstrValue);
					}
				}
			}
			getQueueIN().setMaxQueueSize(mpServerQueueSize);
		} catch (Exception ex) {
		}
		// MessageTimeOut is in seconds; for example, 60 becomes a 60000 ms timeout on QueueIN.
		int iMessageTimeOut = config.getInt("MessageTimeOut", 0);
		if (iMessageTimeOut > 0)
			getQueueIN().setTimeOut(iMessageTimeOut * 1000);

		// Khoi tao QueueOut
		log.debug("Setting up queue out");
		mqueOUT = getGatewayFactory().createQueueOUT();
		if (iMaxQueueSize > 0)
			getQueueOUT().setMaxQueueSize(iMaxQueueSize);
		// Khoi tao translation
		log.debug("Setting up command translation");
		cmdTrans = getGatewayFactory().createCommandTranslation();
		// Khoi tao logger
		log.debug("Setting up transaction loggers");
		logger = getGatewayFactory().createGatewayLogger();
		int iMaxLoggingSize = config.getInt("MaxLoggingSize", 0);
		if (iMaxLoggingSize > 0)
			logger.setMaxLoggingSize(iMaxLoggingSize);
		// Khoi tao session logger
		log.debug("Setting up session loggers");
		sessionLogger = getGatewayFactory().createSessionLogger();
		int iMaxSessionLoggingSize = config.getInt("MaxSessionLoggingSize", 0);
		if (iMaxSessionLoggingSize > 0)
			sessionLogger.setMaxLoggingSize(iMaxSessionLoggingSize);

		// Load cau hinh toi da co the mo thread
		int iMaxConnectionAllowed = config.getInt("MaxConnectionAllowed", 0);
		// Applied only when positive. Otherwise the ThreadManager default stays.
		if (iMaxConnectionAllowed > 0)
			setMaxConnectionAllowed(iMaxConnectionAllowed);
		// Read as an int and widened to long, so the multiply is done in long. For example, 120
		// gives 120000 ms in place of the 5-minute default.
		long lSynchronizeInterval = config.getInt("SynchronizeInterval", 0);
		if (lSynchronizeInterval > 0)
			setSynchronizeInterval(lSynchronizeInterval * 1000);
		// Khoi tao cac thanh phan connections
		log.debug("Setting up database pool");
		// getConnection depends on this pool, so nothing may ask for a connection before this
		// point.
		dbpool = getGatewayFactory().createDBPool();
		if (dbpool instanceof GWComponent)
			((GWComponent) dbpool).init();
		// Khoi tao Sequence
		log.debug("Setting up sequences");
		gsManager = new GatewaySequenceManager(this);
		gsManager.init();

		// Khoi tao response cleaner
		log.debug("Setting up response cleaners");
		// Names are used as keys without trimming, so "A, B" registers "A" and " B". Blank pieces
		// are skipped, and an empty parameter yields no cleaners.
		String strCleaners = StringUtil.nvl(getConfig().getParameter("Cleaner"), "");
		String strACleaners[] = strCleaners.split(",");
		mpResponseCleaner.clear();
		for (String item : strACleaners) {
			if (item.trim().equals(""))
				continue;
			ResponseCleaner cleaner = new ResponseCleaner(this, item);
			mpResponseCleaner.put(item, cleaner);
		}
	}

	public CommandTranslator getCommandTranslation() {
		return cmdTrans;
	}

	public GatewayLogger getLogger() {
		return logger;
	}

	public SessionLogger getSessionLogger() {
		return sessionLogger;
	}

	public SubSystem getSubSystem(String strName) {
		return mpSubSystem.get(strName);
	}

	public String getAppName() {
		return mstrAppName;
	}

	/**
	 * Also sets the process-wide Global.APP_NAME to a fixed prefix followed by this name.
	 */
	protected void setAppName(String strAppName) {
		mstrAppName = strAppName;
		Global.APP_NAME = "OCSG Gateway." + mstrAppName;
	}

	public QueueIN getQueueIN() {
		return mqueIN;
	}

	public QueueOUT getQueueOUT() {
		return mqueOUT;
	}

	/**
	 * Each call takes a connection from the default group, and the caller must close it.
	 * registerThread does so with Database.closeObject.
	 */
	public Connection getConnection() throws Exception {
		return dbpool.getConnection(mstrDefaultGroup);
	}

	public Connection getConnection(String group) throws Exception {
		return dbpool.getConnection(group);
	}

	/**
	 * Called for each new thread processor, so each one gets its own log helper and its own
	 * authenticator from the factory.
	 */
	public void onCreate(ThreadProcessor processor) throws Exception {
		// tao bien
		processor.log = new GatewayLogUtil();
		processor.authenticator = mGatewayFactory.createAuthenticator();
	}

	/**
	 * Each opened processor takes its own default-group connection. The log helper and a
	 * ConnectionProperty authenticator share it. The IP address is set only when both the channel
	 * and its socket are present.
	 */
	public void onOpen(ThreadProcessor processor) throws Exception {
		// get connection
		processor.mcnMain = getConnection();
		((GatewayLogUtil) processor.log).setConnection(processor.mcnMain);
		// set IP address
		if (processor.channel != null && processor.channel.msckMain != null)
			((GatewayLogUtil) processor.log).setIPAddress(processor.channel.msckMain.getInetAddress().getHostAddress());
		if (processor.authenticator instanceof ConnectionProperty)
			((ConnectionProperty) processor.authenticator).setConnection(processor.mcnMain);
	}

	public List<ServerInfo> getServerList() {
		return mvtServer;
	}

	/**
	 * A linear scan by server ID. It returns an empty string when no server matches.
	 */
	public String getServerName(String strServerId) {
		for (int i = 0; i < mvtServer.size(); i++) {
			ServerInfo si = mvtServer.get(i);
			if (si.mstrID.equals(strServerId))
				return si.mstrName;
		}
		return "";
	}

	public List<ServerTypeInfo> getServerTypeList() {
		return mvtServerType;
	}

	/**
	 * Uses its own data layer on the cached group. Any exception is printed and not rethrown, and
	 * the layer is freed in every case.
	 */
	public void syncData(boolean bForceSyncData) {
		GWDataLayer dataLayer = new GWDataLayer(this, getCachedGroup());
		try {
			dataLayer.init();
			syncData(dataLayer, bForceSyncData);
		} catch (Exception e) {
			ExceptionHelper.printStackTrace(this, e);
		} finally {
			dataLayer.free();
		}

	}

	/**
	 * Configuration and authentication expire independently. For example, with a 300000 ms
	 * interval and a configuration sync at T, a non-forced call at T+100000 is not expired. Yet
	 * syncConfigurationData still reads the marker and reloads if it changed. Expiry only makes a
	 * reload happen even when the marker is unchanged.
	 */
	public void syncData(GWDataLayer dataLayer, boolean bForceSyncData) throws Exception {
		log.debug("Enter syncData, force={}", bForceSyncData);
		try {
			// duyet manual synchronize data
			boolean bExpired = false;
			if (bForceSyncData)
				bExpired = true;
			else {
				long lCurrentTime = System.currentTimeMillis();
				if (mlNextConfigurationSynchronizeTime < lCurrentTime)
					bExpired = true;
			}

			// duyet tat ca cac subsystem
			synchronized (syncMutex) {
				// sync manual
				syncManualData();
				// sync period data
				if (syncConfigurationData(dataLayer, bExpired))
					mlNextConfigurationSynchronizeTime = System.currentTimeMillis() + mlSynchronizeInterval;
				// The flag is recomputed for authentication against its own next-sync time.
				// syncManualData ran above on every call, expired or not.
				bExpired = false;
				if (bForceSyncData)
					bExpired = true;
				else {
					long lCurrentTime = System.currentTimeMillis();
					if (mlNextAuthenticationSynchronizeTime < lCurrentTime)
						bExpired = true;
				}
				if (syncAuthenticationData(dataLayer, bExpired))
					mlNextAuthenticationSynchronizeTime = System.currentTimeMillis() + mlSynchronizeInterval;
			}
		}

		finally {
			log.debug("Release syncData");
		}
	}

	/**
	 * Calls the no-argument syncData on each Synchronizable sub-system and handler, then on the
	 * component manager. An exception here propagates and skips both the configuration and
	 * authentication reloads for this call.
	 */
	private void syncManualData() throws Exception {
		// duyet tat ca cac subsystem
		for (SubSystem ss : mpSubSystem.values())
			if (ss instanceof Synchronizable) {
				log.debug("syncData {}", ss.getName());
				((Synchronizable) ss).syncData();
			}
		// duyet tat ca cac subhandler
		for (Map<String, Handler> subHandlers : mpHandlers.values())
			if (subHandlers != null)
				for (Handler handler : subHandlers.values())
					if (handler instanceof Synchronizable) {
						log.debug("syncData {}", handler.toString());
						((Synchronizable) handler).syncData();
					}
		// duyet cac gw components
		if (componentManager != null)
			componentManager.syncData();
	}

	/**
	 * Returns false only when the reload is not forced and the marker is unchanged. Once past that
	 * check, every dependent is reloaded in its own try, so one failure does not stop the rest. An
	 * error while loading the server lists propagates.
	 */
	private boolean syncConfigurationData(GWDataLayer dataLayer, boolean bForceSyncData) throws Exception {
		log.debug("enter syncConfigurationData");
		boolean bCacheCleared = false;
		// The marker is read even on a forced reload, so the stored value is always current
		// afterwards.
		String strLastConfigurationChange = GatewayAuthenticator.getLastConfigurationChange(dataLayer.getConnection());
		if (!bForceSyncData && strLastConfigurationChange.equals(mstrLastConfigurationChange))
			return false;
		mstrLastConfigurationChange = strLastConfigurationChange;
		// Duyet tat ca cac subsystem
		for (SubSystem ss : mpSubSystem.values()) {
			getEvent().fireSubSystemEvent(GWEvent.SUB_SYSTEM_RELOAD, ss);
			log.debug("sync {}", ss.getName());
			try {
				ss.syncData(dataLayer.getConnection(), 0);
			} catch (Exception ex) {
				log.error("Subsystem {} sync error", ss.getName(), ex);
			}
		}
		// duyet tat ca cac subhandler
		for (Map<String, Handler> subHandlers : mpHandlers.values())
			if (subHandlers != null)
				for (Handler handler : subHandlers.values())
					if (handler instanceof DBSynchronizable) {
						log.debug("sync {}", handler.toString());
						try {
							((DBSynchronizable) handler).syncData(dataLayer.getConnection(), 0);
						} catch (Exception ex) {
							log.error("Handler {} sync error", handler.toString(), ex);
						}
					}
		// reload StatusClassifier
		log.debug("sync StatusClassifier");
		try {
			statusClassifier.syncData(dataLayer.getConnection(), 0);
		} catch (Exception ex) {
			log.error("StatusClassifier.forceReloadCache error", ex);
		}
		// reload cmdTrans
		log.debug("sync CommandTranslator");
		try {
			cmdTrans.syncData(dataLayer.getConnection(), 0);
		} catch (Exception ex1) {
			log.error("cmdTrans.syncData error", ex1);
		}
		// refresh group/server info
		log.debug("sync ServerInfo");
		// Swaps in the lists just loaded. Readers that already hold the old lists are not
		// affected.
		mvtServer = dataLayer.loadServerInfo();
		mvtServerType = dataLayer.loadServerTypeInfo();
		// Duyet tat ca cac thread
		for (int iIndex = 0; iIndex < mvtThread.size(); iIndex++) {
			ManageableThread thr = mvtThread.get(iIndex);
			if (!(thr instanceof DBSynchronizable))
				continue;
			log.debug("sync {}", thr.getThreadName());
			try {
				((DBSynchronizable) thr).syncData(dataLayer.getConnection(), 0);
			} catch (Exception ex) {
				log.error("{} sync error", thr.getThreadName(), ex);
			}
		}
		// sync userManager
		if (userManager instanceof DBSynchronizable)
			try {
				((DBSynchronizable) userManager).syncData(dataLayer.getConnection(), 0);
			} catch (Exception ex) {
				log.error("userManager sync error", ex);
			}
		bCacheCleared = true;
		if (bCacheCleared) {
			Date dt = new Date();
			log.info("Cache was cleared for update configuration change");
			logAction("Cache was cleared for update configuration change at " + dt);
		}
		return bCacheCleared;
	}

	/**
	 * Returns false only when not forced and the authentication marker is unchanged. Otherwise
	 * each Gateway thread re-queries its permissions, other threads are skipped, and the method
	 * returns true.
	 */
	private boolean syncAuthenticationData(GWDataLayer dataLayer, boolean bForceSyncData) throws Exception {

		String strLastAuthenticationChange = GatewayAuthenticator
				.getLastAuthenticationChange(dataLayer.getConnection());
		if (!bForceSyncData && strLastAuthenticationChange.equals(mstrLastAuthenticationChange))
			return false;
		mstrLastAuthenticationChange = strLastAuthenticationChange;
		List vtThread = getThreadList();
		for (int iIndex = 0; iIndex < vtThread.size(); iIndex++) {
			Object obj = vtThread.get(iIndex);
			if (!(obj instanceof Gateway))
				continue;
			log.debug("syncAuthenticationData {}", ((Gateway) obj).getThreadName());
			((Gateway) obj).queryPermissionInformation();
		}
		Date dt = new Date();
		log.info("Cache was cleared for update authentication change");
		logAction("Cache was cleared for update authentication change at " + dt);
		return true;
	}

	public String getRequestSequence() throws Exception {
		return gsManager.getRequestSequence();
	}

	public String getSessionSequence() throws Exception {
		return gsManager.getSessionSequence();
	}

	/**
	 * A failed session update at startup is only logged, and the server keeps starting.
	 */
	public void run() {
		// Update tat ca cac session chua close trong database
		GWDataLayer dataLayer = new GWDataLayer(this, getDefaultGroup());
		log.debug("Update unclosed sessions");
		try {
			dataLayer.init();
			dataLayer.updateUnclosedSession();
		} catch (Exception e) {
			log.error("update session info to database", e);
		} finally {
			dataLayer.free();
		}
		Thread thrCleaner = null;
		// The cleaner thread is created only when at least one cleaner was configured.
		if (mpResponseCleaner.size() > 0) {
			// khoi dong response cleaner
			log.debug("Starting response cleaner thread");
			// Each cleaner is initialised once, then all are processed about every 10 seconds: 20
			// sleeps of 500 ms make 10,000 ms. The short sleeps let the loop notice a closed
			// socket within about half a second.
			thrCleaner = new Thread("Response Cleaner") {
				public void run() {
					try {
						for (ResponseCleaner cleaner : mpResponseCleaner.values())
							cleaner.init();
						while (!getServerSocket().isClosed()) {
							for (ResponseCleaner cleaner : mpResponseCleaner.values())
								cleaner.process();
							try {
								for (int iIndex = 0; iIndex < 20 && !getServerSocket().isClosed(); iIndex++)
									Thread.sleep(500);
							} catch (Exception ex) {
							}
						}
					} catch (Exception ex) {
						// On leaving the loop, normally or by exception, the finally block sets
						// each keeping duration to 0 and runs one last pass, then closes the
						// server. A cleaner failure therefore also shuts the listener down.
						ExceptionHelper.printStackTrace(this, ex);
					} finally {
						try {
							for (ResponseCleaner cleaner : mpResponseCleaner.values()) {
								cleaner.setKeepingDuration(0);
								cleaner.process();
							}
						} catch (Exception ex) {
						}

						try {
							closeServer();
						} catch (Exception ex) {
						}
					}
				}
			};
			thrCleaner.start();
		}
		// Bat dau vong lap lang nghe ket noi tu client
		log.debug("System running");
		getEvent().fireSystemEvent(GWEvent.SYSTEM_STARTED);
		// Once super.run returns, the manager waits up to 30000 ms for the cleaner thread and then
		// exits the JVM with status 1.
		super.run();
		if (thrCleaner != null) {
			log.debug("Waiting response cleaner thread stop");
			try {
				thrCleaner.join(30000);
			} catch (Exception ex) {
			}
		}
		System.exit(1);
	}

	/**
	 * Transaction loggers whose thread status is not 2 are collected before super.close stops the
	 * threads. They are flushed only after the sub-systems stop.
	 */
	public void close() {
		getEvent().fireSystemEvent(GWEvent.SYSTEM_SHUTINGDOWN);
		log.debug("Gateway is closing");
		// Tim cac transaction logger
		log.debug("Query transaction loggers before close");
		List<ManageableThread> vtThread = getThreadList();
		ArrayList<AbstractTransactionLogger> arLogger = new ArrayList<AbstractTransactionLogger>();
		for (ManageableThread thread : vtThread)
			if (thread instanceof AbstractTransactionLogger && thread.getThreadStatus() != 2)
				arLogger.add((AbstractTransactionLogger) thread);

		// Ascending by storage level, so loggers with levels 3, 1, 2 are flushed in the order 1,
		// 2, 3.
		Sorter.doSort(arLogger, new Comparator<AbstractTransactionLogger>() {
			public int compare(AbstractTransactionLogger A, AbstractTransactionLogger B) {
				return A.getStorageLevel() - B.getStorageLevel();
			}

			public boolean equals(Object object) {
				return false;
			}
		});
		// Stop tat ca cac thread
		log.debug("Closing all threads");
		super.close();

		// Stop tat ca cac sub-system
		log.debug("Stoping sub-systems");
		for (SubSystem ss : mpSubSystem.values())
			try {
				log.debug("Stoping sub-system :{}", ss.getName());
				getEvent().fireSubSystemEvent(GWEvent.SUB_SYSTEM_STOPPING, ss);
				ss.stop();
				getEvent().fireSubSystemEvent(GWEvent.SUB_SYSTEM_STOPED, ss);
			} catch (Exception ex) {
				ExceptionHelper.printStackTrace(this, ex);
			}

		// Dua tat ca cac thong tin ve database
		log.debug("Logging all available record to database");
		// A logger's flush failure is logged and written to its monitor, and the remaining loggers
		// still flush. "Completed" is written either way before exit 0.
		for (AbstractTransactionLogger logger : arLogger)
			if (logger != null) {
				// Tien hanh logging
				logger.logMonitor("Start logging all available record before shut down");
				try {
					logger.setIsLogBeforeClose();
					logger.session();
				} catch (Exception e) {
					log.error("Logging all available record to database", e);
					ExceptionHelper.printStackTrace(this, e);
					logger.logMonitor("Error occured: " + GWUtil.decodeException(e));
				}
				logger.logMonitor("Completed");
			}

		log.info("Everything done, system go down");
		log.info("===== Exit JVM =============================================================");
		System.exit(0);
	}

	/**
	 * A priority is created on first use and then updated in place. Any caller holding the object
	 * from getUserPriority sees the new value.
	 */
	public void setUserPriority(String strUserID, int iPriority) {
		Object o = mprtUserPriority.get(strUserID);
		if (o == null) {
			o = new GatewayPriority();
			mprtUserPriority.put(strUserID, o);
		}
		((Priority) o).setValue(iPriority);
	}

	/**
	 * Returns null for a user that never had a priority set.
	 */
	public Priority getUserPriority(String strUserID) {
		return (Priority) mprtUserPriority.get(strUserID);
	}

	public void setSynchronizeInterval(long lValue) {
		mlSynchronizeInterval = lValue;
	}

	/**
	 * Runs a non-forced sync on a fresh cached-group data layer. It catches Throwable, so no error
	 * leaves this method.
	 */
	public void manageCustomThread() throws Exception {
		GWDataLayer dataLayer = new GWDataLayer(this, getCachedGroup());
		try {
			dataLayer.init();
			syncData(dataLayer, false);
		} catch (Throwable e) {
			log.error("manageCustomThread", e);
		} finally {
			dataLayer.free();
		}
	}

	/**
	 * Returns the channel from the first Gateway thread that knows the session. It returns null
	 * when none does.
	 */
	public MessageChannel getMessageChannel(String strSessionID) {
		List vtGateway = getThreadList();
		for (int iIndex = 0; iIndex < vtGateway.size(); iIndex++) {
			Object thr = vtGateway.get(iIndex);
			if (!(thr instanceof Gateway))
				continue;
			MessageChannel channelInfo = ((Gateway) thr).getChannel(strSessionID);
			if (channelInfo != null)
				return channelInfo;
		}
		return null;
	}

	/**
	 * Counts channels across all Gateway threads that have a non-empty session ID and this user
	 * ID. The values are copied to an array first, so the loop runs over a snapshot. A null user
	 * ID matches nothing.
	 */
	public int getChannelCount(String strUserId) {
		int iCount = 0;
		List<ManageableThread> vtThr = getThreadList();
		for (ManageableThread thr : vtThr) {
			if (!(thr instanceof Gateway))
				continue;
			Map<String, MessageChannel> mapChannel = ((Gateway) thr).getChannelList();
			Object[] chs = mapChannel.values().toArray();
			for (Object o : chs) {
				MessageChannel channelInfo = (MessageChannel) o;
				if (channelInfo != null && channelInfo.getSessionID() != null && channelInfo.getSessionID().length() > 0
						&& channelInfo.getUserID() != null && channelInfo.getUserID().equals(strUserId))
					iCount++;
			}
		}
		return iCount;
	}

	public PacketProcessor createPacketProcessor() {
		return new ThreadPacketProcessor();
	}

	// Code dung cho thread processor
	public ThreadProcessor createThreadProcessor() throws Exception {
		return new GatewayThreadProcessor(this);
	}

	public GWEvent getEvent() {
		return mEventer;
	}

	public boolean isDebug() {
		return log.isDebugEnabled();
	}

	public GatewayFactory getGatewayFactory() {
		return mGatewayFactory;
	}

	public void setGatewayFactory(GatewayFactory gatewayFactory) {
		mGatewayFactory = gatewayFactory;
	}

	/**
	 * Creates the position map on first use. Any position string is accepted here, but invoke runs
	 * only ONTOP, NORMAL and BOTTOM.
	 */
	public void addHandler(String strPosition, String strKey, Handler handler) {
		Map<String, Handler> mpSubHandler = mpHandlers.get(strPosition);
		if(mpSubHandler==null)
		{
			mpSubHandler = new LinkedHashMap<String, Handler>();
			mpHandlers.put(strPosition, mpSubHandler);
		}
		mpSubHandler.put(strKey, handler);
	}
	
	/**
	 * Searches the positions in the order they were first added and returns the first match, or
	 * null.
	 */
	public Handler getHandler(String strHandlerName)
	{
		for(Map<String, Handler> mpSubHandler: mpHandlers.values())
		{
			if (mpSubHandler != null && mpSubHandler.containsKey(strHandlerName))
				return mpSubHandler.get(strHandlerName);
		}
		return null;
	}

	/**
	 * Removes only the first match found in position order.
	 */
	public void removeHandler(String strKey) {
		for(Map<String, Handler> mpSubHandler: mpHandlers.values())
		{
			if (mpSubHandler != null && mpSubHandler.containsKey(strKey))
				{
					mpSubHandler.remove(strKey);
					return;
				}
		}
	}

	/**
	 * An exception from any handler propagates and skips every handler after it, including the
	 * later position groups.
	 */
	public void invoke(MessageContext msgContext) throws Exception {
		Map<String, Handler> mpSubHandler  = mpHandlers.get(ONTOP);
		if(mpSubHandler!=null)
		{
			for(Handler handler: mpSubHandler.values())
				handler.invoke(msgContext);
		}
		mpSubHandler = mpHandlers.get(NORMAL);
		if(mpSubHandler!=null)
		{
			for(Handler handler: mpSubHandler.values())
				handler.invoke(msgContext);
		}
		mpSubHandler = mpHandlers.get(BOTTOM);
		if(mpSubHandler!=null)
		{
			for(Handler handler: mpSubHandler.values())
				handler.invoke(msgContext);
		}
	}

	public GatewayConfiguration getConfig() {
		return config;
	}

	public ResponseCleaner getResponseCleaner(String strName) {
		return mpResponseCleaner.get(strName);
	}

	public String getPermissionKey() {
		return getAppName();
	}

	/**
	 * For example, app name "GW" with thread ID "7" gives "GW.7".
	 */
	public String getPermissionKey(String strThreadId) {
		return getPermissionKey() + "." + strThreadId;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public StatusClassifier getStatusClassifier() {
		return statusClassifier;
	}

	/**
	 * Tells the client the extension form text and the class name of the thread processor to use
	 * with it.
	 */
	public void onResponseLogin(Packet response) {
		response.setString("ExtensionForm", mstrExtensionForm);
		response.setString("ExtensionBean", GatewayThreadProcessor.class.getName());
	}

	/**
	 * Registers this application as a group and each managed thread as a child object, all in one
	 * transaction. It returns the accumulated log text, or "OK" if nothing was created. On failure
	 * it rolls back and returns the exception message in place of that log.
	 */
	public String registerThread() throws Exception {
		List vtThread = getThreadList();
		Connection con = null;
		PreparedStatement stmtSelect = null;
		PreparedStatement stmtInsert = null;
		PreparedStatement stmtInsertRight = null;
		StringBuffer bufLog = new StringBuffer();
		try {
			con = getConnection();
			con.setAutoCommit(false);
			String strSelect = " Select object_id from am_object where name = ?";
			String strInsert = " insert into am_object (object_id,parent_id,obj_type,name,description,status,ord,include_menu)  values (?,?,?,?,?,1,999,0) ";
			String strInsertRight = " insert into am_object_right(object_id,right_code,access_type)  values (?,?,0) ";
			stmtSelect = con.prepareStatement(strSelect);
			stmtInsert = con.prepareStatement(strInsert);
			stmtInsertRight = con.prepareStatement(strInsertRight);
			ResultSet rs = null;
			// Khoi tao group
			String strGroupId = "";
			// The group row is named "CORE " plus the app name, with type G and no parent. An
			// existing row is reused by its ID.
			stmtSelect.setString(1, "CORE " + getAppName());
			rs = stmtSelect.executeQuery();
			try {
				if (!rs.next()) {
					String object_id = Database.getSequenceValue(con, "AM_OBJECT_SEQ");
					try {
						stmtInsert.setString(1, object_id);
						stmtInsert.setString(2, null);
						stmtInsert.setString(3, "G");
						stmtInsert.setString(4, "CORE " + getAppName());
						stmtInsert.setString(5, "CORE " + getAppName());
						stmtInsert.executeUpdate();
						bufLog.append("Created group ").append(getAppName()).append("\r\n");
						strGroupId = object_id;
					} catch (SQLException ex) {
						// A SQLException with vendor error code 1 is swallowed and processing
						// continues. Any other code is noted in the log buffer and rethrown, which
						// leads to the rollback.
						if (ex.getErrorCode() != 1) {
							bufLog.append("Create group ").append(getAppName()).append(" failed:")
									.append(ex.getMessage()).append("\r\n");
							throw ex;
						}
					}
				} else
					strGroupId = rs.getString(1);
			} finally {
				Database.closeObject(rs);
			}
			// duyet qua thread de lay ra ten thread
			for (int iIndex = 0; iIndex < vtThread.size(); iIndex++) {
				ManageableThread thr = (ManageableThread) vtThread.get(iIndex);
				String strThreadId = thr.getThreadID();
				String strThreadName = thr.getThreadName();
				stmtSelect.setString(1, getPermissionKey(strThreadId));
				rs = stmtSelect.executeQuery();
				try {
					if (!rs.next()) {
						String object_id = Database.getSequenceValue(con, "AM_OBJECT_SEQ");
						try {
							stmtInsert.setString(1, object_id);
							stmtInsert.setString(2, strGroupId);
							stmtInsert.setString(3, "M");
							stmtInsert.setString(4, getPermissionKey(strThreadId));
							stmtInsert.setString(5, strThreadName);
							stmtInsert.executeUpdate();
							bufLog.append("Registered thread ").append(strThreadName).append("\r\n");
						} catch (SQLException ex) {
							if (ex.getErrorCode() != 1) {
								bufLog.append("Registering thread ").append(strThreadName).append(" failed:")
										.append(ex.getMessage()).append("\r\n");
								throw ex;
							}
						}
						// The four rights are inserted only when the last insert reported updated
						// rows. A swallowed code-1 failure therefore adds no rights.
						if (stmtInsert.getUpdateCount() > 0) {
							stmtInsertRight.setString(1, object_id);
							stmtInsertRight.setString(2, "LIST_THREAD");
							stmtInsertRight.executeUpdate();
							stmtInsertRight.setString(1, object_id);
							stmtInsertRight.setString(2, "START_STOP");
							stmtInsertRight.executeUpdate();
							stmtInsertRight.setString(1, object_id);
							stmtInsertRight.setString(2, "UPDATE_PARAM");
							stmtInsertRight.executeUpdate();
							stmtInsertRight.setString(1, object_id);
							stmtInsertRight.setString(2, "VIEW_PARAM");
							stmtInsertRight.executeUpdate();
						}
					}
				} finally {
					Database.closeObject(rs);
				}

			}
			// Committed only after the group, every thread and every right have been written. Any
			// earlier exception rolls all of them back.
			con.commit();
		} catch (Exception ex) {
			if (con != null)
				con.rollback();
			return ex.getLocalizedMessage();
		} finally {
			// Statements are closed before the connection, and this happens on success and failure
			// alike.
			Database.closeObject(stmtInsertRight);
			Database.closeObject(stmtInsert);
			Database.closeObject(stmtSelect);
			Database.closeObject(con);
		}
		return bufLog.length() > 0 ? bufLog.toString() : "OK";

	}

}
