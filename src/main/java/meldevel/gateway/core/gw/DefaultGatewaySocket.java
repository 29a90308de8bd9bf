/*
 * Adapts a plain java.net.Socket to GatewaySocket by passing every call straight to the wrapped
 * socket.
 */
package meldevel.gateway.core.gw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Virtualize for socket
 */
public class DefaultGatewaySocket implements GatewaySocket
{
    /** Socket */
    private Socket msck;

    /** Construct DefaultGatewaySocket with a real socket */
    public DefaultGatewaySocket(Socket sck)
    {
	msck = sck;
    }

    /** Do close connection */
    public void close() throws IOException
    {
	msck.close();
    }

    public String getClientAddress()
    {
	// Text form of the remote address, dotted for IPv4.
	return msck.getInetAddress().getHostAddress();
    }

    public InetAddress getInetAddress()
    {
	return msck.getInetAddress();
    }

    public OutputStream getOutputStream() throws IOException
    {
	return msck.getOutputStream();
    }

    public boolean isConnected()
    {
	// Reports closed only after close has run on this socket; a peer that hangs up still counts as
	// connected until then.
	return !msck.isClosed();
    }

    public InputStream getInputStream() throws IOException
    {
	return msck.getInputStream();
    }
}
