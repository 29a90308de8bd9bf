/*
 * Runs one connection to a back-end server as a worker thread: it opens the connection, registers
 * itself on the incoming queue, then loops taking message contexts, hands each to a translator
 * chosen by the message's channel class, and attaches the result to the outgoing queue. The queues
 * and event bus come from the gateway manager when the object is built, and every status, counter
 * and log call goes through the dispatcher manager. createTranslator must fill the translator list
 * before messages can be routed, because validate and getTranslator reject everything while it is
 * null. Between messages the loop paces commands by channel speed, sends keep-alives and counts
 * idle intervals; when it ends it closes the connection and removes itself from the queue.
 */
package meldevel.gateway.core.dsp;

import com.meldevel.queue.Attributable;
import com.meldevel.thread.ParameterUtil;
import com.meldevel.thread.counter.Counter;
import com.meldevel.thread.counter.IntervalTimeCounter;
import com.meldevel.thread.counter.Notifier;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.cmp.ExceptionFilter;
import meldevel.gateway.core.cmp.SignalHolder;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.core.queue.ChannelNotExisted;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueInKey;
import meldevel.gateway.core.queue.QueueOUT;
import meldevel.gateway.core.translator.Translator;
import meldevel.gateway.util.perf.AvgCallsPerTimeCounter;
import meldevel.gateway.util.perf.PerfUtils;

/**
 * As a QueueInKey the dispatcher is polled by the incoming queue through validate, getKeysId and
 * getKeysInfo to decide which messages it may take; as DBSynchronizable it only forwards
 * synchronisation to its translators.
 */
public abstract class Dispatcher implements Runnable, QueueInKey, DBSynchronizable {

  private static final Logger log = LoggerFactory.getLogger(Dispatcher.class);
  /**
   * Class-wide counter starting at 1; each constructor takes the current value and increments it,
   * so instances are numbered in creation order.
   */
  private static int dispatcher_sequence_id = 1;
  private final int miSequenceId;
  /**
   * Keyed by the concrete channel class. It is filled lazily by getTranslator and emptied at the
   * start of every run() and whenever createTranslator replaces the list.
   */
  private final Map<Class, Translator> cacheTranslator = new ConcurrentHashMap<>();
  protected DispatcherManager mdispatcherManager = null;
  protected GatewayManager mgatewayManager = null;
  /**
   * Minimum milliseconds between two dispatched commands; 0 or negative turns pacing off in
   * waitNextCommandTime.
   */
  protected int miChannelSpeed = 0;
  /**
   * Rebuilt at the start of each run(), so response rates are counted per connection session.
   */
  protected AvgCallsPerTimeCounter perfAttachResponse = null;
  private QueueIN queueIN = null;
  private QueueOUT queueOUT = null;
  private GWEvent gwEvent = null;
  /**
   * Earliest time in milliseconds at which the next command may be sent; it is advanced by
   * waitNextCommandTime.
   */
  private long mlCommandTime = 0l;
  /**
   * Null until createTranslator runs, and getTranslator returns null while it is null; the order
   * of the list sets the order in which translators are tried.
   */
  private List<Translator> mvtTranslator = null;
  private SignalHolder mSignalHolder = null;
  private ExceptionFilter mExceptionFilter = null;
  private Map mpAttributes = new HashMap();
  private int miIdleInterval;
  private String mstrKeepAliveCommand;
  /**
   * Absolute time of the next due keep-alive; 0 means none is scheduled, and only
   * updateKeepAliveTime sets it.
   */
  private long mlKeepAliveTime = 0;
  private long mlKeepAliveInterval;
  private long mlNotificationAliveTime = 0;
  private Map mpParameters = new HashMap();
  /**
   * Prefix such as "[3]" that logMonitor puts before every monitor line so output from parallel
   * dispatchers can be told apart.
   */
  private String mstrSequenceId;
  private IntervalTimeCounter itcConnection;
  private IntervalTimeCounter itcCommand;
  /**
   * Sends interval-counter notifications, such as the "Is alive" and "No transaction" alerts, to
   * this dispatcher's monitor log.
   */
  private Notifier notifier = new Notifier() {
    @Override
    public void notify(String name, String message) {
      logMonitor(String.format("[NOTIFICATION] %s : %s", name, message));
    }
  };

