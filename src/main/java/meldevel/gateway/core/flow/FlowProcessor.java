/*
 * Runnable inbound-queue key that the manager runs on a thread and can interrupt.
 */
package meldevel.gateway.core.flow;

import meldevel.gateway.core.queue.QueueInKey;

public interface FlowProcessor extends QueueInKey, Runnable {
    void interrupt();
}
