/*
 * Declares the integer event codes raised across the gateway and the callback methods an event
 * sink implements. The codes are grouped by thousands per source: system 1xxx, subsystem 2xxx,
 * thread 3xxx, dispatcher 4xxx, gateway 5xxx, queue 6xxx and database 7xxx. Each fire method takes
 * one of these codes plus the object the event concerns, so a caller picks the overload that
 * matches its source. Helper.getEventString turns a code back into its constant's name, and it
 * must be extended whenever a constant is added.
 */
package meldevel.gateway.core;

import com.meldevel.thread.ManageableThread;

import java.sql.Connection;

import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.Receptionist;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueOUT;
import meldevel.gateway.subsystem.SubSystem;

/**
 * Implementations receive every event through these fire methods. The codes are plain ints, so the
 * compiler does not tie a code to its group; a DB code could be passed to fireThreadEvent.
 */
public interface GWEvent {
    // System Events
    public static final int SYSTEM_STARTED = 1001;
    /**
     * System codes have no subject object and go through fireSystemEvent.
     */
    public static final int SYSTEM_SHUTINGDOWN = 1002;

    // SubSystem Events
    public static final int SUB_SYSTEM_STARTING = 2001;
    /**
     * Subsystem lifecycle codes are passed with their SubSystem to fireSubSystemEvent.
     */
    public static final int SUB_SYSTEM_STARTED = 2002;
    public static final int SUB_SYSTEM_STOPPING = 2003;
    public static final int SUB_SYSTEM_STOPED = 2004;
    public static final int SUB_SYSTEM_INITIALIZE = 2005;
    public static final int SUB_SYSTEM_RELOAD = 2006;

    // Thread Events
    public static final int THREAD_STARTING = 3001;
    /**
     * Thread lifecycle codes are passed with their ManageableThread to fireThreadEvent.
     */
    public static final int THREAD_STARTED = 3002;
    public static final int THREAD_STOPING = 3003;
    public static final int THREAD_STOPPED = 3004;

    // Dispatcher events
    public static final int DSP_CONNECTING = 4001;
    /**
     * Dispatcher codes are passed to either fireDispatcherEvent overload, with or without a
     * MessageContext.
     */
    public static final int DSP_CONNECTED = 4002;
    public static final int DSP_DISCONNECTED = 4003;
    public static final int DSP_CONNECT_FAILURE = 4004;
    public static final int DSP_REQUESTED = 4005;
    public static final int DSP_RESPONDED = 4006;

    // Gateway events
    public static final int GW_LISTENNING = 5001;
    /**
     * Gateway codes are spread across three fireGatewayEvent overloads: one takes a Receptionist,
     * and two take a MessageChannel, with or without a MessageContext.
     */
    public static final int GW_LOCKED = 5002;
    public static final int GW_ACCEPTED = 5003;
    public static final int GW_LOGIN = 5004;
    public static final int GW_LOGIN_FAILURE = 5005;
    public static final int GW_LOGIN_SUCCESS = 5006;
    public static final int GW_DISCONNECT = 5007;
    public static final int GW_REQUESTED = 5008;
    public static final int GW_RESPONDED = 5009;
    public static final int GW_STOPPED = 5010;

    // QueueEvent
    public static final int QUEUE_ATTACH = 6001;
    /**
     * Queue codes serve both fireQueueINEvent and fireQueueOUTEvent. The method chosen, not the
     * code, tells which kind of queue is meant.
     */
    public static final int QUEUE_DETACH = 6002;
    public static final int QUEUE_TIMEOUT = 6003;
    public static final int QUEUE_REMOVED = 6004;

    // Database Event
    public static final int DB_CONNECT = 7001;
    /**
     * Database codes are passed with the JDBC Connection to fireDBEvent.
     */
    public static final int DB_DISCONNECT = 7002;
    public static final int DB_EXECUTE = 7003;

    /**
     * Takes only the code; no subject object is passed.
     */
    public void fireSystemEvent(int iEventCode);

    public void fireSubSystemEvent(int iEventCode, SubSystem subSystem);

    public void fireThreadEvent(int iEventCode, ManageableThread thread);

    public void fireDispatcherEvent(int iEventCode, Dispatcher dispatcher);