  /**
   * The queue and event references are read once here, so a manager whose queues change later is
   * not seen by an existing dispatcher.
   */
  protected Dispatcher(DispatcherManager mgr) {
    miSequenceId = dispatcher_sequence_id++;
    mstrSequenceId = "[" + miSequenceId + "]";
    mdispatcherManager = mgr;
    mgatewayManager = mgr.getGatewayManager();
    queueIN = mgatewayManager.getQueueIN();
    queueOUT = mgatewayManager.getQueueOUT();
    gwEvent = mgatewayManager.getEvent();
  }

  public List getTranslators() {
    return mvtTranslator;
  }

  public Counter getCommandCounter() {
    return this.itcCommand;
  }

  /**
   * Looks in the cache by the channel's exact class first; on a miss it walks the translators in
   * list order and takes the first one that lists a supported class equal to the channel class or
   * a supertype of it. For example, if the first translator supports a base channel type and the
   * second supports a subclass, a subclass channel still goes to the first, and that choice is
   * cached under the subclass.
   */
  public Translator getTranslator(MessageChannel channel) {
    if (channel == null || mvtTranslator == null) {
      return null;
    }
    Class channelClass = channel.getClass();
    Translator t = cacheTranslator.get(channelClass);
    if (t != null) {
      return t;
    }

    for (int ii = 0; ii < mvtTranslator.size(); ii++) {
      Translator translator = mvtTranslator.get(ii);
      Class[] clzs = translator.getSupportedChannelClasses();
      if (clzs != null) {
        for (int i = 0; i < clzs.length; i++) {
          // Checks that the declared class is a supertype of the channel class, so a translator
          // declared for an interface covers every implementation.
          if (clzs[i].isAssignableFrom(channelClass)) {
            cacheTranslator.put(channelClass, translator);
            return translator;
          }
        }
      }
    }
    return null;
  }

  public int _getSequence() {
    return miSequenceId;
  }

  /**
   * Thiet lap thoi gian gui lenh keep alive
   *
   * @param lInterval
   */
  public void setKeepAliveInterval(long lInterval) {
    mlKeepAliveInterval = lInterval;
    updateKeepAliveTime();
  }

  /**
   * Neu thoi diem hien tai lon hon thoi diem gui lenh keep alive => tra ve true,
   * nguoc lai la false.
   *
   * @return
   */
  public boolean shouldSendKeepAliveMessage() {
    // Stays false until an interval has been set, because mlKeepAliveTime begins at 0.
    return mlKeepAliveTime > 0 && System.currentTimeMillis() > mlKeepAliveTime;
  }

  /**
   * Called from the run loop at most once a second. The next keep-alive is rescheduled only after
   * a success; any failure is logged and the connection is closed.
   */
  protected void checkKeepAlive() {
    if (isOpen() && shouldSendKeepAliveMessage()) {
      try {
        keepAlive();
        updateKeepAliveTime();
      } catch (Exception e) {
        if (getDispatcherManager().isLogCommandProcess()) {
          logMonitor("Keepalive error : " + GWUtil.decodeException(e));
        }
        ExceptionHelper.printStackTrace(this, e);
        close();
      }
    }
  }

  /**
   * Does nothing here; subclasses send their own probe. doOpen also calls it right after open() to
   * test the new connection.
   */
  public void keepAlive() throws Exception {
  }

  public void updateKeepAliveTime() {
    mlKeepAliveTime = System.currentTimeMillis() + mlKeepAliveInterval;
  }

  /**
   * Lay lenh Keepalive
   *
   * @return String
   */
  public String getKeepaliveCommand() {
    return mstrKeepAliveCommand;
  }

  public void setKeepAliveCommand(String strKeepAliveCommand) {
    mstrKeepAliveCommand = strKeepAliveCommand;
  }

  /**
   * Sleeps until the reserved slot, then reserves the next one. With speed 100: slot 1050, now
   * 1000, so it sleeps 50; afterwards now is 1050, which is not past the slot, so the slot becomes
   * 1150. If the loop runs late (now 2000, slot 1150) it does not sleep and the slot resets to
   * 2100, so missed slots never pile up into a burst.
   */
  private void waitNextCommandTime() throws Exception {
    if (miChannelSpeed > 0) {
      long lDistance = mlCommandTime - System.currentTimeMillis();
      if (lDistance > 0) {
        Thread.sleep(lDistance);
      }

      long t = System.currentTimeMillis();
      if (mlCommandTime < t) {
        mlCommandTime = t + miChannelSpeed;
      } else {
        mlCommandTime += miChannelSpeed;
      }
    }
  }

