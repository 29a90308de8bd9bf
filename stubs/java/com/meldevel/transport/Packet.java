// Stand-in for the maker's library (com.meldevel.transport.Packet): one message of the management
// protocol, a map of named String and byte[] values sent as one Java-serialized object.
package com.meldevel.transport;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Packet implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, Object> mmapValue = new LinkedHashMap<String, Object>();

	public String getString(String strKey) {
		Object obj = mmapValue.get(strKey);
		return obj instanceof String ? (String) obj : null;
	}

	public void setString(String strKey, String strValue) {
		mmapValue.put(strKey, strValue);
	}

	public byte[] getByteArray(String strKey) {
		Object obj = mmapValue.get(strKey);
		return obj instanceof byte[] ? (byte[]) obj : null;
	}

	public void setByteArray(String strKey, byte[] btValue) {
		mmapValue.put(strKey, btValue);
	}
}
