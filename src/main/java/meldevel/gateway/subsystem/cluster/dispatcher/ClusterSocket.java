/*
 * Writes cluster messages under a lock and reads them either synchronously through sendMessage or
 * on a receiver thread started by receiveMessage, which hands each decoded message to the
 * Callback. bDestroying coordinates shutdown: InternalDisconnect sets it before closing the
 * connection, so the read failure caused by closing is not reported, and then joins the receiver
 * thread. A callback must be set before connecting.
 */
package meldevel.gateway.subsystem.cluster.dispatcher;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.GenericSocket;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.subsystem.cluster.ClusterMessage;

/**
 *
 * Socket that exchanges cluster messages with a remote node and hands
 * received messages to a callback from a receiver thread.
 */
public class ClusterSocket extends GenericSocket {

    private final Logger log = LoggerFactory.getLogger(ClusterSocket.class);

    /**
     * Volatile because the disconnecting thread sets it while the receiver thread polls it. It
     * also makes isConnected report false during shutdown.
     */
    private volatile boolean bDestroying = false;

    @Override
    public boolean isConnected() {
        return !bDestroying && super.isConnected();
    }

    public static interface Callback {

        public void onReceiptMessage(final ClusterMessage msg);

        public void throwException(final Exception ex);
    }
    private Callback callback;
    private Thread mthrRecept;

    /**
     * Serialises writes from dispatching threads and keepalives, so two messages are never
     * interleaved on the output stream.
     */
    private final Lock lockWrite = new ReentrantLock();

    @Override
    protected void InternalDisconnect() throws IOException {
        bDestroying = true;
        super.InternalDisconnect();

        try {
            if (mthrRecept != null) {
                // Waits for the receiver loop to exit. Must not run on the receiver thread itself,
                // since a thread joining itself never returns.
                mthrRecept.join();
            }
        } catch (InterruptedException ex) {
            ExceptionHelper.printStackTrace(this, ex);
        }
        mthrRecept = null;
    }

    public void receiveMessage() {
        mthrRecept = new Thread(this.toString() + "-Receiver") {
            @Override
            public void run() {
                while (!bDestroying) {
                    try {
                        ClusterMessage msg = new ClusterMessage(getInputStream());
                        log.debug("Received message:{}", msg);
                        callback.onReceiptMessage(msg);
                    } catch (Exception ex) {
                        log.error("Error when receive message:", ex);
                        // A read error during shutdown is expected: the loop re-checks bDestroying
                        // and ends. Any other error is reported once through the callback and ends
                        // the thread.
                        if (!bDestroying) {
                            callback.throwException(ex);
                            return;
                        }
                    }
                }
            }
        };
        mthrRecept.start();
    }

    public void postMessage(final ClusterMessage msg) throws Exception {
        // checkConnect runs before the lock is taken.
        checkConnect();
        lockWrite.lock();
        try {
        	log.debug("Sending a message:{}",msg);
            msg.store(mOutputStream);
            mOutputStream.flush();
            log.debug("Sent message");
        } catch (Exception ex) {
            log.debug("Error occured when sending message:", ex);
            throw ex;
        } finally {
            lockWrite.unlock();
        }
    }

    /**
     * Reads one message directly from the stream, so it must not run while the receiver thread is
     * active, or both would read the same stream.
     */
    public ClusterMessage sendMessage(final ClusterMessage msg) throws Exception {
        postMessage(msg);
        return new ClusterMessage(mInputStream);
    }

    @Override
    protected synchronized void InternalConnect() throws IOException {
        if (callback == null) {
            throw new IOException("Callback not set");
        }
        // Connecting an already connected socket throws. bDestroying is cleared so that
        // isConnected and the receiver loop work again after a reconnect.
        if (isConnected()) {
            throw new IOException("Socket connected");
        }
        bDestroying = false;
        super.InternalConnect();
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback call) {
        callback = call;
    }
}
