/*
 * Base for gateway queue components that hold a maximum queue size and a timeout and tie a timeout
 * detector to the component's lifecycle. The detector is built with this queue when the object is
 * created, started by start and stopped by stop; the size and timeout are only stored and returned
 * here.
 */
package meldevel.gateway.core.queue;

import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.component.GWComponent;

public abstract class AbstractQueue extends GWComponent implements Queue {
	private int miMaxQueueSize;
	private int miTimeout;
	private TimedOutDetector timeoutDetector = new TimedOutDetector(this);
	
	public AbstractQueue(GatewayManager gateway) {
		super(gateway);
	}

	@Override
	public void start() {
		timeoutDetector.startDetector();
	}

	@Override
	public void stop() {
		timeoutDetector.stopDetector();
	}
	
	@Override
	public void setMaxQueueSize(int iMaxQueueSize) {
		miMaxQueueSize = iMaxQueueSize;
	}
	
	@Override
	public void setTimeOut(int iTimeOut) {
		miTimeout = iTimeOut;
	}
	
	@Override
	public int getMaxQueueSize() {
		return miMaxQueueSize;
	}
	
	@Override
	public int getTimeOut() {
		return miTimeout;
	}
}
