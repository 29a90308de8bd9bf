/*
 * Samples JVM, operating system and gateway statistics on a background thread and caches the
 * latest results for the management getters. init must run first: it stores the manager, sets the
 * refresh interval and fetches the platform MXBeans that each refresh reads. start launches the
 * thread, which calls updateCacheInfo every interval until stop sets the flag and interrupts it.
 * Gateway figures come from a GatewayEvent that registers itself through the gatewayEvent field;
 * until it does, the cached gateway view holds zeros and empty arrays.
 */
package meldevel.gateway.subsystem.management;

import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.thread.ManageableThread;
import com.meldevel.util.StringUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.management.data.ApplicationInfo;
import meldevel.gateway.management.data.DispatcherInfo;
import meldevel.gateway.management.data.GatewayInfo;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.MemoryUsage;
import meldevel.gateway.management.data.SessionInfo;
import meldevel.gateway.management.data.SystemInformation;

public class SystemMonitor implements SystemMonitorSS,Runnable
{
  public static final String SUB_SYSTEM_NAME = "SYSTEM_HEALTH_MONITOR";
  private static final Logger log = LoggerFactory.getLogger(SystemMonitor.class);
  private static final long DEFAULT_INTERVAL = 10000;
  private static final long MIN_INTERVAL = 1000;
  /**
   * Set by GatewayEvent.attach; null means no event source yet.
   */
  protected GatewayEvent gatewayEvent = null;
  private GatewayManager mmgr = null;
  private MemoryMXBean memoryMBean = null;
  private OperatingSystemMXBean operatingSystemMBean = null;
  private RuntimeMXBean runtimeMBean = null;
  private ThreadMXBean threadMBean = null;
  private Thread mthrUpdate;
  private volatile boolean bDone = false;
  /**
   * Milliseconds between refreshes, at least MIN_INTERVAL once init has run.
   */
  private long mlUpdateInterval = DEFAULT_INTERVAL;
  /**
   * Previous uptime and process CPU samples used for the CPU usage delta; -1 means there is no
   * previous sample.
   */
  private long prevUpTime = -1;
  private long prevProcessCpuTime = -1;
  /**
   * Built once on the first refresh and reused, because the configuration parameters are read only
   * then.
   */
  private ApplicationInfo cacheAppInfo;
  private SystemInformation cacheSystemInformation;
  private GatewayInformation cacheGatewayInformation;
  
  public SystemMonitor() throws Exception
  {
  }

  public GatewayManager getGatewayManager()
  {
    return mmgr;
  }

  @Override
  public void syncData(Connection cn, int iSyncCode)
    throws
    Exception
  {
  }

  @Override
  public void start()
    throws
    Exception
  {
    bDone=false;
    // Clearing the previous samples makes the first refresh after a restart report 0 CPU instead
    // of a delta across the stopped period.
    prevUpTime = -1;
    prevProcessCpuTime = -1;
    mthrUpdate = new Thread(this,"System Monitor");
    mthrUpdate.start();
  }

  @Override
  public void init(GatewayManager gwMain, DictionaryNode config)
    throws
    Exception
  {
    mmgr = gwMain;
    // A null config is replaced by an empty node so the lookup below still runs.
    if(config == null)
      config = new DictionaryNode();
    
    try
    {
      // A value Long.parseLong rejects falls back to 10000 ms, and anything below 1000 is raised
      // to it, so 250 becomes 1000.
      mlUpdateInterval = Long.parseLong(config.getString("UpdateInterval"));
    }
    catch(NumberFormatException ex)
    {
      mlUpdateInterval = DEFAULT_INTERVAL;
    }
    if(mlUpdateInterval < MIN_INTERVAL)
      mlUpdateInterval = MIN_INTERVAL;
    memoryMBean = ManagementFactory.getMemoryMXBean();
    operatingSystemMBean = ManagementFactory.getOperatingSystemMXBean();
    runtimeMBean = ManagementFactory.getRuntimeMXBean();
    threadMBean = ManagementFactory.getThreadMXBean();

  }

  @Override
  public void stop()
    throws
    Exception
  {
    // Both the flag and the null thread field end the run loop; the interrupt cuts its sleep short.
    bDone = true;
    mthrUpdate.interrupt();
    mthrUpdate = null;
  }

  @Override
  public void invoke(String strCommand)
    throws
    Exception
  {
  }

  @Override
  public String getName()
  {
    return SUB_SYSTEM_NAME;
  }

