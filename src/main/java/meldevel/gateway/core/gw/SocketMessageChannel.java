package meldevel.gateway.core.gw;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class of MessageChannel that use socket for client connection.<br>
 * The commons function of a socket such as accept, open, closes are also
 * implemented in this class
 */
public abstract class SocketMessageChannel extends MessageChannel
{
  private static final Logger log = LoggerFactory.getLogger(SocketMessageChannel.class);
	
    /** Connection socket */
    private GatewaySocket msck;

    /** IP address, calculated when needed */
    private String mstrCacheAddress = null;

    /** Construct SocketMessageChannel with source and io socket */
    protected SocketMessageChannel(Gateway gateway, GatewaySocket sck) throws
	    Exception
    {
	super(gateway);
	msck = sck;
    }

    /**
     * This leaves the socket null, so isOpen is false and getClientAddress reports "<no socket>".
     */
    protected SocketMessageChannel()
    {

    }

    /** Get socket */
    public GatewaySocket getSocket()
    {
	return msck;
    }

    /** Indicate that channel is open or not. */
    public boolean isOpen()
    {
	return msck != null && msck.isConnected();
    }

    /** Do close with some reason; one close at a time, so the first reason is the one logged */
    public synchronized void close(int iReasonID, String strReasonDescription)
    {
	try
	{
	    if (msck != null)
	    {
		// The field is cleared before flushing and closing, so a repeated close finds null and
		// skips straight to the parent close. The cached address is also dropped.
		GatewaySocket sck = msck;
		mstrCacheAddress = null;
		msck = null;

		/** Last effort to send protocol-specified data to terminal */
		try
		{
		    sck.getOutputStream().flush();
		    // The receptionist sets linger 0, so closing resets the connection and drops unsent
		    // bytes. This pause gives flushed data time to leave first.
		    Thread.sleep(500);
		}
		catch (Exception ex)
		{
		}
		try
		{
        sck.close();
		}
		catch (Exception ex)
		{
		}
	    }
	}
	finally
	{
	    // The parent close runs even if socket handling throws.
	    super.close(iReasonID, strReasonDescription);
	}
    }

    /** Get client's IP address */
    public String getClientAddress()
    {
	// The address is looked up once and cached until close clears it.
	if (mstrCacheAddress == null)
	{
	    if (msck != null)
	    {
		mstrCacheAddress = msck.getClientAddress();
	    }
	    else
	    {
		mstrCacheAddress = "<no socket>";
	    }
	}
	return mstrCacheAddress;
    }
}
