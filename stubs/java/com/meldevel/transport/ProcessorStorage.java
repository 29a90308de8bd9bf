// Stand-in for the maker's library (com.meldevel.transport.ProcessorStorage): named state kept for
// one management connection, handed to ThreadProcessor._processRequest.
package com.meldevel.transport;

import java.util.HashMap;

public class ProcessorStorage extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