  public boolean isOpen() {
    return getDispatcherManager().isOpen();
  }

  protected MessageContext detachMessage() {
    return queueIN.detach(this);
  }

  /**
   * Fires connecting, then connected or connect-failure events around open() plus a keep-alive
   * probe. A success resets the manager's retry delay and records the connection; a failure raises
   * the manager's error count and is rethrown as an Exception, which ends run(). checkError runs
   * in both cases.
   */
  protected void doOpen() throws Exception {
    String strServerName = StringUtil.nvl(getDispatcherManager().getServerName(), "null");

    try {
      gwEvent.fireDispatcherEvent(GWEvent.DSP_CONNECTING, this);
      logMonitor("Start connecting to server " + strServerName + ",ID:" + getDispatcherManager().getServerID());
      open();
      // A failing first keep-alive counts as a failed connect, so a half-open link is never
      // reported as connected.
      keepAlive();//kiem tra thu ket noi
      gwEvent.fireDispatcherEvent(GWEvent.DSP_CONNECTED, this);

      logMonitor("Connected to server " + strServerName);

      getDispatcherManager().resetDelay();

      getDispatcherManager().addSuccessConnection(this);
    } catch (Throwable ex) {
      gwEvent.fireDispatcherEvent(GWEvent.DSP_CONNECT_FAILURE, this);
      String strLog = "Connecting to " + strServerName + " failed";
      logMonitor(strLog);
      getDispatcherManager().incError();
      throw new Exception(ex);
    } finally {
      getDispatcherManager().checkError();
    }

  }

  @Override
  public void run() {
    try {
      perfAttachResponse = new AvgCallsPerTimeCounter();
      perfAttachResponse.setTimePrecision(PerfUtils.TimePrecision.Sec);
      perfAttachResponse.setSampleSize(10000);
      perfAttachResponse.setSampleDuration(5000);

      // Drops channel-to-translator mappings from an earlier session before any message is routed.
      cacheTranslator.clear();

      doOpen();

      // Both counters use the alive counter's expected value as their interval; the command
      // counter is reset on every dispatched message, so it reports only when no transaction has
      // passed for that interval.
      itcConnection = new IntervalTimeCounter(getDispatcherManager().getAliveCounter().getExpectedValue(), "CONNECTION",
          "Is alive");
      itcConnection.addListener(notifier);
      itcConnection.resetCounter();

      itcCommand = new IntervalTimeCounter(getDispatcherManager().getAliveCounter().getExpectedValue(), "COMMAND",
          "No transaction");
      itcCommand.addListener(notifier);
      itcCommand.resetCounter();
      // Registered only after doOpen succeeds, so the queue offers no messages to a dispatcher
      // that is not connected.
      queueIN.addQueueKey(this);

      long lCheckKeepAlive = System.currentTimeMillis();
      //Bat dau xu ly request, loop tu event sang event
      String strDspTypeId = getDispatcherManager().getDspTypeId();
      while (isOpen()) {
        MessageContext msgContext = detachMessage();
        // An empty poll or a context already handled elsewhere makes the loop sleep for the idle
        // interval instead of spinning.
        if (msgContext == null || msgContext.isProcessed()) {
          Thread.sleep(miIdleInterval);
        } else {
          if (msgContext.debug) {
            msgContext._add_trace("Detached from queue IN");
          }

          // Gives translators and listeners downstream the type id of the dispatcher that took the
          // message.
          msgContext.setProperty("$DISPATCHER_TYPE_ID", strDspTypeId);
          messageRequest(msgContext);

          if (msgContext.debug) {
            msgContext._add_trace("Go to dispatchMessage");
          }
          try {
            itcCommand.resetCounter();
            dispatchMessage(msgContext);
          } finally {
            if (msgContext.debug) {
              msgContext._add_trace("Return from dispatchMessage");
            }
          }

          // Pacing is applied only after a real dispatch, so idle polls do not use up command
          // slots.
          waitNextCommandTime();
        }//done with request, loop until dispatcher is closed
        //Check keep alive
        long t = System.currentTimeMillis();
        // Limits keep-alive checks to one a second, whatever the idle interval is.
        if (t - lCheckKeepAlive > 1000) {//1s
          lCheckKeepAlive = t;
          checkKeepAlive();
        }
        itcCommand.count();
        itcConnection.count();
      }
    } catch (Throwable e) {
      logMonitor("Error occured: " + GWUtil.decodeException(e));
      log.error(GWUtil.decodeException(e), e);
    } finally {
      logMonitor("Trying to close connection");
      try {
        close();
      } catch (Throwable ex) {
        String s = GWUtil.decodeException(ex);
        logMonitor("Close connection failed " + s);
        log.error(s, ex);
      } finally {
        logMonitor("Connection closed");
      }
      getDispatcherManager().checkError();
      //Fire event
      gwEvent.fireDispatcherEvent(GWEvent.DSP_DISCONNECTED, this);
      try {
        queueIN.removeQueueKey(this);
        getDispatcherManager().removeSplitThread(this);
      } catch (Exception e) {
        log.error("release dispatcher resources", e);
      }
    }
  }

