package meldevel.gateway.management.data;

/**
 * A dispatcher's counters with its recent outcomes (1 = failed, 0 = succeeded) and completion times.
 */
public class DispatcherInfoHolder {
	public DispatcherInfo dspInfo = new DispatcherInfo();
	public LongQueue dataError = new LongQueue(1000);
	public LongQueue dataProcess = new LongQueue(1000);
}
