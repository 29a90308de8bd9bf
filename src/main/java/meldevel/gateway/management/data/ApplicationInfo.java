package meldevel.gateway.management.data;

import java.io.Serializable;
import java.util.Map;

public class ApplicationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	// Configuration parameters by name, passwords masked
	public Map<String, String> vtParameter;
}