  /**
   * Stamps the context with the dispatcher thread id and protocol, then routes it. Command and
   * application failures set status "1" and the exception but still attach a response, which is
   * null. Any other Throwable also sets status "1", then attaches the context with the exception
   * and closes the dispatcher, except for ChannelNotExisted, which is only logged.
   */
  protected void dispatchMessage(MessageContext msgContext) {
    msgContext.setDispatcherID(getDispatcherManager().getThreadID());
    msgContext.setServerProtocol(getProtocolName());

    try {
      GatewayMessage msgResponse = null;

      boolean bLogCommand = getDispatcherManager().isLogCommandProcess();
      if (bLogCommand) {
        logMonitor("Processing message : \r\n" + msgContext.getRequest().getContent());
      }
      try {
        MessageChannel channel = (MessageChannel) msgContext.getProperty("$MESSAGE_CHANNEL");
        if (channel == null) {
          // A missing or closed channel is a failure of this command only, so the dispatcher stays
          // open.
          throw new CommandFailureException("Channel is not present in message");
        }

        if (!(channel.isOpen())) {
          throw new CommandFailureException("Channel is closed");
        }

        Translator translator = getTranslator(channel);
        if (translator == null) {
          throw new AppException("Translator for channel " + channel.toString() + " is not available");
        }

        // The translator receives this dispatcher as well as the context, so it can use the
        // dispatcher while building the response.
        msgResponse = translator.processMessage(msgContext, this);

        if (bLogCommand) {
          logMonitor("Processed : \r\n" + msgResponse.getContent());
        }
      } catch (CommandFailureException ex) {
        String s = GWUtil.decodeException(ex);
        log.debug("Command error:", ex);

        if (bLogCommand) {
          logMonitor("Failured : \r\n" + s);
        }
        msgContext.setException(ex);
        msgContext.setStatus("1");
      } catch (AppException ex) {
        log.debug("Command error:", ex);
        String s = GWUtil.decodeException(ex);
        if (bLogCommand) {
          logMonitor("Failured : \r\n" + s);
        }
        msgContext.setException(ex);
        msgContext.setStatus("1");
      }//catch

      // msgResponse is still null here when one of the catch blocks above ran, so the client
      // response is set to null.
      msgContext.setClientResponse(msgResponse);
      attachResponseMessage(msgContext);
    } catch (Throwable e) {
      log.error("dispatch message", e);
      msgContext.setStatus("1");

      // For ChannelNotExisted no response is queued and the connection is kept.
      if (!(e instanceof ChannelNotExisted)) {
        attachResponseMessage(msgContext, new Exception(e));
      }
      logMonitor("Error occured: " + GWUtil.decodeException(e));
      if (!(e instanceof ChannelNotExisted)) {
        close();
      }
    }

  }

  /**
   * Fires the responded event before queueing so listeners see the context first; each attach also
   * counts toward the response-rate counter.
   */
  protected void attachResponseMessage(MessageContext ctx) throws Exception {
    messageResponse(ctx);
    if (ctx.debug) {
      ctx._add_trace("Attach to queue OUT");
    }
    queueOUT.attach(ctx);
    perfAttachResponse.incrementCall();
    log.debug("attachResponseMessage:{}", perfAttachResponse.getDisplayValue());
  }

