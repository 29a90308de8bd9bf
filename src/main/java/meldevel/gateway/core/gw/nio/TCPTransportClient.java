package meldevel.gateway.core.gw.nio;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport of one accepted socket. A reader thread of its own (the receptionist's selector only
 * accepts) cuts the stream into frames of a 4-byte signature, a 4-byte big-endian payload length
 * and the payload, and hands each whole frame to the owner as a fresh heap buffer.
 */
public class TCPTransportClient {
	private static final Logger log = LoggerFactory.getLogger(TCPTransportClient.class);
	private static final int HEADER_SIZE = 8;
	private final TCPConnection mOwner;
	private SocketChannel msckChannel;
	private Thread mthrReader;
	private volatile boolean mbClosed = false;
	private final Object lockWrite = new Object();

	public TCPTransportClient(TCPConnection owner) {
		mOwner = owner;
	}

	/**
	 * The selector is not used: reads block on the reader thread.
	 */
	public void initialize(Selector selector, SocketChannel sck) throws IOException {
		msckChannel = sck;
		sck.configureBlocking(true);
	}

	public void start() {
		mthrReader = new Thread("TCP-" + msckChannel.socket().getRemoteSocketAddress() + "-Reader") {
			@Override
			public void run() {
				readLoop();
			}
		};
		mthrReader.setDaemon(true);
		mOwner.onConnected();
		mthrReader.start();
	}

	public boolean isConnected() {
		return !mbClosed && msckChannel != null && msckChannel.isOpen() && msckChannel.isConnected();
	}

	/**
	 * Writes the buffer from its position to its limit.
	 */
	public void sendMessage(ByteBuffer buf) throws IOException {
		if (!isConnected())
			throw new IOException("Connection closed");
		synchronized (lockWrite) {
			while (buf.hasRemaining())
				msckChannel.write(buf);
		}
	}

	public void release() throws IOException {
		mbClosed = true;
		if (msckChannel != null)
			msckChannel.close();
	}

	private void readLoop() {
		try {
			ByteBuffer bufHeader = ByteBuffer.allocate(HEADER_SIZE);
			while (!mbClosed) {
				bufHeader.clear();
				readFully(bufHeader);
				int iLength = bufHeader.getInt(4);
				if (iLength < 0)
					throw new IOException("Invalid message length " + iLength);
				ByteBuffer bufMessage = ByteBuffer.allocate(HEADER_SIZE + iLength);
				bufMessage.put(bufHeader.array());
				readFully(bufMessage);
				mOwner.onMessageReceived(bufMessage);
			}
		} catch (Exception ex) {
			// an error caused by release() is not reported
			if (!mbClosed && !(ex instanceof EOFException)) {
				log.debug("Read error", ex);
				mOwner.onException(ex);
			}
		} finally {
			mbClosed = true;
			try {
				msckChannel.close();
			} catch (IOException ex) {
				log.debug("Close error", ex);
			}
			try {
				mOwner.onDisconnect();
			} catch (Exception ex) {
				log.debug("onDisconnect error", ex);
			}
		}
	}

	private void readFully(ByteBuffer buf) throws IOException {
		while (buf.hasRemaining())
			if (msckChannel.read(buf) < 0)
				throw new EOFException("Connection closed by peer");
	}
}
