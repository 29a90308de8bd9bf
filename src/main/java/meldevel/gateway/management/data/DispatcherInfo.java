package meldevel.gateway.management.data;

import java.io.Serializable;

public class DispatcherInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String DispatcherId;
	public String DispatcherName;
	// Thread status of the dispatcher manager (1 = running)
	public int State;
	public int ConnectionCount;
	public long TotalCommandRequest;
	public long TotalCommandFailed;
	public long TotalCommandSucceed;
	// Failure ratio (0..1) and average gap in ms between completions
	public float ProcessError;
	public float ProcessSpeed;
}
