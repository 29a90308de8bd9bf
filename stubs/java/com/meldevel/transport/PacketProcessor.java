// Stand-in for the maker's library (com.meldevel.transport.PacketProcessor): serves one management
// connection accepted by ThreadServer, request Packet by request Packet, until it closes.
package com.meldevel.transport;

import com.meldevel.thread.ProcessorChannel;

public interface PacketProcessor {
	void process(ProcessorChannel channel) throws Exception;
}
