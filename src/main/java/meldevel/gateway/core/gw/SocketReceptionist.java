package meldevel.gateway.core.gw;

import com.meldevel.thread.ParameterUtil;
import com.meldevel.util.AppException;

import java.lang.reflect.Constructor;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.commons.MutableParameter;
import meldevel.gateway.core.excp.GatewayException;
import meldevel.gateway.core.gw.replication.MessageChannelInformation;
import meldevel.gateway.core.gw.replication.ReplicableChannel;
import meldevel.gateway.core.gw.replication.ReplicableReceptionist;

/**
 * <p>
 * Title: GatewayManager</p>
 * <p>
 * Description: Socket-based Receptionist. This Receptionist listen on port,
 * accept clients and setup an MessageChannel for each client</p>
 *
 */
public class SocketReceptionist extends Receptionist implements MutableParameter,
	Runnable, ReplicableReceptionist
{
  private static final Logger log = LoggerFactory.getLogger(SocketReceptionist.class);

    /** Constructor of MessageChannel, used to allocate new MessageChannel */
    protected Constructor mcnsChannel;
    /** Server socket */
    protected ServerSocket msck;
    /** TCP port to listen on */
    protected int miPort;
    /** Running status */
    private volatile boolean mbRunning = false;
    /** Number of TCP connection alloc threads */
    private int miThreadAcceptor = 1;
    /** TCP connection alloc threads */
    private Thread mthAcceptor[];

    /** Construct SocketReceptionist */
    public SocketReceptionist(Gateway gateway)
    {
	super(gateway);
    }

    /**
     * Call internally by run method to allocate new MessageChannel and accept
     * new connection
     */
    protected MessageChannel prepareChannel(GatewaySocket sck) throws Exception
    {
	// This needs the (Gateway, GatewaySocket) constructor found by fillParameter, so fillParameter
	// must run first.
	return (MessageChannel) mcnsChannel.newInstance(
		getGateway(),
		sck);
    }

    /**
     * Allocate a MessageChannel without socket, through the (Gateway) constructor of ChannelClass,
     * for a session that another node of the group has published
     */
    public ReplicableChannel createReplicatedChannel(MessageChannelInformation channelInfor) throws
	Exception
    {
	MessageChannel channel = (MessageChannel) mcnsChannel.getDeclaringClass().
	    getDeclaredConstructor(Gateway.class).newInstance(getGateway());
	channel.getSessionContext().mstrSessionID = channelInfor.mstrSessionID;
	((ReplicableChannel) channel).update(channelInfor);
	return (ReplicableChannel) channel;
    }

    /**
     * Fill parameter, called by Gateway to load prepeare and validate parameter
     */
    public void fillParameter() throws AppException
    {
	String strChannelClass = getGateway().loadString("ChannelClass");
	Class clsChannel = null;
	// Cleared first so that a failed reload keeps no constructor from an earlier class.
	mcnsChannel = null;
	try
	{
	    clsChannel = Class.forName(strChannelClass);
	}
	catch (Exception ex)
	{
	    throw new AppException("Class " + strChannelClass +
				   " not found or invalid",
				   "fillParameter",
				   "ChannelClass");
	}
	if (!MessageChannel.class.isAssignableFrom(clsChannel))
	{
	    throw new AppException("Class " + strChannelClass +
				   " must extends from MessageChannel",
				   "fillParameter",
				   "ChannelClass");
	}

	try
	{
	    // The parameter types must match exactly; a constructor declared with subtypes is not
	    // found.
	    mcnsChannel = clsChannel.getDeclaredConstructor(Gateway.class,
		GatewaySocket.class);
	}
	catch (Exception ex)
	{
	    throw new AppException("Class " + strChannelClass +
				   " must has contructor (Gateway, GatewaySocket)",
				   "fillParameter",
				   "ChannelClass");
	}

	/** @todo validate TCP port */
	miPort = getGateway().loadUnsignedInteger("Port");
	// Read here only to validate the value. startListener reads it again for the acceptor count.
	getGateway().loadUnsignedInteger("TcpAcceptors");
    }

    /** Get all parameter defined in this class */
    public Vector getParameterDefinition()
    {
	Vector vtReturn = new Vector();

	/**
	 * Class name must be returned too.
	 */
	vtReturn.add(ParameterUtil.createParameter("ChannelClass",
	    "", 2, "128", ""));
	try
	{
	    // If the channel class has its own parameters, a temporary instance built through its
	    // (Gateway) constructor supplies them. Any failure is only logged, and the base list is
	    // still returned.
	    String strChannelClass = (String) getGateway().getParameter(
		"ChannelClass");
	    if (strChannelClass != null && strChannelClass.length() > 0)
	    {
	      Class clsChannel = null;
		clsChannel = Class.forName(strChannelClass);

		if (MutableParameter.class.isAssignableFrom(clsChannel))
		{
		  Constructor cnsChannel = clsChannel.getDeclaredConstructor(
		    Gateway.class);
		  MutableParameter channel = (MutableParameter) cnsChannel.
		      newInstance(
		      getGateway());
		  vtReturn.addAll(channel.getParameterDefinition());
		}
	    }
	}
	catch (Exception ex)
	{
		log.error("Get parameter definition from ChannelClass", ex);
	}

	vtReturn.add(ParameterUtil.createParameter("Port", "",
	    1, "99990", ""));
	vtReturn.add(ParameterUtil.createParameter("TcpAcceptors", "",
	    1, "999", ""));

	return vtReturn;
    }

    /**
     * Indicate that receptionist is running or not.
     */
    public boolean isRunning()
    {
	return mbRunning;
    }

    /** Stop Receptionist */
    public void stopRunning()
    {
	// Closing the server socket makes blocked accept calls fail, so acceptor threads can leave
	// run. It is closed and cleared under the lock an acceptor reopens it under, so none reopens
	// it afterwards.
	synchronized (this)
	{
	    if (msck != null)
	    {
		try
		{
		    msck.close();
		}
		catch (Exception ex)
		{
			log.error("stopRunning", ex);
		}
		msck = null;
	    }
	}

	if (mthAcceptor != null)
	{
	    for (int i = 0; i < miThreadAcceptor; i++)
	    {
		try
		{
		    // Each acceptor gets up to 3 seconds to end on its own before it is forcibly stopped.
		    mthAcceptor[i].join(3000);
		    if (mthAcceptor[i].isAlive())
		    {
			mthAcceptor[i].stop();
		    }
		}
		catch (InterruptedException ex1)
		{
		}
	    }
	    mthAcceptor = null;
	}
    }

    /** Reject a client that can't connect to gateway */
    protected void reject(GatewaySocket sck, String strDescription, int iReason)
    {
	try
	{
	    if (getGateway().isDebug())
	    {
		log.debug(strDescription);
	    }
	    // A channel is built only to send the protocol's error reply and log the failed session.
	    // The finally block closes the socket even if building the channel fails.
	    MessageChannel channel = prepareChannel(sck);
	    channel.doHandleException(channel.createMessageContext(),
				      new GatewayException(strDescription));
	    channel.logFailuredSession(iReason, strDescription);
	    channel.close(iReason, strDescription);
	}
	catch (Exception ex)
	{
		log.error("Reject", ex);
	}
	finally
	{
		/** Insure that the connection must be closed properly */
		try
		{
		    sck.close();
		}
		catch (Exception ex)
		{
		}
	}
    }

    /** Receptionist Task */
    public void run()
    {

	try
	{
	    while (mbRunning && msck != null)
	    {
		Socket sck = null;
		ServerSocket sckServer = msck;
		try
		{
		    sck = sckServer.accept();
		    // Linger 0 means close resets the connection at once instead of waiting for unsent
		    // data.
		    sck.setSoLinger(true, 0);
		    // The read timeout is the gateway expire duration plus one second; for example, 30 s
		    // gives 31000 ms. An expire duration of 0 stays 0, which means reads never time out.
		    int iTimeout = getGateway().getExpireDuration() * 1000;
		    if (iTimeout > 0)
		    {
			iTimeout += 1000;
		    }
		    sck.setSoTimeout(iTimeout);
		}
		catch (Exception ex)
		{
		    if (sck != null)
		    {
			try
			{
			    sck.close();
			}
			catch (Exception ex1)
			{
			}
		    }
		    getGateway().logMonitor(
			"Error while accepting new connection, server will be restarted");
		    // After an accept failure of the running socket, the first acceptor to see it reopens
		    // it on the same port and the loop goes on; after a stop, or once another acceptor has
		    // reopened it, nothing is reopened. If reopening throws, the outer catch ends this
		    // acceptor.
		    synchronized (this)
		    {
			if (mbRunning && msck == sckServer)
			{
			    msck.close();
			    msck = new ServerSocket(miPort);
			}
		    }
		}

		if (sck != null)
		{
		    GatewaySocket gwSocket = new DefaultGatewaySocket(sck);
		    // Checked again because prepareStop may clear the flag while accept is blocked. The
		    // client then gets a rejection reply rather than a silent close.
		    if (!mbRunning)
		    {
			reject(gwSocket, "Gateway stopped",
			       MessageChannel.GATEWAY_STOPPED);
			continue;
		    }
		    int iConnectionCount = getGateway().getChannelList().size();
		    int iMaxConnection = getGateway().getMaxConnection();
		    // A maximum of zero or less means there is no limit.
		    if (iMaxConnection > 0 && iConnectionCount >= iMaxConnection)
		    {
			String strError = "Number of opened connection (" +
			    iConnectionCount +
			    ") exceeded the maximum connection (" +
			    iMaxConnection + ")";
			reject(gwSocket, strError,
			       MessageChannel.MAXIMUM_CONNECTION_EXCEEDED);
			continue;
		    }
		    /** Allocate new MessageChannel */
		    MessageChannel channel = null;
		    try
		    {
			channel = prepareChannel(gwSocket);
		    }
		    catch (Exception ex)
		    {
			try
			{
			    gwSocket.close();
			}
			catch (Exception ex1)
			{
			    getGateway().logMonitor("Error occured: " +
				GWUtil.decodeException(ex1));
			}
			// Rethrowing leaves the accept loop, and the finally block then clears the running
			// flag and closes the shared server socket. This stops every acceptor, not just this
			// one.
			throw ex;
		    }

		    /** Have mutable parameter */
		    if (channel instanceof MutableParameter)
		    {
			try
			{
			    channel.fillParameter();
			}
			catch (Exception ex)
			{
			    // Only this client is dropped; the acceptors go on accepting.
			    gwSocket.close();
			    getGateway().logMonitor("Error occured: " + GWUtil.decodeException(ex));
			    continue;
			}
		    }

		    /** Save in gateway for stat*/
		    getGateway().addChannel(channel);

		    /** Begin channel */
		    Thread thr = new Thread(channel);
		    thr.setName("MC-" + channel.toString());
		    thr.start();
		    channel.updateExpireTime();
		}
	    }
	}
	catch (Throwable ex)
	{
		Throwable throwable = null;
		if (ex instanceof SocketException &&
			!(ex instanceof BindException)) {
			throwable = ex.getCause();
		} else {
			throwable = ex.getCause();
		}
		// The cause is logged when there is one; otherwise the exception itself is logged.
		if (throwable == null) {
			throwable = ex;
		}
		log.error("run", throwable);
		getGateway().logMonitor("Error occured: " + GWUtil.decodeException(throwable));
	}
	finally
	{
	    // Any acceptor leaving the loop clears the shared flag and socket, so all acceptors end
	    // together.
	    synchronized (this)
	    {
		mbRunning = false;
		if (msck != null)
		{
		    try
		    {
			msck.close();
		    }
		    catch (Exception ex2)
		    {
			log.error("try to close socket", ex2);
		    }
		    msck = null;
		}
	    }
	}
    }

    /**
     * Do start listening on TCP port and also create number of threads for
     * accept TCP connections from clients
     */
    public void startListener() throws Exception
    {
	// Binding happens before any thread starts, so a port already in use throws to the caller and
	// no acceptor is created.
	msck = new ServerSocket(miPort);
	mbRunning = true;
	miThreadAcceptor = getGateway().loadUnsignedInteger("TcpAcceptors");
	// Every acceptor runs this same run loop and blocks on accept of the one shared server socket.
	mthAcceptor = new Thread[miThreadAcceptor];
	for (int i = 0; i < miThreadAcceptor; i++)
	{
	    mthAcceptor[i] = new Thread(this, getGateway().getThreadName() +
					"-Acceptor [" + i + "]");
	    mthAcceptor[i].start();
	}
    }

    /** Prepare for stop Receptionist */
    public void prepareStop()
    {
	// This only clears the flag. Acceptors leave after their next accept returns, and a client
	// accepted in the meantime is rejected.
	mbRunning = false;
    }
}
