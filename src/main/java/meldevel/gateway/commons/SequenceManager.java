package meldevel.gateway.commons;

/**
 * Source of increasing sequence numbers (request and session ids).
 */
public interface SequenceManager {
	public long nextValue() throws Exception;
}
