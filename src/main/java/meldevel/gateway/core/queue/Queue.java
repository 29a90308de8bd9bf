/*
 * Contract shared by the inbound and outbound gateway queues: attaching, clearing, size and
 * timeout settings, lifecycle, timeout checks and reporting.
 */
package meldevel.gateway.core.queue;

import com.meldevel.queue.Attributable;

public interface Queue {
    public void attach(Attributable msg) throws Exception;

    public void detachAll();

    public void setMaxQueueSize(int iMaxQueueSize);

    public int getMaxQueueSize();

    public void setTimeOut(int iTimeOut);

    public int getTimeOut();

    public int getQueueSize();

    public void start();

    public void stop();
    
    public void checkTimedOut();
    
    public String getName();
    
    public String getQueueInfo(boolean removeNullSize);
}
