/*
 * Callback fired when a queue's key registrations change.
 */
package meldevel.gateway.core.queue;

public interface QueueEventListener {

    public void queueChanged(Queue que);
}
