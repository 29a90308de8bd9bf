/*
 * Copies the four byte counts of a platform memory reading into public fields so the reading can
 * travel inside a serialized snapshot.
 */
package meldevel.gateway.management.data;

import java.io.Serializable;

/**
 * Serializable copy of java.lang.management.MemoryUsage (bytes; -1 when undefined).
 */
public class MemoryUsage implements Serializable {
	private static final long serialVersionUID = 1L;

	public long Init;
	public long Used;
	public long Committed;
	public long Max;

	public static MemoryUsage from(java.lang.management.MemoryUsage mu) {
		// A null reading yields null rather than a zero-filled copy.
		if (mu == null)
			return null;
		MemoryUsage ret = new MemoryUsage();
		ret.Init = mu.getInit();
		ret.Used = mu.getUsed();
		ret.Committed = mu.getCommitted();
		ret.Max = mu.getMax();
		return ret;
	}
}
