/*
 * Bounded first-in-first-out queue kept in a Vector. attach appends at the tail while the size is
 * below miMaxSize, and detach removes from the head, returning null when the queue is empty.
 */
package meldevel.gateway.core.component;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GatewayManager;

public class GatewayInfoQueue<T> extends GWComponent {
	private static final Logger log = LoggerFactory.getLogger(GatewayInfoQueue.class);
	private final Vector<T> vtData = new Vector<>();
	private int miMaxSize = 10000;

	public GatewayInfoQueue(GatewayManager gateway) {
		super(gateway);
	}

	public void init() throws Exception {
	}

	public void attach(T lr) {
		// When the queue already holds miMaxSize items, the new item is dropped. Only a debug line
		// records this, and the caller is not told.
		if (vtData.size() < miMaxSize) {
			vtData.add(lr);
		} else {
			log.debug("Max size reached, {} of {}", vtData.size(), miMaxSize);
		}
	}

	public T detach() {
		try {
			if (vtData.size() <= 0) {
				return null;
			}
			// Index 0 holds the oldest item still queued.
			return vtData.remove(0);
		} catch (Exception e) {
			log.debug("detachLogRecord", e);
		}
		return null;
	}
	
	public void setMaxSize(int iValue) {
		miMaxSize = iValue;
	}

	public int getMaxSize() {
		return miMaxSize;
	}
}
