/*
 * Runs a background thread that calls checkTimedOut on one queue about once a second until
 * stopped. startDetector stops any running thread before starting a new one.
 */
package meldevel.gateway.core.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimedOutDetector {
    private final static Logger log = LoggerFactory.getLogger(TimedOutDetector.class);
    /**
     * volatile so the loop sees stopDetector's write.
     */
    private volatile boolean mbDetecting = false;
    private Thread mThread = null;
    private Queue mQueue = null;

    public TimedOutDetector(Queue queue) {
        mQueue = queue;
    }

    private final Runnable expireDetector = new Runnable() {
        @Override
        public void run() {
            // The one-second sleep runs even when the check throws, but the exception then leaves
            // run and ends the thread. An interrupt only cuts the sleep short; the loop continues
            // while mbDetecting is set.
            while (mbDetecting) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Checking timeout for queue {}", mQueue);
                    }
                    mQueue.checkTimedOut();
                } finally {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    };

    public void startDetector() {
        // Stopping first means this detector runs at most one thread.
        stopDetector();
        if (!mbDetecting) {
            log.debug("Starting...");
            mThread = new Thread(expireDetector, "Timedout detector - " + mQueue.getName());
            mbDetecting = true;
            mThread.start();
            log.debug("Started");
        }
    }

    public void stopDetector() {

        if (mbDetecting) {
            mbDetecting = false;
            log.debug("Stopping...");

            if (mThread != null) {
                try {
                    log.debug("Thread is not null, trying stop native thread...");
                    // Waits at most three seconds, longer than one sleep interval; the reference
                    // is cleared either way.
                    mThread.join(3000);
                    log.debug("Thread stopped");
                } catch (InterruptedException e) {
                    log.debug("Thread cannot stop", e);
                }
                mThread = null;
            }
            log.debug("Stopped...");
        }
    }

}
