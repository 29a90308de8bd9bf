/*
 * Callbacks a TCP transport reports to its owner: received bytes, errors, connect, disconnect.
 */
package meldevel.gateway.core.gw.nio;

import java.nio.ByteBuffer;

public interface TCPConnection {
	public void onMessageReceived(ByteBuffer message) throws Exception;
	
	public void onException(Exception e);
	
	public void onConnected();
	
	public void onDisconnect() throws Exception;

}
