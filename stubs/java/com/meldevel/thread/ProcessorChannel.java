// Stand-in for the maker's library: the type of ThreadProcessor.channel (its name is not known), one
// management connection. Each Packet travels as one Java-serialized object; the user fields are set
// by a successful login.
package com.meldevel.thread;

import com.meldevel.transport.Packet;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class ProcessorChannel {
	public Socket msckMain;
	String mstrUserID;
	String mstrUserName;
	private final ObjectOutputStream mos;
	private ObjectInputStream mis;

	ProcessorChannel(Socket sck) throws IOException {
		msckMain = sck;
		mos = new ObjectOutputStream(sck.getOutputStream());
		mos.flush();
	}

	public String getUserID() {
		return mstrUserID;
	}

	public String getUserName() {
		return mstrUserName;
	}

	// the next request, or null when the peer has closed the connection
	Packet receive() throws Exception {
		try {
			if (mis == null)
				mis = new ObjectInputStream(msckMain.getInputStream());
			return (Packet) mis.readObject();
		} catch (EOFException e) {
			return null;
		}
	}

	synchronized void send(Packet pck) throws IOException {
		mos.writeObject(pck);
		mos.reset();
		mos.flush();
	}

	void close() {
		try {
			msckMain.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
