/*
 * Runs a gateway service thread that accepts client channels through a pluggable receptionist and
 * gates their logins, commands and users against permission data loaded from a database.
 * fillParameter reads the configuration and resolves the receptionist and processor constructors
 * by reflection, so it must run before processSession, which creates the receptionist from those
 * constructors. processSession builds the TPS counters, login throttles and thread pool, loads
 * permissions and starts the listener. It then loops, ageing the login throttles and reloading
 * permissions on each cycle, while an optional expiry thread closes channels whose sessions have
 * expired. Channels are shared through mapChannel, keyed by session ID, and on exit the loop
 * drains and closes them before stopping the listener and the pool.
 */
package meldevel.gateway.core.gw;

import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.commons.MutableParameter;
import meldevel.gateway.core.component.GWDataLayer;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.excp.GatewayException;
import meldevel.gateway.core.queue.TimedOutList;
import meldevel.gateway.core.queue.TimedoutException;
import meldevel.gateway.core.translator.Processor;
import meldevel.gateway.thread.AbstractGatewayThread;
import meldevel.gateway.util.perf.AvgCallsPerTimeCounter;
import meldevel.gateway.util.perf.PerfUtils;

public class Gateway
        extends AbstractGatewayThread
        implements DBSynchronizable {
    /**
     * Values of miState: INIT is set at the start of processSession, RUNNING once the listener has
     * started, STOPPING after the receptionist's prepareStop, and STOPPED in the final cleanup;
     * getState exposes the current value.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPING = 2;
    public static final int STATE_STOPPED = 3;
    private static final Logger logger = LoggerFactory.getLogger(Gateway.class);
    /**
     * Name/value pairs taken from the Attribute table; it is cleared and refilled on every
     * fillParameter rather than replaced, so a reference obtained earlier sees the new content.
     */
    protected final Properties mprtAttribute = new Properties();
    /**
     * Serialises permission reloads so the periodic reload in processSession and any outside
     * caller never interleave while the four permission fields are being replaced.
     */
    private final Object lockQueryPermissionInformation = new Object();
    /**
     * Live channels keyed by session ID; the expiry thread, the shutdown code and getChannelCount
     * iterate over array snapshots of the values, so other threads can add or remove channels
     * while they run.
     */
    private final Map<String, MessageChannel> mapChannel = new ConcurrentHashMap<>();
    protected Receptionist receptionist;
    protected int miMaxConnection;
    protected int miExpireDuration;
    protected boolean mbCheckPrivilege;
    /**
     * Replaced as a whole by each successful permission reload, never edited in place; it stays
     * empty until the first load succeeds, so isCommandAcceptable rejects every command until
     * then.
     */
    protected Map<String, CommandRecord> mpGrantedCommand = new HashMap<>();
    protected ArrayList<String> mvtGrantedUser = new ArrayList<>(); // List of accepted user id
    /**
     * Per-user rights, replaced by each reload and also filled lazily by getUserRight when a user
     * is missing; a reload drops any lazily added entry for a user who is not in the granted list.
     */
    protected Map<String, UserRight> mpUserPermission = new ConcurrentHashMap();
    protected Thread mthrExpire;
    /**
     * Seconds without any channel before detectExpire logs a warning; 0 turns the warning off.
     */
    protected int miEmptyDuration;
    /**
     * Last time detectExpire saw at least one channel; processSession also sets it at start-up, so
     * the no-connection interval is measured from then.
     */
    protected long mlLastAvaiable = 0;
    /**
     * Base time for the next no-connection warning; detectExpire advances it by one full interval
     * after each warning, so the warning repeats at most once per interval.
     */
    protected long mlCheckAvaiable = 0;
    protected Vector mvtAttribute;
    private String strGWClass;
    private int miGatewaySpeed;
    private int miIdleInterval;
    private boolean mbSynchronize;
    private Constructor mcnsReceptionist;
    private List<Constructor> mcnsProcessorList;
    private String mstrProcessorParameter;
    private int miState = STATE_INIT;
    private TranslateTable propRouteMapping = new TranslateTable();
    private TranslateTable propCheckMapping = new TranslateTable();
    private CommandMapper commandMapper = new CommandMapper();
    /**
     * Gateway-wide login throttle; null when LoginPerSecond is 0, which lockLogin and the main
     * loop treat as no limit.
     */
    private TimedOutList tmoGateway = null;
    /**
     * Per-user login throttles keyed by lower-cased user name; null when UserLoginPerSecond is 0.
     * Every access is synchronized on the map itself.
     */
    private Map<String, TimedOutList> tmoUser = null;
    private int miLoginPerUser;
    private int miLoginPerSecond;
    private int miMessageTimeout; // message timeout in milliseconds
    private int miTps;
    private int miWarningTps;
    /**
     * Defaults that apply only until fillParameter replaces them with the TPSSampleSize and
     * TPSSampleDuration settings.
     */
    private int miSampleSize = 500;
    private int miSampleDuration = 0;
    private OVERLOAD_ACTION miOverloadAction = OVERLOAD_ACTION.REJECT;
    private AvgCallsPerTimeCounter tps = new AvgCallsPerTimeCounter();
    private Map<String, AvgCallsPerTimeCounter> mpTpsUser = new ConcurrentHashMap<>();
    private volatile boolean mbLockProcessing;
    private ExecutorService threadPool = null;
    private int miThreadNumber;
    private long miDelayNoDispatcher;
    private TPS checkTps = TPS.BOTH;
    private String userPrefix;

    /**
     * Marks the thread type so the hosting framework can tell gateway threads apart from other
     * kinds of thread.
     */
    public Gateway() {
        setProperty("Type", "Gateway");
    }

    public AvgCallsPerTimeCounter getTpsGateway() {
        return tps;
    }

    public AvgCallsPerTimeCounter getTpsUser(String strUserId) {
        return mpTpsUser.get(strUserId);
    }

    /**
     * The check and the insert are separate steps, so two concurrent callers may each build a
     * counter, but putIfAbsent keeps only the first one stored and getTpsUser returns that same
     * instance to both afterwards. New counters take the sample settings loaded by fillParameter,
     * matching the gateway-wide counter.
     */
    public void createTpsUser(String strUserId) {
        AvgCallsPerTimeCounter tps = getTpsUser(strUserId);
        if (tps == null) {
            tps = new AvgCallsPerTimeCounter();
            tps.setTimePrecision(PerfUtils.TimePrecision.Sec);
            tps.setSampleSize(miSampleSize);
            tps.setSampleDuration(miSampleDuration);
            mpTpsUser.putIfAbsent(strUserId, tps);
        }
    }

    public long getDelayNodispatcher() {
        return miDelayNoDispatcher;
    }

    public boolean isCommandAcceptable(String strCommand) {
        return mpGrantedCommand.containsKey(strCommand);
    }

    /**
     * Returns "" both for a command that is not granted and for a granted command whose record
     * carries a null ID, so callers cannot tell these cases apart from the result.
     */
    public String getCommandID(String strCommand) {
        CommandRecord cmdRec = mpGrantedCommand.get(strCommand);
        if (cmdRec != null) {
            return StringUtil.nvl(cmdRec.strCommandID, "");
        }
        return "";
    }

    /**
     * When privilege checking is off every user is accepted; otherwise the user must appear in the
     * granted list by a linear, case-sensitive exact match.
     */
    public boolean isUserAcceptable(String strUser) {
        return !privilegeRequired() || mvtGrantedUser.indexOf(strUser) >= 0;
    }

    protected boolean isSupportImmediate() {
        return false;
    }

    public boolean isDestroyable() {
        return false;
    }

    @Override
    public Vector getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
        vtReturn.add(createParameter("ReceptionistClass", "", 2, "128", ""));
        try {
            String strReceptionistClass = (String) getParameter("ReceptionistClass");
            if (strReceptionistClass != null && strReceptionistClass.length() > 0) {
                Class clsReceptionist = Class.forName(strReceptionistClass);
                if (MutableParameter.class.isAssignableFrom(clsReceptionist)) {
                    Constructor cnsReceptionist = clsReceptionist.getDeclaredConstructor(Gateway.class);
                    MutableParameter rcp = (MutableParameter) cnsReceptionist.newInstance(this);
                    vtReturn.addAll(rcp.getParameterDefinition());
                }
            }
        } catch (Exception e) {
            logger.error("Cannot get parameters from receptionist", e);
        }
        vtReturn.add(createParameter("ProcessorClass", "", 2, "128", ""));
        vtReturn.add(createParameter("ProcessorParameter", "", 8, "4000", ""));
        vtReturn.add(createParameter("ThreadNumber", "", 1, "999", "Count of thread using to process request"));
        vtReturn.add(createParameter("MaxConnection", "", 1, "99990", ""));
        vtReturn.add(createParameter("UserLoginPerSecond", "5", 1, "99990", ""));
        vtReturn.add(createParameter("LoginPerSecond", "30", 1, "99990", ""));
        vtReturn.add(createParameter("ExpireDuration", "", 1, "9999999990", ""));
        vtReturn.add(createParameter("GatewaySpeed", "", 1, "99990", "The maximum speed of gateway (milisecond/command)"));
        vtReturn.add(createParameter("DelayOnNoDispatcher", "", 1, "99990", ""));
        vtReturn.add(createParameter("TPS", "", 1, "99990", "Transaction per second"));
        vtReturn.add(createParameter("WarningTPS", "", 1, "99990", "Transaction per second"));
        vtReturn.add(createParameter("TPSSampleSize", "", 1, "99990", "TPS SampleSize"));
        vtReturn.add(createParameter("TPSSampleDuration", "", 1, "99990", "TPS SampleDuration"));
        vtReturn.add(createParameter("TPSChecking", "", 4, TPS.class));
        vtReturn.add(createParameter("OverloadAction", "", 4, OVERLOAD_ACTION.class, "Action on overload reached"));
        vtReturn.add(createParameter("IdleInterval", "", 1, "99990", "", "", "Connection"));
        vtReturn.add(createParameter("NoConnectionDuration", "", 1, "999990", "Amount of time that has no connection to gateway. If over, system will send error to user. Value of 0 mean unlimited", "", "Logging"));
        vtReturn.add(createParameter("Synchronize", "", 4, new String[]{"Y", "N"}, ""));
        vtReturn.add(createParameter("CheckPrivilege", "", 4, new String[]{"Y", "N"}, ""));
        // Column definitions for the route and check mapping tables; the indexes "0" to "2" match
        // the vtRow.get(0..2) reads in fillParameter. A new Vector is created for each later
        // table, so this one is not altered after both mappings have taken it.
        Vector<ThreadParameter> vtDefinition = new Vector<ThreadParameter>();
        vtDefinition.add(createParameter("OriginalName", "", 2, "256", "", "0"));
        vtDefinition.add(createParameter("MappedName", "", 2, "256", "", "1"));
        vtDefinition.add(createParameter("Priority", "", 1, "999", "", "2"));
        vtReturn.add(createParameter("RouteParameterMapping", "", 6, vtDefinition));
        vtReturn.add(createParameter("CheckParameterMapping", "", 6, vtDefinition));
        vtDefinition = new Vector<>();
        vtDefinition.add(createParameter("Command", "", 2, "100", "", "0"));
        vtDefinition.add(createParameter("OriginalResponse", "", 2, "256", "", "1"));
        vtDefinition.add(createParameter("MappedResponse", "", 2, "256", "", "2"));
        vtReturn.add(createParameter("ResponseMapping", "", 6, vtDefinition));
        vtDefinition = new Vector<>();
        vtDefinition.add(createParameter("Name", "", 2, "256", "", "0"));
        vtDefinition.add(createParameter("Value", "", 2, "256", "", "1"));
        vtReturn.add(createParameter("Attribute", "", 6, vtDefinition, "Contain dispatcher attribute information"));
        vtReturn.add(createParameter("MessageTimeout", "", 1, "999990", ""));
        vtReturn.add(createParameter("LockProcessing", "", 4, new String[]{"Y", "N"}, ""));
        vtReturn.add(createParameter("UserPrefix", "", 2, "30", ""));
        // Base-class parameters are appended last, after the gateway's own.
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        String strReceptionistClass = loadString("ReceptionistClass");
        Class clsReceptionist = null;
        mcnsReceptionist = null;
        try {
            clsReceptionist = Class.forName(strReceptionistClass);
        } catch (Exception e) {
            throw new AppException("Class " + strReceptionistClass + " not found or invalid", "fillParameter", "ReceptionistClass");
        }
        if (!Receptionist.class.isAssignableFrom(clsReceptionist)) {
            throw new AppException("Class " + strReceptionistClass + " must extends from Receptionist", "fillParameter", "ReceptionistClass");
        }
        try {
            mcnsReceptionist = clsReceptionist.getDeclaredConstructor(Gateway.class);
        } catch (Exception e) {
            throw new AppException("Class " + strReceptionistClass + " must has contructor (Gateway)", "fillParameter", "ReceptionistClass");
        }
        // ProcessorClass is a comma-separated list; for example "a.P1,b.P2" yields two no-argument
        // constructors kept in that order, and newProcessor instantiates them in the same order.
        // An empty value leaves the list null, which makes newProcessor return null and syncData
        // do nothing.
        String strProcessorClass = StringUtil.nvl(getParameter("ProcessorClass"), "");
        mcnsProcessorList = null;
        if (!strProcessorClass.equals("")) {
            mstrProcessorParameter = StringUtil.nvl(getParameter("ProcessorParameter"), "");
            String[] strProcessorClassList = StringUtil.toStringArray(strProcessorClass, ",");
            for (String strProcessorName : strProcessorClassList) {
                Class clsProcessor = null;
                try {
                    clsProcessor = Class.forName(strProcessorName);
                } catch (Exception e) {
                    throw new AppException("Class " + strProcessorName + " not found or invalid", "fillParameter", "ProcessorClass");
                }
                if (!Processor.class.isAssignableFrom(clsProcessor)) {
                    throw new AppException("Class " + strProcessorName + " must extends from Processor", "fillParameter", "ProcessorClass");
                }
                try {
                    Constructor mcnsProcessor = clsProcessor.getDeclaredConstructor();
                    if (mcnsProcessorList == null) {
                        mcnsProcessorList = new ArrayList<>();
                    }
                    mcnsProcessorList.add(mcnsProcessor);
                } catch (Exception e) {
                    throw new AppException("Class " + strProcessorName + " must has contructor ()", "fillParameter", "ProcessorClass");
                }
            }
        }
        miThreadNumber = loadUnsignedInteger("ThreadNumber");
        miMaxConnection = loadUnsignedInteger("MaxConnection");
        miLoginPerSecond = loadUnsignedInteger("LoginPerSecond");
        miLoginPerUser = loadUnsignedInteger("UserLoginPerSecond");
        miExpireDuration = loadUnsignedInteger("ExpireDuration");
        miGatewaySpeed = loadUnsignedInteger("GatewaySpeed");
        miTps = loadUnsignedInteger("TPS");
        miWarningTps = loadUnsignedInteger("WarningTPS");
        miSampleSize = loadUnsignedInteger("TPSSampleSize");
        miSampleDuration = loadUnsignedInteger("TPSSampleDuration");
        // Enum.valueOf throws IllegalArgumentException for a name outside NONE, REJECT and CLOSE;
        // it is not caught here, so it ends the fill.
        miOverloadAction = OVERLOAD_ACTION.valueOf(loadString("OverloadAction"));
        // Unlike the other numeric settings, this one goes through GWUtil.parseInt with "0"
        // substituted for a missing value instead of through loadUnsignedInteger.
        miDelayNoDispatcher = GWUtil.parseInt(StringUtil.nvl(getParameter("DelayOnNoDispatcher"), "0"), 0);

        // Any failure loading IdleInterval falls back to 10 instead of failing the whole fill.
        try {
            miIdleInterval = loadUnsignedInteger("IdleInterval");
        } catch (Exception ex) {
            miIdleInterval = 10;
        }
        checkTps = TPS.valueOf(loadString("TPSChecking"));
        mbSynchronize = loadYesNo("Synchronize").equals("Y");
        // CheckPrivilege defaults to on: only an explicit "N" turns it off, whereas Synchronize
        // and LockProcessing are on only for an explicit "Y".
        mbCheckPrivilege = !loadYesNo("CheckPrivilege").equals("N");
        mbLockProcessing = loadYesNo("LockProcessing").equals("Y");
        // Each cell is passed through loadString under its qualified column name before the table
        // is built; the returned strings are discarded, and TranslateTable receives the raw rows.
        // When the parameter is not a Vector, an empty table replaces any earlier one.
        Object obj = getParameter("RouteParameterMapping");
        if (obj instanceof Vector) {
            Vector<Vector> vt = (Vector<Vector>) obj;
            for (Vector vtRow : vt) {
                loadString("RouteParameterMapping.OriginalName", StringUtil.nvl(vtRow.get(0), ""));
                loadString("RouteParameterMapping.MappedName", StringUtil.nvl(vtRow.get(1), ""));
                loadString("RouteParameterMapping.Priority", StringUtil.nvl(vtRow.get(2), ""));
            }
            propRouteMapping = new TranslateTable(vt);
        } else {
            propRouteMapping = new TranslateTable();
        }
        obj = getParameter("CheckParameterMapping");
        if (obj instanceof Vector) {
            Vector<Vector> vt = (Vector<Vector>) obj;
            for (Vector vtRow : vt) {
                loadString("CheckParameterMapping.OriginalName", StringUtil.nvl(vtRow.get(0), ""));
                loadString("CheckParameterMapping.MappedName", StringUtil.nvl(vtRow.get(1), ""));
                loadString("CheckParameterMapping.Priority", StringUtil.nvl(vtRow.get(2), ""));
            }
            propCheckMapping = new TranslateTable(vt);
        } else {
            propCheckMapping = new TranslateTable();
        }
        obj = getParameter("ResponseMapping");
        if (obj instanceof Vector) {
            Vector<Vector> vt = (Vector<Vector>) obj;
            for (Vector vtRow : vt) {
                loadString("ResponseMapping.Command", StringUtil.nvl(vtRow.get(0), ""));
                loadString("ResponseMapping.OriginalResponse", StringUtil.nvl(vtRow.get(1), ""));
                loadString("ResponseMapping.MappedResponse", StringUtil.nvl(vtRow.get(2), ""));
            }
            commandMapper = new CommandMapper(vt);
        } else {
            commandMapper = new CommandMapper();
        }
        // NoConnectionDuration is in seconds; detectExpire converts it to milliseconds.
        miEmptyDuration = loadUnsignedInteger("NoConnectionDuration");
        obj = getParameter("Attribute");
        if (obj instanceof Vector && obj != null) {
            mvtAttribute = (Vector<Vector>) obj;
        } else {
            mvtAttribute = new Vector<>();
        }
        // Attributes are rebuilt from scratch on every fill. A repeated attribute name fails the
        // load with MELDEVEL-00010.
        mprtAttribute.clear();
        if (mvtAttribute != null) {
            Vector vtUnique = new Vector();
            for (int iIndex = 0; iIndex < mvtAttribute.size(); iIndex++) {
                Vector vtRow = (Vector) mvtAttribute.get(iIndex);
                if (vtUnique.indexOf((String) vtRow.get(0)) >= 0) {
                    throw new AppException("MELDEVEL-00010", "", "Attribute.Name");
                }
                vtUnique.add((String) vtRow.get(0));
                String strName = loadString("Attribute.Name", (String) vtRow.get(0));
                String strValue = loadString("Attribute.Value", (String) vtRow.get(1));
                mprtAttribute.put(strName, strValue);
            }
        }
        // MessageTimeout is configured in seconds and stored in milliseconds; for example, 30
        // becomes 30000.
        miMessageTimeout = loadInteger("MessageTimeout") * 1000;
        userPrefix = StringUtil.nvl(getParameter("UserPrefix"), "");
        // Base-class parameters are filled last, after every gateway setting above has been
        // resolved.
        super.fillParameter();
    }

    public TPS getTpsChecking() {
        return checkTps;
    }

    /**
     * One pass of the expiry thread. The finally block always sleeps one second, so the thread's
     * loop stays paced even when a pass throws. With channels present, each one that is expired at
     * the time taken at entry is closed. With none, a warning is logged: for example, with a
     * 60-second duration and the last channel gone at time T, the first warning comes after T+60s,
     * mlCheckAvaiable becomes T+60s, and the next warning needs the clock past T+120s.
     */
    protected void detectExpire()
            throws Exception {
        try {
            long lCurrentTime = System.currentTimeMillis();
            // An array snapshot, so channels can be added to or removed from the map while this
            // loop runs without affecting it.
            Object[] chs = mapChannel.values().toArray();
            if (chs.length > 0) {
                mlLastAvaiable = System.currentTimeMillis();
                for (Object o : chs) {
                    MessageChannel channel = (MessageChannel) o;
                    if (channel != null) {
                        if (channel.isExpired(lCurrentTime)) {
                            channel.close(MessageChannel.CLIENT_CONNECTION_EXPIRED, "Session expired");
                        }
                    }
                }
                mlLastAvaiable = System.currentTimeMillis();
            } else {
                long lExpire = System.currentTimeMillis() - miEmptyDuration * 1000;
                if ((miEmptyDuration > 0) && (mlLastAvaiable < lExpire) && (mlCheckAvaiable < lExpire)) {
                    logMonitor("There is no connection for " + (System.currentTimeMillis() - mlLastAvaiable) + " miliseconds");
                    if (mlCheckAvaiable < mlLastAvaiable) {
                        mlCheckAvaiable = mlLastAvaiable;
                    }
                    mlCheckAvaiable = mlCheckAvaiable + miEmptyDuration * 1000;
                }
            }
        } finally {
            Thread.sleep(1000);
        }
    }

    public String getMappedResponse(String strCommand, String strResponse) {
        return commandMapper.getMapped(strCommand, strResponse);
    }

    /**
     * Runs one whole gateway session. It resets the counters and throttles, creates the
     * receptionist through the constructor resolved by fillParameter, and loads permissions before
     * starting the listener so the first connections are checked against them. A failed initial
     * load is only logged, and the gateway starts with whatever permission maps it already holds.
     */
    protected void processSession()
            throws Exception {
        logMonitor("Gateway is starting...");
        // A fresh session-wide counter and an empty per-user map, so TPS figures from a previous
        // session do not carry over.
        tps = new AvgCallsPerTimeCounter();
        tps.setTimePrecision(PerfUtils.TimePrecision.Sec);
        tps.setSampleSize(miSampleSize);
        tps.setSampleDuration(miSampleDuration);
        mpTpsUser = new ConcurrentHashMap<>();
        mlLastAvaiable = System.currentTimeMillis();
        miState = STATE_INIT;
        if (miLoginPerSecond > 0) {
            tmoGateway = new TimedOutList(miLoginPerSecond, 1000);
        } else {
            tmoGateway = null;
        }
        if (miLoginPerUser > 0) {
            tmoUser = new HashMap<>();
        } else {
            tmoUser = null;
        }
        logMonitor("Creating receptionist");
        receptionist = (Receptionist) mcnsReceptionist.newInstance(this);
        // Receptionists that declare their own parameters fill them now, after construction and
        // before the listener starts.
        if (receptionist instanceof MutableParameter) {
            ((MutableParameter) receptionist).fillParameter();
        }
        logMonitor("Creating thread pool");
        logger.debug("Create newScheduledThreadPool with miThreadNumber={}", miThreadNumber);
        // Pool of miThreadNumber core threads, handed out through getThreadPool. The overrides
        // only log, with a stack trace showing who shut the pool down, and then delegate.
        threadPool = new ScheduledThreadPoolExecutor(miThreadNumber) {
            @Override
            public void shutdown() {
                logger.debug("Shutdown pool", new Exception());
                logger.debug("getQueue().size()={}", getQueue().size());
                logger.debug("getActiveCount={}", getActiveCount());
                logger.debug("getTaskCount={}", getTaskCount());
                logger.debug("hashCode()={}", hashCode());
                super.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                List l = super.shutdownNow();
                logger.debug("Shutdown pool now", new Exception());
                return l;
            }
        };
        logger.debug("Create newScheduledThreadPool get hashcode={}", threadPool.hashCode());

        logMonitor("Loading permission information");
        try {
            queryPermissionInformation();
        } catch (Exception e) {
            ExceptionHelper.printStackTrace(this, e);
            logMonitor("Error occured: " + GWUtil.decodeException(e));
        }
        logMonitor("Starting listener");
        receptionist.doStartListener();
        listenerStarted();
        miState = STATE_RUNNING;
        logMonitor("Listener started");
        mthrExpire = null;
        // The expiry thread exists only when ExpireDuration is positive. It keeps calling
        // detectExpire until the stop command, a stopped receptionist or a locked server, and logs
        // any error without ending the loop.
        if (getExpireDuration() > 0) {
            Thread.sleep(1000);
            mthrExpire = new Thread(getThreadID() + "-" + getThreadName() + "-Expired detecter") {
                @Override
                public void run() {
                    while ((miThreadCommand != 2)
                            && (receptionist != null)
                            && (receptionist.isRunning())
                            && (mmgrMain.isServerLocked() == false)) {
                        try {
                            detectExpire();
                        } catch (Throwable e) {
                            logger.error("Error occured: " + GWUtil.decodeException(e), e);
                            logMonitor("Error occured: " + GWUtil.decodeException(e));
                        }
                    }
                }
            };
            mthrExpire.start();
        }
        logMonitor("Gateway is running...");
        try {
            // Each outer cycle runs miDelayTime ticks of about 990 ms, checking for the stop value
            // 2 on every tick, so a stop is seen within about a second. Each tick ages the login
            // throttles, and after the ticks permissions are reloaded with checkGatewayStop set,
            // so a reload gives up partway if the gateway is stopping; for example, miDelayTime 60
            // means a reload roughly every minute.
            while ((miThreadCommand != 2) && (receptionist.isRunning()) && (mmgrMain.isServerLocked() == false)) {
                fillLogFile();
                getAliveCounter().count();
                for (int iIndex = 0; (iIndex < miDelayTime) && (miThreadCommand != 2); iIndex++) {
                    getAliveCounter().count();
                    Thread.sleep(990);
                    if (tmoGateway != null) {
                        tmoGateway.checkExpired();
                    }
                    if (tmoUser != null) {
                        // Locked on the map because lockLogin adds per-user throttles from other
                        // threads under the same monitor.
                        synchronized (tmoUser) {
                            TimedOutList[] tmo = new TimedOutList[tmoUser.size()];
                            tmoUser.values().toArray(tmo);
                            for (int i = 0; i < tmo.length; i++) {
                                tmo[i].checkExpired();
                            }
                        }
                    }
                }

                try {
                    queryPermissionInformation(true);
                } catch (Throwable e) {
                    logger.error("Error occured: " + GWUtil.decodeException(e), e);
                    logMonitor("Error occured: " + GWUtil.decodeException(e));
                }
            }
        } catch (Throwable e) {
            logger.error("Error occured: " + GWUtil.decodeException(e), e);
            logMonitor("Error occured: " + GWUtil.decodeException(e));
        } finally {
            // Logs each exit condition that holds; more than one may be true at once.
            if (miThreadCommand == 2) {
                logger.debug("Received STOP command");
                logMonitor("Received STOP command");
            }
            if (receptionist.isRunning() == false) {
                logger.warn("Receptionist is stopped");
                logMonitor("WARN:Receptionist is stopped");
            }
            if (mmgrMain.isServerLocked()) {
                logger.warn("Server is locked");
                logMonitor("WARN:Server is locked");
            }

            // Shutdown order: the receptionist prepares to stop, the state becomes STOPPING, the
            // expiry thread gets up to 30 seconds to end, then every channel is flagged and its
            // pending inbound messages are failed with a gateway-stopped error before any channel
            // is closed.
            try {
                logMonitor("Listener stopping...");
                receptionist.prepareStop();
                listenerStopping();
                miState = STATE_STOPPING;
                try {
                    mthrExpire.join(30000);
                } catch (Exception ignored) {
                }
                // The 60-second close deadline starts only after the wait for the expiry thread.
                long lExpire = System.currentTimeMillis() + 60000;
                logMonitor("Removing old messages...");
                Object[] chs = mapChannel.values().toArray();
                for (Object o : chs) {
                    MessageChannel channel = (MessageChannel) o;
                    channel.setStopFlag();
                    channel.removeInMessage(GatewayException.makeGatewayStopped());
                }

                logMonitor("Closing channels");
                // Repeats close on every remaining channel until the map is empty or the deadline
                // passes. This loop removes nothing itself; it ends early only when closed
                // channels leave mapChannel, and close errors are ignored so one channel cannot
                // block the others.
                while ((System.currentTimeMillis() < lExpire)
                        && mapChannel.size() > 0) {
                    chs = mapChannel.values().toArray();
                    for (Object o : chs) {
                        MessageChannel channel = (MessageChannel) o;
                        try {
                            channel.close(MessageChannel.GATEWAY_STOPPED, "Gateway stopped");
                        } catch (Exception ignored) {
                        }
                    }
                }
            } finally {
                // Runs even if the draining above throws. Listener errors are swallowed so that
                // the map is still cleared and the pool still shut down; shutdown lets tasks that
                // were already submitted finish.
                try {
                    miState = STATE_STOPPED;
                    receptionist.doStopListener();
                    logMonitor("Listener stopped");
                } catch (Throwable ignored) {
                }

                mapChannel.clear();
                threadPool.shutdown();
                logMonitor("Gateway stopped");
            }
        }
    }

    /**
     * Counts only channels that have a non-empty session ID and whose user ID equals the argument
     * exactly (case-sensitive); it works on a snapshot, so the count can be stale by the time it
     * returns.
     */
    public int getChannelCount(String strUserId) {
        int iCount = 0;
        Object[] chs = mapChannel.values().toArray();
        for (Object o : chs) {
            MessageChannel channelInfo = (MessageChannel) o;
            if ((channelInfo.getSessionID() != null) && (channelInfo.getSessionID().length() > 0)) {
                if ((channelInfo.getUserID() != null) && (channelInfo.getUserID().equals(strUserId))) {
                    iCount++;
                }
            }
        }
        return iCount;
    }

    /**
     * Hook for subclasses, empty here; called right after the receptionist's listener starts and
     * before the state becomes RUNNING.
     */
    protected void listenerStarted() {
    }

    /**
     * Hook for subclasses, empty here; called after the receptionist's prepareStop and before
     * channels are drained.
     */
    protected void listenerStopping() {
    }

    /**
     * Null and already-closed channels are ignored. Because channels are keyed by session ID, a
     * second channel with the same ID replaces the first in the map.
     */
    public void addChannel(MessageChannel channel) {
        if (channel != null) {
            logger.debug("Add Message Channel {}", channel.toString());
            if (channel.isClosed()) {
                logger.debug("Channel {} is closed, cannot add", channel.toString());
            } else {
                mapChannel.put(channel.getSessionID(), channel);
            }
        }
    }

    /**
     * Removes whatever channel is stored under this channel's session ID, even if it is a
     * different channel object registered later under that ID.
     */
    public void removeChannel(MessageChannel channel) {
        logger.debug("Remove Message Channel {}", channel.toString());
        mapChannel.remove(channel.getSessionID());
    }

    /**
     * Returns the live map, not a copy; changes made by callers affect the gateway directly.
     */
    public Map<String, MessageChannel> getChannelList() {
        return mapChannel;
    }

    public MessageChannel getChannel(String strSessionID) {
        return getChannelList().get(strSessionID);
    }

    public int getExpireDuration() {
        return miExpireDuration;
    }

    public int getMaxConnection() {
        return miMaxConnection;
    }

    public boolean isSync() {
        return mbSynchronize;
    }

    public void setSync(boolean bSync) {
        mbSynchronize = bSync;
    }

    public boolean privilegeRequired() {
        return mbCheckPrivilege;
    }

    public Map<String, CommandRecord> getGrantedCommand() {
        return mpGrantedCommand;
    }

    /**
     * Opens a data layer, builds a complete GatewayPermission and then replaces the four
     * permission fields together. A null result, meaning a stop was detected mid-load, leaves the
     * previous permissions in place. After a swap, the receptionist (if it is DBSynchronizable)
     * and the processors are synced on the same connection, and the data layer is always freed.
     */
    public void queryPermissionInformation(boolean checkGatewayStop) throws Exception {
        synchronized (lockQueryPermissionInformation) {
            logger.debug("Enter queryPermissionInformation for GatewayID {}", getThreadID());
            GWDataLayer dataLayer = new GWDataLayer(getGatewayManager(), getGatewayManager().getCachedGroup());
            try {
                dataLayer.init();

                GatewayPermission gp = queryPermissionInformation(dataLayer, getThreadID(), checkGatewayStop);
                if (gp == null) {
                    logger.debug("GatewayPermission gp = queryPermissionInformation = null, maybe gateway is stopping");
                    return;
                }

                strGWClass = gp.strGWClass;
                mpGrantedCommand = gp.mpGrantedCommand;
                mpUserPermission = gp.mpUserPermission;
                mvtGrantedUser = gp.mvtGrantedUser;
                if ((receptionist instanceof DBSynchronizable)) {
                    ((DBSynchronizable) receptionist).syncData(dataLayer.getConnection(), 0);
                }
                syncData(dataLayer.getConnection(), 0);
            } finally {
                dataLayer.free();
                logger.debug("Release queryPermissionInformation for GatewayID {}", getThreadID());
            }
        }
    }

    /**
     * Runs only when processors are configured. An error on one channel is logged and does not
     * stop the sync of the remaining channels.
     */
    @Override
    public void syncData(Connection connection, int iSyncMode)
            throws Exception {
        if (mcnsProcessorList != null) {
            Object[] chs = mapChannel.values().toArray();
            for (Object o : chs) {
                MessageChannel ch = (MessageChannel) o;
                try {
                    // only open channels with their own processor list are synced
                    if (ch.isOpen() && ch.mOverrideProcessorList != null) {
                        ch.syncProcessors(connection, iSyncMode);
                    }
                } catch (Exception ex) {
                    logger.error("Error sync data for processor", ex);
                }
            }
        }
    }

    /**
     * Builds a fresh snapshot and never touches the gateway's own fields. With checkGatewayStop
     * set, the stop conditions are tested before each user's query; for example, with three
     * granted users and a stop arriving after the first, it returns null and nothing is applied.
     * That test reads receptionist, so it must already exist when the flag is set.
     */
    public GatewayPermission queryPermissionInformation(GWDataLayer dataLayer, String threadID, boolean checkGatewayStop) throws Exception {
        GatewayPermission result = new GatewayPermission();
        result.strGWClass = dataLayer.getGatewayClass(threadID);
        result.mpGrantedCommand.putAll(dataLayer.getCommandRight(threadID));
        result.mvtGrantedUser.addAll(dataLayer.getUserGranted(threadID));

        UserRight ur;
        String[] arrUserId;
        arrUserId = new String[result.mvtGrantedUser.size()];
        result.mvtGrantedUser.toArray(arrUserId);
        logger.debug("queryPermissionInformation for thread{}/user count{}", new Object[]{threadID, arrUserId.length});
        for (int i = 0; i < arrUserId.length; i++) {
            if (checkGatewayStop && ((miThreadCommand == 2) || (!receptionist.isRunning()) || (mmgrMain.isServerLocked()))) {
                return null;
            }
            String strUserID = arrUserId[i];
            logger.debug("queryPermissionInformation for userid {}", strUserID);
            ur = dataLayer.queryUserRight(strUserID, threadID);
            result.mpUserPermission.put(strUserID, ur);
        }
        return result;
    }

    /**
     * On a cache hit the entry's expiry is pushed to eight hours from now (28,800,000 ms). On a
     * miss the right is queried with a short-lived data layer and cached, without that expiry
     * being set here.
     */
    public UserRight getUserRight(String strUserID) throws Exception {
        UserRight userright = mpUserPermission.get(strUserID);
        if (userright == null) {
            GWDataLayer dataLayer = new GWDataLayer(getGatewayManager(), getGatewayManager().getCachedGroup());
            try {
                dataLayer.init();
                return queryUserRight(strUserID, dataLayer);
            } finally {
                dataLayer.free();
            }
        } else {
            userright.mlExpireTime = System.currentTimeMillis() + (1000 * 60 * 60 * 8); // 8 hours
        }
        return userright;
    }

    /**
     * Stores the result under the given user ID exactly as passed, so a later lookup must use the
     * same spelling to hit the cache.
     */
    private UserRight queryUserRight(String strUserID, GWDataLayer dataLayer) throws Exception {
        UserRight userright = dataLayer.queryUserRight(strUserID, getThreadID());
        mpUserPermission.put(strUserID, userright);
        return userright;
    }

    public String getGatewayClassId() {
        return GWUtil.checkEmpty(strGWClass, "-1");
    }

    public int getState() {
        return miState;
    }

    public TranslateTable getCheckMapping() {
        return propCheckMapping;
    }

    public TranslateTable getRouteMapping() {
        return propRouteMapping;
    }

    public int getGatewaySpeed() {
        return miGatewaySpeed;
    }

    public int getTps() {
        return miTps;
    }

    public int getWarningTps() {
        return miWarningTps;
    }

    public int getIdleInterval() {
        return miIdleInterval;
    }

    /**
     * The gateway-wide throttle is charged first, then the per-user one, so a login rejected by
     * the user limit has already used a gateway slot. User keys are lower-cased, so "Alice" and
     * "alice" share one throttle, created on first use with the UserLoginPerSecond limit. Any
     * TimedoutException is replaced by a new one with a generic message, and the original is
     * dropped.
     */
    public void lockLogin(String strUsername)
            throws Exception {
        try {
            if (tmoGateway != null) {
                tmoGateway.putItem();
            }
            if (tmoUser != null) {
                TimedOutList tmo = null;
                synchronized (tmoUser) {
                    tmo = tmoUser.get(strUsername.toLowerCase());
                    if (tmo == null) {
                        tmo = new TimedOutList(miLoginPerUser, 1000);
                        tmoUser.put(strUsername.toLowerCase(), tmo);
                    }
                }
                if (tmo != null) {
                    tmo.putItem();
                }
            }
        } catch (TimedoutException ex) {
            throw new TimedoutException("Cannot login at the moment");
        }
    }

    public int getMessageTimeout() {
        return miMessageTimeout;
    }

    /**
     * Each call creates new processor instances, one per configured class in configuration order,
     * each initialised with this gateway and the shared ProcessorParameter string. Returns null
     * when no ProcessorClass is configured.
     */
    public List<Processor> newProcessor() throws Exception {
        if (mcnsProcessorList != null) {
            List<Processor> processList = new ArrayList<>();
            for (Constructor c : mcnsProcessorList) {
                Processor processor = (Processor) c.newInstance();
                processor.init(this, mstrProcessorParameter);
                processList.add(processor);
            }
            return processList;
        }
        return null;
    }

    public boolean isLockProcessing() {
        return mbLockProcessing;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public OVERLOAD_ACTION getOverloadAction() {
        return miOverloadAction;
    }

    /**
     * The variant used at start-up: it never aborts partway for a stop, so it can run before the
     * receptionist exists.
     */
    public void queryPermissionInformation() throws Exception {
        queryPermissionInformation(false);
    }

    public String getUserPrefix() {
        return userPrefix;
    }

    /**
     * Values accepted for TPSChecking; fillParameter converts the setting with valueOf, and
     * getTpsChecking returns it.
     */
    public enum TPS {NONE, USER, GATEWAY, BOTH}

    /**
     * Values accepted for OverloadAction; the default before configuration is REJECT.
     */
    public enum OVERLOAD_ACTION {NONE, REJECT, CLOSE}

    /**
     * Holder for one permission load. Its collections are final and start empty;
     * queryPermissionInformation fills them, and the whole set is then swapped into the gateway
     * together.
     */
    public static class GatewayPermission {
        public final Map<String, CommandRecord> mpGrantedCommand = new HashMap<>();
        public final ArrayList<String> mvtGrantedUser = new ArrayList<>(); // List of accepted user id
        public final Map<String, UserRight> mpUserPermission = new ConcurrentHashMap();
        public String strGWClass;
    }
}
