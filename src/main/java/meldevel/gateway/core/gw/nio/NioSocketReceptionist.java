/*
 * Listens on a TCP port with a non-blocking server socket and hands each accepted connection to a
 * new message channel, built by reflection from the configured class. fillParameter must run
 * before startListener: it resolves the channel constructor and the port. startListener opens the
 * selector, binds, and starts TcpAcceptors threads that all run run() on the one shared selector.
 * Each accepted socket is either rejected when the gateway is at its connection limit or wrapped
 * in a channel that is added to the gateway and given its own thread. close and stopRunning end
 * the loop by clearing isWork, closing the server socket and waking the selector.
 */
package meldevel.gateway.core.gw.nio;

import com.meldevel.thread.ParameterUtil;
import com.meldevel.util.AppException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.commons.MutableParameter;
import meldevel.gateway.core.excp.GatewayException;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.Receptionist;

public class NioSocketReceptionist extends Receptionist implements MutableParameter, Runnable {
 private static final Logger logger = LoggerFactory.getLogger(NioSocketReceptionist.class);
	
    protected ServerSocketChannel mssc;
    protected int miPort;
    private int miThreadAcceptor = 1 ;
    private Thread[] mthAcceptor ;
    /**
     * Read by every acceptor thread on each loop pass; volatile so a false written by close or
     * prepareStop on another thread is seen.
     */
    protected volatile boolean isWork = false;

    protected Selector selector;
    /**
     * The (Gateway, SocketChannel, Selector) constructor found in fillParameter; null until then,
     * so prepareChannel fails if called earlier.
     */
    protected Constructor mcnsChannel;

    public NioSocketReceptionist(Gateway gw) {
        super(gw);
       
    }
    
    /**
     * The cast means the configured class, which fillParameter checks only against MessageChannel,
     * must also extend NioSocketMessageChannel, or this throws ClassCastException.
     */
    protected NioSocketMessageChannel prepareChannel(SocketChannel sck,Selector selector) throws Exception{
		return (NioSocketMessageChannel) mcnsChannel.newInstance(getGateway(), sck, selector);
	}

    public void fillParameter() throws AppException {
        String strChannelClass = getGateway().loadString("ChannelClass");
        Class clsChannel = null;
        mcnsChannel = null;
        try {
            // A missing or unloadable class name is reported as an AppException that names the
            // ChannelClass parameter.
            clsChannel = Class.forName(strChannelClass);
        } catch (Exception e) {
            throw new AppException("Class " + strChannelClass + " not found or invalid",
                    "fillParameter", "ChannelClass");
        }

        if (!MessageChannel.class.isAssignableFrom(clsChannel)) {
            throw new AppException("Class " + strChannelClass + " must extends from MessageChannel",
                    "fillParameter", "ChannelClass");
        }

        try {
            // getDeclaredConstructor matches exact parameter types, so the class itself must
            // declare a constructor taking exactly these three types.
            mcnsChannel = clsChannel.getDeclaredConstructor(Gateway.class, SocketChannel.class,Selector.class);
        } catch (Exception e) {
            throw new AppException("Class " + strChannelClass +
                    " must has contructor (Gateway, SocketChannel,Selector)",
                    "fillParameter", "ChannelClass");
        }

        miPort = getGateway().loadUnsignedInteger("Port");
        getGateway().loadUnsignedInteger("TcpAcceptors");
    }

    public Vector getParameterDefinition() {
        // Definitions come out in this order: ChannelClass, then any the channel class declares,
        // then Port and TcpAcceptors.
        Vector vtReturn = new Vector();

        vtReturn.add(ParameterUtil.createParameter("ChannelClass",
                "", 2, "128", ""));

        try {
            String strChannelClass = (String) getGateway().getParameter("ChannelClass");
            if ((strChannelClass != null) && (strChannelClass.length() > 0)) {
                Class clsChannel = Class.forName(strChannelClass);

                // The channel's own definitions are added only when ChannelClass is already set
                // and the class implements MutableParameter; a throwaway instance is built through
                // its one-argument (Gateway) constructor to ask for them.
                if (MutableParameter.class.isAssignableFrom(clsChannel)) {
                    Constructor cnsChannel = clsChannel.getDeclaredConstructor(new Class[] {
                                Gateway.class
                            });
                    
                    MutableParameter channel = (MutableParameter) cnsChannel.newInstance(new Object[] {
                                getGateway()
                            });
                    vtReturn.addAll(channel.getParameterDefinition());
                }
            }
        } catch (Exception e) {
        	// Any failure here is only logged, so the list still holds ChannelClass, Port and
        	// TcpAcceptors.
        	logger.error("Get parameter definition from ChannelClass", e);
        }

        vtReturn.add(ParameterUtil.createParameter("Port", "",
                1, "99990", ""));

        vtReturn.add(ParameterUtil.createParameter("TcpAcceptors", "",
                1, "999", ""));

        return vtReturn;
    }

    public boolean isRunning() {
        return (mssc != null) && (isWork == true);
    }

    public void stopRunning() {
        // close ends the accept loops first; then each acceptor gets up to 3000 ms to finish
        // before it is interrupted, and an interrupt while joining is swallowed so the next
        // acceptor is still joined.
        close();

        if (mthAcceptor != null) {
            for (int i = 0; i < miThreadAcceptor; i++) {
                try {
                    mthAcceptor[i].join(3000);

                    if (mthAcceptor[i].isAlive()) {
                        mthAcceptor[i].interrupt();
                    }
                } catch (InterruptedException ex) {
                }
            }

            mthAcceptor = null;
        }
    }

