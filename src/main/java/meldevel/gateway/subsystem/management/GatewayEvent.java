/*
 * Collects runtime statistics for the gateway's management view from event callbacks fired by
 * dispatchers, gateways and the inbound queue. Each dispatcher or gateway thread gets a holder
 * keyed by its thread ID. The holder is created on that thread's first event and then updated in
 * place. Inbound queue activity goes into two counters and two timestamp queues. Every callback
 * first tries to attach to the system monitor subsystem, which then pulls a combined view through
 * getSnapshoot on its own refresh thread; error rates and speeds are derived only at that point,
 * from the value and timestamp queues.
 */
package meldevel.gateway.subsystem.management;

import com.meldevel.thread.ManageableThread;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.component.GWComponent;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.Receptionist;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueOUT;
import meldevel.gateway.management.data.DispatcherInfo;
import meldevel.gateway.management.data.DispatcherInfoHolder;
import meldevel.gateway.management.data.GatewayInfo;
import meldevel.gateway.management.data.GatewayInfoHolder;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.LongQueue;
import meldevel.gateway.subsystem.SubSystem;

@SuppressWarnings("CallToThreadDumpStack")
public class GatewayEvent extends GWComponent implements GWEvent
{
  private static final Logger log = LoggerFactory.getLogger(GatewayEvent.class);

  public GatewayEvent(GatewayManager gateway)
  {
    super(gateway);
  }
  /**
   * Stays false until the monitor subsystem is found, so every event retries the lookup until it
   * succeeds.
   */
  private boolean attachedSubSystem = false;
  /**
   * Looks the monitor up by name and hands it this instance through its gatewayEvent field. A
   * failed lookup, including a subsystem that is not a SystemMonitor and so fails the cast, is
   * only printed and leaves the flag false.
   */
  public void attach()
  {
    if(attachedSubSystem)
      return;
    SystemMonitor ss = null;
    try
    {
      ss = (SystemMonitor) getManager().getSubSystem(SystemMonitorSS.SUB_SYSTEM_NAME);
    }
    catch(Exception ex)
    {
      ExceptionHelper.printStackTrace(this, ex);
    }
    if(ss != null)
    {
      ss.gatewayEvent = this;
      attachedSubSystem = true;
    }
  }
  /**
   * One holder per dispatcher thread ID, never removed, so a dispatcher keeps its counts for the
   * life of this object.
   */
  private final Map<String,DispatcherInfoHolder> mapDispatcher = new ConcurrentHashMap<String,DispatcherInfoHolder>();

  /**
   * Synchronized so the containsKey check and the put act as one step; otherwise two threads
   * firing the first event for one ID could each create a holder, and one set of counts would be
   * lost. Shares this object's monitor with makeAvailableGatewayInfo.
   */
  private synchronized DispatcherInfoHolder makeAvailableDispatcherInfo(String strThreadId)
  {
    DispatcherInfoHolder di;
    if(!mapDispatcher.containsKey(strThreadId))
    {
      di = new DispatcherInfoHolder();
      mapDispatcher.put(strThreadId, di);
    }
    else
      di = mapDispatcher.get(strThreadId);
    return di;
  }

  /**
   * Records nothing but the holder, so a dispatcher shows up in snapshots before it handles any
   * message.
   */
  public void fireDispatcherEvent(int iEvent, Dispatcher dsp)
  {
    attach();
    DispatcherManager dm = dsp.getDispatcherManager();
    makeAvailableDispatcherInfo(dm.getThreadID());
  }

  public void fireDispatcherEvent(int iEvent, Dispatcher dsp, MessageContext ctx)
  {
    attach();
    DispatcherManager dm = dsp.getDispatcherManager();
    DispatcherInfoHolder di = makeAvailableDispatcherInfo(dm.getThreadID());
    // Events other than these two only create the holder.
    switch(iEvent)
    {
      case DSP_REQUESTED:
        di.dspInfo.TotalCommandRequest++;
        break;
      case DSP_RESPONDED:
        // Status "0" means success, and a missing context also counts as success. The error queue
        // gets 1 for a failure and 0 for a success, so calcPercentList can later count the ones.
        if(ctx != null && !ctx.getStatus().equals("0"))
        {
          di.dspInfo.TotalCommandFailed++;
          synchronized(di.dataError){di.dataError.add(1,1000);}
        }
        else
        {
          di.dspInfo.TotalCommandSucceed++;
          synchronized(di.dataError){di.dataError.add(0,1000);}
        }
        // Response timestamps feed calcAvgTimeList, which turns them into the average gap between
        // responses.
        synchronized(di.dataProcess){di.dataProcess.add(System.currentTimeMillis(),1000);}
        break;
    }
  }

