/*
 * Adapts a TCP transport client's callbacks to a gateway message channel. An instance built from a
 * socket starts its own TCPTransportClient, which reports connection, data and error events
 * through the TCPConnection methods. Each event becomes an Event passed to onEvent, which turns
 * received bytes into a message object through the subclass's createMesage and queues it in buf.
 * Only MESSAGE_RECEIVED events change state; the other event types pass through onEvent without
 * effect.
 */
package meldevel.gateway.core.gw.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;

public abstract class NioSocketMessageChannel extends MessageChannel implements TCPConnection, Runnable {
    private static final Logger log = LoggerFactory.getLogger(NioSocketMessageChannel.class);
	private TCPTransportClient client;
	protected enum EventType{
		CONNECTED,
		DISCONNECTED,
		MESSAGE_RECEIVED,
		DATA_EXCEPTION
	}
	
	protected static class Event{
		EventType type;
		ByteBuffer message;
		Exception exception;
		Event(EventType type){
			this.type = type;
		}
		Event(EventType type,Exception exception){
			this(type);
			this.exception = exception;
		}
		Event(EventType type,ByteBuffer message){
			this(type);
			this.message = message;
		}
		
	}
	/**
	 * Held by onEvent around each event, so createMesage and the enqueue run for one event at a
	 * time.
	 */
	protected Lock lock = new ReentrantLock();
	protected String strAddress="";

	/**
	 * Holds at most 256 waiting messages; offer does not block, so when the queue is full offer
	 * returns false and the new message is not queued.
	 */
	protected LinkedBlockingQueue buf = new LinkedBlockingQueue(256);
	
	public NioSocketMessageChannel(Gateway gw) throws Exception {
		super(gw);
	}
	public NioSocketMessageChannel() throws Exception {
	}

	/**
	 * Starts the transport before recording the peer's host address; the two other constructors
	 * leave client null, which release and isOpen check for.
	 */
	public NioSocketMessageChannel(Gateway gwLink, SocketChannel sck, Selector selector) throws Exception {
		super(gwLink);

		this.client = new TCPTransportClient(this);
		this.client.initialize(selector, sck);
		this.client.start();
		strAddress = sck.socket().getInetAddress().getHostAddress();	
	}
	
	protected TCPTransportClient getClient(){
		return this.client ;
	}
	
	public void release() throws IOException{
		try { 
			if(getClient()!=null)
				getClient().release();;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}	
	

	@Override
	public void onDisconnect() throws Exception {	
		onEvent(new Event(EventType.DISCONNECTED));	
	}
	@Override
	public void onMessageReceived(ByteBuffer message)  throws Exception{
        if(log.isDebugEnabled())log.debug("Received message");
		onEvent(new Event(EventType.MESSAGE_RECEIVED,message));	
	}
	@Override
	public void onException(Exception e){
		// The interface method declares no checked exception, so a failure from onEvent is dropped
		// here.
		try{
			onEvent(new Event(EventType.DATA_EXCEPTION,e));
		}
		catch(Exception e1){			
		}		
	}
	@Override
	public void onConnected(){
		try{
			onEvent(new Event(EventType.CONNECTED));
		}
		catch(Exception e1){
		}
	}
	
	protected abstract Object createMesage(ByteBuffer message) throws Exception;
	
	protected void onEvent(Event event)  throws Exception{
		lock.lock();
		try{
		switch(event.type){
		case MESSAGE_RECEIVED:
				Object message = createMesage(event.message);
				buf.offer(message);
		}
		}finally{
		lock.unlock();
		}
	}

	@Override
	public boolean isOpen() {
		return getClient()!=null && getClient().isConnected();
	}
	public String getClientAddress(){
		return strAddress;
	}

	/**
	 * Errors from releasing the transport, including a null client, are swallowed so the base
	 * close always runs.
	 */
	public void close(int iReasonID, String strReasonDescription){
		try{
			getClient().release();;
		}
		catch(Exception ex){
		}
		super.close(iReasonID, strReasonDescription);
	}	
	
	
	
}