    /**
     * The socket is wrapped in a full channel so the gateway's exception handling, failure logging
     * and close run for it; the finally closes the socket whether or not that succeeds.
     */
    protected void reject(SocketChannel sck, String strDescription, int iReason) {
        try {
            // Tao message channel
            if (getGateway().isDebug())
            	logger.debug(strDescription);

            MessageChannel channel = prepareChannel(sck,selector);
            channel.doHandleException(channel.createMessageContext(),
                new GatewayException(strDescription));
            channel.logFailuredSession(iReason, strDescription);
            channel.close(iReason, strDescription);
        } catch (Exception exp) {
        	logger.error("Reject", exp);
        } finally {
            try {
                sck.close();
            } catch (Exception exp) {
            }
        }
    }

    // Dua cac socket moi duoc ket noi di
    public void run() {
        try {
            while (isWork) {
                // Several acceptors may block here at once; a wakeup from close makes select
                // return 0, which loops back to test isWork.
                int num = selector.select();

                if (num == 0) {
                    continue;
                }

                Set keys = selector.selectedKeys();

                // The acceptors share this selector and its key set: one of them at a time takes the
                // selected keys and clears them, and select waits for the set too.
                synchronized (keys) {
                    for (Object objKey : keys) {
                        SelectionKey key = (SelectionKey) objKey;

                        // Neu co client yeu cau ket noi
                        if ((key.readyOps() & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
                            // In non-blocking mode accept can return null when no connection is
                            // pending; the outer catch tests s before closing it.
                            SocketChannel s = mssc.accept();

                            try {
                                // Lay so luong connection hien tai va so luong connection toi da
                                int iConnectionCount = getGateway().getChannelList().size();
                                int iMaxConnection = getGateway().getMaxConnection();

                                // Neu so connection vuot qua muc cho phep
                                if ((iMaxConnection > 0) && (iConnectionCount >= iMaxConnection)) {
                                    String strError = "Number of opened connection (" +
                                        iConnectionCount +
                                        ") exceeded the maximum connection (" +
                                        iMaxConnection + ")";

                                    // Dropping connection va xuat thong bao
                                    NioSocketReceptionist.this.reject(s, strError,
                                        MessageChannel.MAXIMUM_CONNECTION_EXCEEDED);
                                    // continue moves on to the next selected key; the key set is
                                    // still cleared after the loop.
                                    continue;
                                }

                                NioSocketMessageChannel channel = null;
                                try {
                                	logger.info("Open incomming connection {}", s);
                                    channel = prepareChannel(s,selector);

                                    // Add echanel to link
                                    getGateway().addChannel(channel);
                                    if (channel instanceof MutableParameter) {
                                        ((MutableParameter) channel).fillParameter();
                                    }
                                    // Each channel runs on its own thread, named from the
                                    // channel's toString.
                                    Thread thr = new Thread(channel);
                                    thr.setName("MC-" + channel.toString());
                                    thr.start();
                                    channel.updateExpireTime();
                                } catch (Exception e2) {
                                    // Khong khoi tao duoc message channel
                                	logger.warn("Can not create incoming connection",e2);
                                    // The channel leaves the gateway and closes its transport;
                                    // the socket closes either way.
                                    if (channel != null) {
                                        channel.close(MessageChannel.UNKNOWN_REASON, e2.getMessage());
                                    }
                                    s.close();
                                }
                            } catch (Exception ex) {
                                if (s != null) {
                                    try {
                                        s.close();
                                    } catch (Exception ex1) {
                                        getGateway().logMonitor(
                                                "Error occured: " +
                                                GWUtil.decodeException(ex1));
                                    }
                                }
                            }
                        }
                    }

                    keys.clear(); // now the selector list is empty
                }
            }
        } catch (Throwable e) {
            getGateway().logMonitor("Error occured: " + e);
        } finally {
            close();
        }
    }

    public void close() {
        // mssc is cleared before it is closed so isRunning reports false at once; later calls from
        // other acceptors skip this block and only wake the selector.
        if (mssc != null) {
            try {
                isWork = false;

                ServerSocketChannel temp = mssc;
                mssc = null;
                temp.close();
            } catch (IOException exp) {
            	logger.error(exp.getMessage());
            } 
        }
        
        // wakeup releases acceptors blocked in select so they see isWork false; selectNow then
        // flushes the keys cancelled by closing the server socket.
        selector.wakeup();
        try {
			selector.selectNow();
		} catch (IOException e) {
		}
    }

    public void startListener() throws Exception {
    	/* Khoi tao server socket channel*/
        try {
        	selector = Selector.open();
        	// A wakeup before any select makes the first select call return immediately.
        	selector.wakeup();
        	mssc = selector.provider().openServerSocketChannel();
        	mssc.configureBlocking(false);
			mssc.socket().bind(new InetSocketAddress(miPort)); 	
			mssc.register(selector, SelectionKey.OP_ACCEPT);	
            // isWork is set only after the socket is bound and registered, and before any acceptor
            // starts, since run exits at once while it is false.
            isWork = true;
            logger.info("Open server socket {} ", mssc);
        } catch (Exception exc) {
            // On failure, close releases whatever was opened and the cause is rethrown wrapped.
            close();
            throw new Exception(exc);
        }

        //==========================INIT ACCEPTOR===================
		miThreadAcceptor = getGateway().loadUnsignedInteger("TcpAcceptors");
		mthAcceptor = new Thread[miThreadAcceptor];
		for(int i=0;i<miThreadAcceptor;i++){
			mthAcceptor[i] = new Thread(this,getGateway().getThreadName()+"-Acceptor ["+i+"]");
			mthAcceptor[i].start();
		}
    }

    /**
     * Only clears the flag: acceptors leave their loop once select next returns, and the server
     * socket stays open until close.
     */
    public void prepareStop() {
        isWork = false;
    }
}
