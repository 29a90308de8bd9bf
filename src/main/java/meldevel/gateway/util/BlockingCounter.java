/*
 * Keeps a count as tokens in a bounded queue that starts full: decrement takes a token and blocks
 * while the queue is empty.
 */
package meldevel.gateway.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingCounter {
    private final BlockingQueue queue;
    private final Object token = new Object();

    public BlockingCounter(int iCount) {
        queue = new ArrayBlockingQueue(iCount);
        for (int i = 0; i < iCount; i++) {
            queue.offer(token);
        }
    }

    public void increment() {
        // offer returns false when the queue is full, so the count never rises above the starting
        // value.
        queue.offer(token);
    }

    public void decrement() throws InterruptedException {
        queue.take();
    }

    public void decrement(long timeout, TimeUnit unit) throws InterruptedException {
        // With a timeout, the call returns once it expires even if no token was taken.
        queue.poll(timeout, unit);
    }

}