  @Override
  public void run()
  {
    while(!bDone && mthrUpdate != null)
    {
      try
      {
        updateCacheInfo();
      }
      catch(Throwable t)
      {
        // Throwable is caught so a failed refresh is logged and the thread keeps running.
        log.error("Error updateCacheInfo",t);
      }
      try
      {
        // An interrupt only cuts the sleep short; the loop condition then decides whether to stop.
        Thread.sleep(mlUpdateInterval);
      }
      catch(InterruptedException ex)
      {
      }
    }
  }
  
  private void updateCacheInfo()
  {
    
    if(cacheAppInfo == null)
    {
    cacheAppInfo = new ApplicationInfo();
    cacheAppInfo.vtParameter = new LinkedHashMap<String, String>();
    // Each row holds a name at index 0 and a value at index 1. Blank names are skipped, and any
    // name containing "password", in any case, has its value masked.
    Vector<Vector> vtParam = getGatewayManager().getConfig().getParameterList();
    for(Vector vtRow: vtParam)
    {
      String strName = StringUtil.nvl(vtRow.get(0), "");
      if(strName.trim().length() > 0)
      {
        String strValue = StringUtil.nvl(vtRow.get(1), "");
        if(strName.toLowerCase().indexOf("password") >= 0)
          strValue = "**********";
        cacheAppInfo.vtParameter.put(strName, strValue);
      }
    }  
    }

    SystemInformation si = new SystemInformation();

    si.appInfo = cacheAppInfo;
    si.ObjectPendingFinalizationCount = memoryMBean.getObjectPendingFinalizationCount();
    si.HeapMemoryUsage = MemoryUsage.from(memoryMBean.getHeapMemoryUsage());
    si.NonHeapMemoryUsage = MemoryUsage.from(memoryMBean.getNonHeapMemoryUsage());

    si.OSName = operatingSystemMBean.getName();
    si.OSArch = operatingSystemMBean.getArch();
    si.OSVersion = operatingSystemMBean.getVersion();
    si.OSAvailableProcessors = operatingSystemMBean.getAvailableProcessors();

    si.RTName = runtimeMBean.getName();

    si.VMName = runtimeMBean.getVmName();
    si.VMVendor = runtimeMBean.getVmVendor();
    si.VMVersion = runtimeMBean.getVmVersion();

    si.SpecName = runtimeMBean.getSpecName();
    si.SpecVendor = runtimeMBean.getSpecVendor();
    si.SpecVersion = runtimeMBean.getSpecVersion();
    si.ManagementSpecVersion = runtimeMBean.getManagementSpecVersion();

    si.Uptime = runtimeMBean.getUptime();
    si.StartTime = runtimeMBean.getStartTime();

    si.ThreadCount = threadMBean.getThreadCount();
    si.PeakThreadCount = threadMBean.getPeakThreadCount();
    si.TotalStartedThreadCount = threadMBean.getTotalStartedThreadCount();
    si.DaemonThreadCount = threadMBean.getDaemonThreadCount();
    // Integer.MAX_VALUE asks for full stack traces. A thread that ended after its ID was read
    // comes back null, and its slot in the copied array stays null.
    ThreadInfo[] threadInfos = threadMBean.getThreadInfo(threadMBean.getAllThreadIds(),Integer.MAX_VALUE);
    meldevel.gateway.management.data.ThreadInfo[] siThreadInfos = new meldevel.gateway.management.data.ThreadInfo[threadInfos.length];
    for(int i=0;i<threadInfos.length;i++)
      if(threadInfos[i] != null)
        siThreadInfos[i] = new meldevel.gateway.management.data.ThreadInfo(threadInfos[i]);
    
    si.threadInfos = siThreadInfos;
    
    try
    {
      // These figures exist only on the com.sun extension of the MXBean; without it, or if reading
      // them throws, each one is set to -1.
      if(operatingSystemMBean instanceof com.sun.management.OperatingSystemMXBean)
      {
        com.sun.management.OperatingSystemMXBean sunOSMBean = (com.sun.management.OperatingSystemMXBean) operatingSystemMBean;
  
        si.CommittedVirtualMemorySize = sunOSMBean.getCommittedVirtualMemorySize();
        si.TotalSwapSpaceSize = sunOSMBean.getTotalSwapSpaceSize();
        si.FreeSwapSpaceSize = sunOSMBean.getFreeSwapSpaceSize();
        si.ProcessCpuTime = sunOSMBean.getProcessCpuTime();
        si.FreePhysicalMemorySize = sunOSMBean.getFreePhysicalMemorySize();
        si.TotalPhysicalMemorySize = sunOSMBean.getTotalPhysicalMemorySize();
      }
      else
      {
        si.CommittedVirtualMemorySize = -1;
        si.TotalSwapSpaceSize = -1;
        si.FreeSwapSpaceSize = -1;
        si.ProcessCpuTime = -1;
        si.FreePhysicalMemorySize = -1;
        si.TotalPhysicalMemorySize = -1;
      }
    }
    catch(Throwable ex)
    {
      si.CommittedVirtualMemorySize = -1;
      si.TotalSwapSpaceSize = -1;
      si.FreeSwapSpaceSize = -1;
      si.ProcessCpuTime = -1;
      si.FreePhysicalMemorySize = -1;
      si.TotalPhysicalMemorySize = -1;
    }
    
    // A usage figure needs a previous sample, forward uptime and a valid previous CPU time, so the
    // first refresh and any run without CPU time give 0.
    if(prevUpTime > 0 && si.Uptime > prevUpTime && prevProcessCpuTime > 0)
    {
      // ProcessCpuTime is in nanoseconds and Uptime in milliseconds, so dividing by elapsedTime ×
      // 10000 × processors yields a percentage of all processors: 1,000,000,000 ns over 1000 ms on
      // 2 processors gives 50.
      long elapsedCpu = si.ProcessCpuTime - prevProcessCpuTime;
      long elapsedTime = si.Uptime - prevUpTime;
      // cpuUsage could go higher than 100% because elapsedTime
      // and elapsedCpu are not fetched simultaneously, so it is
      // limited to 99%.
      float cpuUsage = Math.min(99F, elapsedCpu
              / (elapsedTime * 10000F * si.OSAvailableProcessors));
      si.CpuUsage = cpuUsage;
    }
    else
    {
      si.CpuUsage = 0;
    }
    // Stored even when no usage was computed, so the next refresh has a base.
    prevUpTime = si.Uptime;
    prevProcessCpuTime = si.ProcessCpuTime;

    cacheSystemInformation = si;
    
    GatewayInformation gi;
    
    if(gatewayEvent != null)
    {
     gi = gatewayEvent.getSnapshoot();
     // The snapshot carries no sessions, so they are filled in here from the live channels.
     gi.sessionInfo = getSessionList();    
    }
    else
    {
      gi = new GatewayInformation();
      gi.QueueAttached = 0;
      gi.QueueDetached = 0;
      gi.QueueAttachSpeed = 0;
      gi.QueueDetachSpeed = 0;
      gi.dispatcherInfo = new DispatcherInfo[]{};
      gi.gatewayInfo = new GatewayInfo[]{}; 
      gi.sessionInfo = new SessionInfo[]{}; 
    }
    
    cacheGatewayInformation = gi;
  }
  
