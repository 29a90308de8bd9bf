// Stand-in for the maker's library (com.meldevel.thread.ThreadServer): accepts management connections
// on the manager's server socket and serves each one on its own thread with the PacketProcessor.
// Beyond MaxConnectionAllowed (0 = no limit) a connection gets one error Packet and is closed.
package com.meldevel.thread;

import com.meldevel.transport.Packet;
import com.meldevel.transport.PacketProcessor;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadServer extends Thread {
	private static final Logger log = LoggerFactory.getLogger(ThreadServer.class);
	private final ServerSocket msckServer;
	private final ThreadManager mmgr;
	private final PacketProcessor mpp;
	private final AtomicInteger miConnection = new AtomicInteger();

	public ThreadServer(ServerSocket sck, ThreadManager mgr, PacketProcessor pp) {
		super("ThreadServer");
		setDaemon(true);
		msckServer = sck;
		mmgr = mgr;
		mpp = pp;
	}

	@Override
	public void run() {
		log.info("Management port {} open", msckServer.getLocalPort());
		while (!msckServer.isClosed()) {
			Socket sck;
			try {
				sck = msckServer.accept();
			} catch (Exception e) {
				if (!msckServer.isClosed())
					log.error("Accept failed", e);
				continue;
			}
			new Thread(() -> serve(sck), "ThreadProcessor-" + sck.getRemoteSocketAddress()).start();
		}
		log.info("Management port closed");
	}

	private void serve(Socket sck) {
		ProcessorChannel channel = null;
		miConnection.incrementAndGet();
		try {
			channel = new ProcessorChannel(sck);
			if (mmgr.miMaxConnectionAllowed > 0 && miConnection.get() > mmgr.miMaxConnectionAllowed) {
				Packet pck = new Packet();
				pck.setString("Status", "ERROR");
				pck.setString("Message", "Too many connections");
				channel.send(pck);
			} else
				mpp.process(channel);
		} catch (Exception e) {
			log.warn("Management connection {} failed: {}", sck.getRemoteSocketAddress(), e.toString());
		} finally {
			miConnection.decrementAndGet();
			if (channel != null)
				channel.close();
			else
				try {
					sck.close();
				} catch (Exception e) {
					// already closed
				}
		}
	}
}
