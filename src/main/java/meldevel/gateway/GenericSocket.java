/*
 * Client TCP connection to one host and port: the setters come first, then Connect opens the
 * socket and exposes its streams, and Disconnect closes it. Both public calls go through the
 * protected Internal methods, so a subclass can add steps around them, and msckMain is non-null
 * only between a completed connect and the next disconnect.
 */
package meldevel.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable client TCP socket. Subclasses extend InternalConnect/InternalDisconnect and call super.
 */
public class GenericSocket {
	private static final Logger log = LoggerFactory.getLogger(GenericSocket.class);
	private String mstrHost;
	private int miPort;
	/**
	 * Connect and read timeout in milliseconds; 0 waits forever.
	 */
	private int miTimeout;
	protected Socket msckMain;
	protected InputStream mInputStream;
	protected OutputStream mOutputStream;

	public void setHost(String strHost) {
		mstrHost = strHost;
	}

	public void setPort(int iPort) {
		miPort = iPort;
	}

	public void setTimeout(int iTimeout) {
		miTimeout = iTimeout;
	}

	public boolean isConnected() {
		// The field is read once into a local, so a concurrent disconnect that sets it to null
		// cannot break the checks that follow.
		Socket sck = msckMain;
		return sck != null && sck.isConnected() && !sck.isClosed();
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public void checkConnect() throws IOException {
		if (!isConnected()) {
			throw new IOException("Socket is not connected to " + this);
		}
	}

	public void Connect() throws IOException {
		InternalConnect();
	}

	public void Disconnect() throws IOException {
		InternalDisconnect();
	}

	protected void InternalConnect() throws IOException {
		Socket sck = new Socket();
		try {
			sck.connect(new InetSocketAddress(mstrHost, miPort), miTimeout);
			sck.setSoTimeout(miTimeout);
			mInputStream = sck.getInputStream();
			mOutputStream = sck.getOutputStream();
		} catch (IOException ex) {
			sck.close();
			throw ex;
		}
		// Stored only after both streams are obtained, so isConnected turns true only when the
		// streams can be used.
		msckMain = sck;
		log.debug("Connected to {}", this);
	}

	/**
	 * Closing the socket also ends a read blocked on its input stream.
	 */
	protected void InternalDisconnect() throws IOException {
		Socket sck = msckMain;
		// Cleared before the close, so isConnected reports false at once and a second call finds
		// null and does nothing.
		msckMain = null;
		if (sck != null) {
			sck.close();
		}
		mInputStream = null;
		mOutputStream = null;
	}

	@Override
	public String toString() {
		return "Socket[" + mstrHost + ":" + miPort + "]";
	}
}
