/*
 * Provides an echo worker that opens and closes by toggling a running flag, with no real
 * connection behind it. isOpen needs both that flag and the base check, so calling close alone
 * makes it report closed. processMessage returns null for every message, and the echo message and
 * duration are only stored and exposed through getters.
 */
package meldevel.gateway.core.dsp;

import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;

public class EchoDispatcherSplit extends Dispatcher
{
    private String mstrEchoMessage;
    private boolean running = false;
    private long mlTransactionDuration;
    
    protected EchoDispatcherSplit(DispatcherManager mgr)
    {
	    super(mgr);
    }
  
    public boolean isOpen()
    {
	    return running && super.isOpen();
    }
    
    public void close()
    {
	    running = false;
    }
    
    public String getProtocolName()
    {
	    return "ECHO";
    }
    
    public void open() throws Exception
    {
	    running = true;
    }
    
    /**
	 * @see meldevel.gateway.core.dsp.Dispatcher#processMessage(meldevel.gateway.core.log.MessageContext,
	 * 		meldevel.gateway.core.message.GatewayMessage)
	 */
	public GatewayMessage processMessage(MessageContext messageContext, GatewayMessage gwMessage) throws Exception
	{
		return null;
	}

	public void setEchoMessage(String strEchoMessage)
	{
		mstrEchoMessage = strEchoMessage;
	}

	public String getEchoMessage()
	{
		return mstrEchoMessage;
	}

	public long getTransactionDuration()
	{
		return mlTransactionDuration;
	}

	public void setTransactionDuration(long lTransactionDuration)
	{
		mlTransactionDuration = lTransactionDuration;
	}
}