  /**
   * Same path as the single-argument overload, but sets status "1" when an exception is given and
   * passes the exception to the outgoing queue.
   */
  protected void attachResponseMessage(MessageContext ctx, Exception e) {
    if (e != null && ctx != null) {
      ctx.setStatus("1");
    }

    messageResponse(ctx);
    if (ctx.debug) {
      ctx._add_trace("Attach to queue OUT, with an exception");
    }
    queueOUT.attach(ctx, e);
    perfAttachResponse.incrementCall();
    log.debug("attachResponseMessage:{}", perfAttachResponse.getDisplayValue());
  }

  /**
   * @return DispatcherManager
   */
  public DispatcherManager getDispatcherManager() {
    return mdispatcherManager;
  }

  /**
   * @return GatewayManager
   */
  public GatewayManager getGatewayManager() {
    return mgatewayManager;
  }

  /**
   * Thiet lap toc do gui lenh
   *
   * @param iChannelSpeed int
   */
  public void setChannelSpeed(int iChannelSpeed) {
    miChannelSpeed = iChannelSpeed;
  }

  public abstract void open() throws Exception;

  public abstract void close();

  public abstract String getProtocolName();

  public abstract GatewayMessage processMessage(MessageContext msgContext, GatewayMessage request) throws Exception;

  /**
   * toString method: creates a String representation of the object
   *
   * @return the String representation
   */
  public String toString() {
    return this.getClass().getSimpleName() + " " + super.toString();
  }

  /**
   * Lay dich vu tranh xung dot khi goi lenh ra ngoai
   *
   * @return SignalHolder
   */
  public SignalHolder getSignalHolder() {
    return mSignalHolder;
  }

  /**
   * Thiet lap dich vu tranh xung dot khi goi lenh ra ngoai
   *
   * @param signHold SignalHolder
   */
  public void setSignalHolder(SignalHolder signHold) {
    mSignalHolder = signHold;
  }

  public ExceptionFilter getExceptionFilter() {
    return mExceptionFilter;
  }

  public void setExceptionFilter(ExceptionFilter excpFilter) {
    mExceptionFilter = excpFilter;
  }

  /**
   * Phan dich lenh dau ra. Vi du lenh machine_update phai duoc phan dich theo VLR,
   * HLR de quyet dinh giao cho dispatcher xu ly
   *
   * @param strFullCommand String
   * @return String
   * @throws Exception
   */
  public String getServerCommandName(String strFullCommand) throws Exception {
    // Subclasses that must map a full command to a server command name override this; the base
    // class always throws.
    throw new Exception("Method not implemented");
  }

  /**
   * Xoa cac thong tin quan ly theo message.
   */
  public void clearAttributes() {
    mpAttributes.clear();
  }

  /**
   * Thong tin de the hien 1 ban tin tren server
   *
   * @return Map
   */
  public Map getAttributes() {
    return mpAttributes;
  }

  /**
   * Lam tuoi lai tham so hoat dong
   */
  public void clearParameters() {
    mpParameters.clear();
  }

  /**
   * Tham so la thong tin ve dispatcher
   *
   * @return Map
   */
  public Map getParameters() {
    return mpParameters;
  }

  /**
   * Kiem tra xem co the thuc hien lenh nay voi dispatcher khong
   *
   * @param msg Attributable
   * @return boolean
   */
  public boolean validate(Attributable msg) {
    // The incoming queue asks this before handing over a message. It accepts only a MessageContext
    // whose $DSP_ID is empty or equals this thread's id, whose $server_type equals this
    // dispatcher's type id, and whose channel has a translator here. A message addressed with
    // $DSP_ID to another thread is refused even when its type matches.
    log.debug("Enter dispatcher validate");
    if (!(msg instanceof MessageContext)) {
      return false;
    }

    MessageContext msgContext = (MessageContext) msg;

    String strDispatcherId = StringUtil.nvl(msgContext.getAttribute("$DSP_ID"), "");
    if (strDispatcherId.length() > 0 && !getDispatcherManager().getThreadID().equals(strDispatcherId)) {
      return false;
    }

    Object objDspId = msgContext.getAttribute("$server_type");
    // Compared from the manager's side, so a missing $server_type attribute gives false rather
    // than an exception.
    if (!getDispatcherManager().getDspTypeId().equals(objDspId)) {
      return false;
    }

    MessageChannel channel = (MessageChannel) msgContext.getProperty("$MESSAGE_CHANNEL");
    if (channel == null) {
      return false;
    }

    if (getTranslator(channel) == null) {
      return false;
    }
    log.debug("Release dispatcher validate");
    return true;
  }

