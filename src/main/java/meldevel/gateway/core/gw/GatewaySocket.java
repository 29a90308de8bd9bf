package meldevel.gateway.core.gw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * This interface's purpose is to flexible socket type in order to support
 * SSLSocket
 */
public interface GatewaySocket
{
    /** Check connection is alive or not */
    public boolean isConnected();

    /** Close connection */
    public void close() throws IOException;

    /** Get client's address */
    public InetAddress getInetAddress();

    /** Get address of client */
    public String getClientAddress();

    /** Get socket output stream */
    public OutputStream getOutputStream() throws IOException;

    /** Get socket input stream */
    public InputStream getInputStream() throws IOException;
}