  private final Map<String,GatewayInfoHolder> mapGateway = new ConcurrentHashMap<String,GatewayInfoHolder>();
  private synchronized GatewayInfoHolder makeAvailableGatewayInfo(String strThreadId)
  {
    GatewayInfoHolder gi;
    if(!mapGateway.containsKey(strThreadId))
    {
      gi = new GatewayInfoHolder();
      mapGateway.put(strThreadId, gi);
    }
    else
      gi = mapGateway.get(strThreadId);
    return gi;
  }
  public void fireGatewayEvent(int iEvent, MessageChannel ch, MessageContext ctx)
  {
    attach();
    Gateway gw = ch.getGateway();
    GatewayInfoHolder gi = makeAvailableGatewayInfo(gw.getThreadID());
    // The client count is refreshed from the gateway's channel map on each event, so it reflects
    // the latest event rather than the snapshot time.
    gi.gwInfo.ClientCount = gw.getChannelList().size();
    switch(iEvent)
    {
      case GW_REQUESTED:
        gi.gwInfo.TotalCommandRequested++;
        break;
      case GW_RESPONDED:
        if(ctx != null && !ctx.getStatus().equals("0"))
        {
          gi.gwInfo.TotalCommandFailed++;
          synchronized(gi.dataError){gi.dataError.add(1,1000);}
        }
        else
        {
          gi.gwInfo.TotalCommandSucceed++;
          synchronized(gi.dataError){gi.dataError.add(0,1000);}
        }
        synchronized(gi.dataProcess){gi.dataProcess.add(System.currentTimeMillis(),1000);}
        break;
    }
  }
  
  public void fireGatewayEvent(int iEvent, MessageChannel ch)
  {
    attach();
    Gateway gw = ch.getGateway();
    GatewayInfoHolder gi = makeAvailableGatewayInfo(gw.getThreadID());
    gi.gwInfo.ClientCount = gw.getChannelList().size();
    switch(iEvent)
    {
      case GW_LOGIN_SUCCESS:
        gi.gwInfo.TotalSessionLogin++;
        break;
      case GW_DISCONNECT:
        gi.gwInfo.TotalSessionLogout++;
        break;
    }
  }
  /**
   * Only registers the gateway so it appears in snapshots.
   */
  public void fireGatewayEvent(int iEvent, Receptionist receptionist)
  {
    attach();
    Gateway gw = receptionist.getGateway();
    makeAvailableGatewayInfo(gw.getThreadID());
  }


  /**
   * Counters and timestamp queues for the inbound queue, read by getSnapshoot; each timestamp
   * queue is locked on itself whenever it is changed or copied.
   */
  private long attachedMessageCount = 0;
  private long detachedMessageCount = 0;
  private final LongQueue attachedTimes = new LongQueue(11000);
  private final LongQueue detachedTimes = new LongQueue(11000);

  public void fireQueueINEvent(int iEvent, QueueIN queue)
  {
    attach();
    log.debug("fireQueueINEvent{}",Helper.getEventString(iEvent));
    switch(iEvent)
    {

      case QUEUE_ATTACH:
        attachedMessageCount++;
        synchronized(attachedTimes){attachedTimes.add(System.currentTimeMillis(),10000);}
        break;
      // A detach, a timeout and a removal all count as one message leaving the queue.
      case QUEUE_DETACH:
      case QUEUE_TIMEOUT:
      case QUEUE_REMOVED:
        detachedMessageCount++;
        synchronized(detachedTimes){detachedTimes.add(System.currentTimeMillis(), 10000);}

        break;
    }
  }

  public void fireQueueOUTEvent(int iEvent, QueueOUT queue)
  {
  }
  public void fireSubSystemEvent(int iEvent, SubSystem ss)
  {
  }
  public void fireSystemEvent(int iEvent)
  {
  }
  public void fireThreadEvent(int iEvent, ManageableThread thr)
  {
  }
  public void fireDBEvent(int iEvent, Connection conn)
  {
  }


  // Average gap between recorded timestamps; entries older than lastTime are discarded
  private static float calcAvgTimeList(LongQueue data, long lastTime)
  {
    // With two entries or fewer there is too little history, so the speed reads 0.
    if(data.size() <= 2)
      return 0;
    else
    {
      long lNow = System.currentTimeMillis();
      long[] arr;
      synchronized(data){arr = data.toArray();}

      // size() above was read without the lock, so the locked snapshot is checked again.
      if(arr.length <= 1)
        return 0;
      else
      {
        float sum = 0;
        int iTimeoutIndex = -1;
        for(int i = 1; i < arr.length; i++)
        {
          sum = sum + (arr[i] - arr[i-1]);
          // Ends just past the newest entry older than lastTime, so every older one goes
          if((lNow - arr[i - 1]) > lastTime)
            iTimeoutIndex = i;
        }
        // The gaps telescope, so the sum equals now minus the oldest timestamp; with [1000, 2000,
        // 3000] at now 4000 it is 3000, and dividing by 3 + 1 gives 750 ms.
        sum += (System.currentTimeMillis() - arr[arr.length - 1]);
        if(iTimeoutIndex != -1)
          synchronized(data){data.discard(iTimeoutIndex);}
        return sum / (arr.length + 1);
      }
    }
  }

