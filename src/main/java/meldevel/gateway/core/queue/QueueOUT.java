/*
 * Outbound queue: takes messages with a failure reason and serves or drops them by server id.
 */
package meldevel.gateway.core.queue;

import com.meldevel.queue.Attributable;

import meldevel.gateway.core.log.MessageContext;

public interface QueueOUT extends Queue {
    public void attach(Attributable msg,Exception reason);
    public MessageContext detach(String server_id);
    public void remove(String server_id);
}
