package meldevel.gateway.commons;

import java.io.Serializable;

import com.meldevel.queue.Priority;

/**
 * A user's priority (AM_USER.PRIORITY), carried with the user's messages.
 */
public class GatewayPriority implements Priority, Serializable {
	private static final long serialVersionUID = 1L;

	private int miValue;

	public void setValue(int iValue) {
		miValue = iValue;
	}
}