    /**
     * Same as the two-argument form, plus the MessageContext of the message involved.
     */
    public void fireDispatcherEvent(int iEventCode, Dispatcher dispatcher, MessageContext context);

    public void fireGatewayEvent(int iEventCode, MessageChannel channel);

    public void fireGatewayEvent(int iEventCode, Receptionist gateway);

    public void fireGatewayEvent(int iEventCode, MessageChannel channel, MessageContext context);

    public void fireQueueINEvent(int iEventCode, QueueIN queueIN);

    public void fireQueueOUTEvent(int iEventCode, QueueOUT queue);

    public void fireDBEvent(int iEventCode, Connection connection);

    /**
     * A class nested in an interface is implicitly public and static, so callers use
     * GWEvent.Helper.getEventString(code) without any instance.
     */
    public static class Helper {
        /**
         * Returns the constant's own name; for example, 5003 gives "GW_ACCEPTED". Case labels must
         * be distinct, so giving two constants the same value would stop this switch from
         * compiling.
         */
        public static String getEventString(int iEventCode) {
            switch (iEventCode) {
                case SYSTEM_STARTED:
                    return "SYSTEM_STARTED";
                case SYSTEM_SHUTINGDOWN:
                    return "SYSTEM_SHUTINGDOWN";
                case SUB_SYSTEM_STARTING:
                    return "SUB_SYSTEM_STARTING";
                case SUB_SYSTEM_STARTED:
                    return "SUB_SYSTEM_STARTED";
                case SUB_SYSTEM_STOPPING:
                    return "SUB_SYSTEM_STOPPING";
                case SUB_SYSTEM_STOPED:
                    return "SUB_SYSTEM_STOPED";
                case SUB_SYSTEM_INITIALIZE:
                    return "SUB_SYSTEM_INITIALIZE";
                case SUB_SYSTEM_RELOAD:
                    return "SUB_SYSTEM_RELOAD";

                case THREAD_STARTING:
                    return "THREAD_STARTING";
                case THREAD_STARTED:
                    return "THREAD_STARTED";
                case THREAD_STOPING:
                    return "THREAD_STOPING";
                case THREAD_STOPPED:
                    return "THREAD_STOPPED";

                case DSP_CONNECTING:
                    return "DSP_CONNECTING";
                case DSP_CONNECTED:
                    return "DSP_CONNECTED";
                case DSP_DISCONNECTED:
                    return "DSP_DISCONNECTED";
                case DSP_CONNECT_FAILURE:
                    return "DSP_CONNECT_FAILURE";
                case DSP_REQUESTED:
                    return "DSP_REQUESTED";
                case DSP_RESPONDED:
                    return "DSP_RESPONDED";

                case GW_LISTENNING:
                    return "GW_LISTENNING";
                case GW_LOCKED:
                    return "GW_LOCKED";
                case GW_ACCEPTED:
                    return "GW_ACCEPTED";
                case GW_LOGIN:
                    return "GW_LOGIN";
                case GW_LOGIN_FAILURE:
                    return "GW_LOGIN_FAILURE";
                case GW_LOGIN_SUCCESS:
                    return "GW_LOGIN_SUCCESS";
                case GW_DISCONNECT:
                    return "GW_DISCONNECT";
                case GW_REQUESTED:
                    return "GW_REQUESTED";
                case GW_RESPONDED:
                    return "GW_RESPONDED";
                case GW_STOPPED:
                    return "GW_STOPPED";

                case QUEUE_ATTACH:
                    return "QUEUE_ATTACH";
                case QUEUE_DETACH:
                    return "QUEUE_DETACH";
                case QUEUE_TIMEOUT:
                    return "QUEUE_TIMEOUT";
                case QUEUE_REMOVED:
                    return "QUEUE_REMOVED";

                case DB_CONNECT:
                    return "DB_CONNECT";
                case DB_DISCONNECT:
                    return "DB_DISCONNECT";
                case DB_EXECUTE:
                    return "DB_EXECUTE";
                // Any code outside the listed constants, including 0 or a negative value, yields
                // this fixed text rather than an exception.
                default:
                    return "Invalid event code";
            }
        }
    }
}