  @Override
  public List getKeysId() {
    return getDispatcherManager().getServerID();
  }

  @Override
  public List<INConnectionInfo> getKeysInfo() {
    List vt = getDispatcherManager().getServerID();
    String dsp_type = getDispatcherManager().getDspTypeId();
    Vector<INConnectionInfo> vtReturn = new Vector<>();

    for (int i = 0; i < vt.size(); i++) {
      String sid = (String) vt.get(i);
      INConnectionInfo inci = new INConnectionInfo();
      inci.server_id = sid;
      inci.dsp_type = dsp_type;
      vtReturn.add(inci);
    }
    return vtReturn;
  }

  public final void messageRequest(MessageContext ctx) {
    gwEvent.fireDispatcherEvent(GWEvent.DSP_REQUESTED, this, ctx);
  }

  /**
   * @param ctx MessageContext
   */
  public final void messageResponse(MessageContext ctx) {
    gwEvent.fireDispatcherEvent(GWEvent.DSP_RESPONDED, this, ctx);
  }

  @Override
  public boolean shouldNotify() {
    return true;
  }

  /**
   * Adds the sequence prefix and writes through the manager's monitor log.
   */
  protected void logMonitor(String strLog) {
    StringBuilder buf = new StringBuilder();
    buf.append(mstrSequenceId);
    buf.append(strLog);
    getDispatcherManager().logMonitor(buf.toString());
  }

  protected void debugMonitor(String strLog) {
    if (getDispatcherManager().isDebug()) {
      logMonitor(strLog);
    }
  }

  /**
   * @param iIdleInterval int
   */
  public void setIdleInterval(int iIdleInterval) {
    miIdleInterval = iIdleInterval;
  }

  /**
   * Get configuration information from dispatcher
   *
   * @param strKey String
   * @return String
   */
  public String getParameter(String strKey) {
    // Values are cast to String, so a non-string value stored in the map under this key throws
    // ClassCastException.
    return (String) mpParameters.get(strKey);
  }

  @Override
  public void syncData(Connection cn, int iSyncCode) throws Exception {
    if (mvtTranslator != null) {
      for (int ii = 0; ii < mvtTranslator.size(); ii++) {
        Translator translator = mvtTranslator.get(ii);
        if (!(translator instanceof DBSynchronizable)) {
          continue;
        }
        ((DBSynchronizable) translator).syncData(cn, iSyncCode);
      }
    }
  }

  /**
   * Kiem tra lop translator
   *
   * @param vtTranslator Vector
   * @throws AppException
   */
  public void createTranslator(Vector vtTranslator) throws AppException {
    CopyOnWriteArrayList<Translator> vtTemp = new CopyOnWriteArrayList<>();
    if (vtTranslator != null) {
      Vector vtUnique = new Vector();
      for (int iIndex = 0; iIndex < vtTranslator.size(); iIndex++) {
        Vector vtRow = (Vector) vtTranslator.elementAt(iIndex);

        String strClassName = (String) GWUtil.safeGet(vtRow, 0, "");
        String strParameter = (String) GWUtil.safeGet(vtRow, 1, "");
        // A class name that appears twice in the rows is rejected before loading, so each
        // translator class can be listed only once.
        if (vtUnique.indexOf(strClassName) >= 0) {
          throw new AppException("MELDEVEL-00010", "", "Translator.ClassName");
        }

        Object obj = ParameterUtil.loadClass(getClass().getClassLoader(), "Translator.ClassName", strClassName);

        if (!(obj instanceof Translator)) {
          throw new AppException("Element of translator list must be an instance of translator", "",
              "Translator.ClassName");
        }

        try {
          ((Translator) obj).init(strParameter);
        } catch (Exception ex) {
          throw new AppException(ex, "initTranslator");
        }

        if (!((Translator) obj).canApply(getDispatcherManager())) {
          throw new AppException(
              "Translator " + obj.getClass().getName() + " is not suitable for dispatcher " + getClass().getName(), "",
              "Translator.ClassName");
        }

        vtUnique.add((String) vtRow.elementAt(0));

        vtTemp.add((Translator) obj);
      }
    }
    // The cache is cleared after the new list is installed, so lookups stop returning translators
    // from the replaced list.
    mvtTranslator = vtTemp;
    cacheTranslator.clear();
  }
}