  /**
   * Lists logged-in sessions across all gateway threads; only channels whose session ID is
   * non-null and non-empty are included.
   */
  public SessionInfo[] getSessionList()
  {
    List vtGateway = getGatewayManager().getThreadList();
    Vector<SessionInfo> vtSession = new Vector<SessionInfo>();
 
    for(int iIndex = 0;iIndex < vtGateway.size();iIndex++)
    {
      ManageableThread thr = (ManageableThread)vtGateway.get(iIndex);

      if(thr instanceof Gateway)
      {
        Map<String, MessageChannel> vtChannel = ((Gateway)thr).getChannelList();
        for(Object o: vtChannel.values().toArray())
        {
          MessageChannel channelInfo = (MessageChannel)o;
          if(channelInfo.getSessionID() != null)
            if(channelInfo.getSessionID().length() > 0)
            {
              SessionInfo ssi = new SessionInfo();
              ssi.SessionId = channelInfo.getSessionID();
              ssi.Username = channelInfo.getUserName();
              ssi.Gateway = channelInfo.getGateway().getThreadName();
              ssi.LoginTime = channelInfo.getLoginTime();
              ssi.IPAddress = channelInfo.getClientAddress();
              vtSession.add(ssi);
            }
        }
      }
    }

    SessionInfo[] ssi = new SessionInfo[vtSession.size()];
    vtSession.toArray(ssi);

    return ssi;
  }
  
  /**
   * Returns the latest cached refresh, or null before the first one has run.
   */
  public SystemInformation getSystemInformation()
  {
    return cacheSystemInformation;
  }
  
  /**
   * Returns the latest cached gateway view, or null before the first refresh.
   */
  public GatewayInformation getGatewayInformation()
  {
    return cacheGatewayInformation;
  }
}
