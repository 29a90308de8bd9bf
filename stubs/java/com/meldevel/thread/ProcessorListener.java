// Stand-in for the maker's library (com.meldevel.thread.ProcessorListener): told about each
// management connection (processor created, opened) and each successful login reply.
package com.meldevel.thread;

import com.meldevel.transport.Packet;

public interface ProcessorListener {
	void onCreate(ThreadProcessor processor) throws Exception;

	void onOpen(ThreadProcessor processor) throws Exception;

	void onResponseLogin(Packet response);
}