  /**
   * Returns the fraction, from 0 to 1, of queued values equal to iE; with [0, 1, 0, 1] and iE 1 it
   * returns 0.5, and an empty queue gives 0. Counting on a locked copy keeps writers from changing
   * the queue mid-count.
   */
  private static float calcPercentList(LongQueue data, int iE)
  {
    float iECount = 0;
    long[] arr;
    synchronized(data){arr = data.toArray();}
     if(arr.length < 1)
      return 0;
    else
    
    {
      for(int i = 0; i < arr.length; i++)
      {
        if(arr[i] == iE)
          iECount ++;
      }
      return iECount / arr.length;
    }
  }

  /**
   * Static, so snapshots from every instance of this class are taken one at a time.
   */
  private static final Object lockGetSnapshoot = new Object();

  public GatewayInformation getSnapshoot()
  {
    GatewayInformation gi;
    synchronized(lockGetSnapshoot)
    {    
      gi = new GatewayInformation();
      gi.QueueAttached = attachedMessageCount;
      gi.QueueDetached = detachedMessageCount;
      // The 60000 ms limit keeps roughly the last minute of timestamps for the speed averages.
      gi.QueueAttachSpeed = calcAvgTimeList(attachedTimes, 60000);
      gi.QueueDetachSpeed = calcAvgTimeList(detachedTimes, 60000);
  
      gi.QueueINSize = getManager().getQueueIN().getQueueSize();
      gi.QueueOUTSize = getManager().getQueueOUT().getQueueSize();
  
      
      ArrayList<DispatcherInfo> disList = new ArrayList<DispatcherInfo>();
      ArrayList<GatewayInfo> gwList = new ArrayList<GatewayInfo>();
      List<ManageableThread> vtThread = getManager().getThreadList();
  
      synchronized(vtThread)
      {
        for(ManageableThread item: vtThread)
        {
          if(item instanceof DispatcherManager)
          {
            String strID = item.getThreadID();
            // Only threads with a holder, that is ones that have fired at least one event, are
            // reported; other threads in the list are skipped.
            if(mapDispatcher.containsKey(strID))
            {
              DispatcherInfoHolder dspHold = mapDispatcher.get(strID);
              DispatcherManager dm = (DispatcherManager)item;
              // Identity, state and connection count are read live from the thread, while the
              // counts come from events. The info object is the holder's own, so the returned
              // array shares it and later events keep changing it.
              dspHold.dspInfo.ConnectionCount = dm.getCurrentConnection();
              dspHold.dspInfo.DispatcherId = dm.getThreadID();
              dspHold.dspInfo.DispatcherName = dm.getThreadName();
              dspHold.dspInfo.State = dm.getThreadStatus();
              dspHold.dspInfo.ProcessError = calcPercentList(dspHold.dataError, 1);
              dspHold.dspInfo.ProcessSpeed = calcAvgTimeList(dspHold.dataProcess, 60000);
              disList.add(dspHold.dspInfo);
            }
          }
          else if(item instanceof Gateway)
          {
            String strID = item.getThreadID();
            if(mapGateway.containsKey(strID))
            {
              Gateway gw = (Gateway)item;
              GatewayInfoHolder gwHold = mapGateway.get(strID);
              gwHold.gwInfo.GatewayId = gw.getThreadID();
              gwHold.gwInfo.GatewayName = gw.getThreadName();
              // ProcessError is the failure fraction of recorded responses, ProcessSpeed the
              // average milliseconds between them.
              gwHold.gwInfo.ProcessError = calcPercentList(gwHold.dataError, 1);
              gwHold.gwInfo.ProcessSpeed = calcAvgTimeList(gwHold.dataProcess, 60000);
              gwList.add(gwHold.gwInfo);
            }
          }
        }
      }
      gi.dispatcherInfo = new DispatcherInfo[disList.size()];
      disList.toArray(gi.dispatcherInfo);
  
      gi.gatewayInfo = new GatewayInfo[gwList.size()];
      gwList.toArray(gi.gatewayInfo);
    }

    return gi;
  }
}
