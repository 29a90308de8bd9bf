/*
 * Base class for database gateway threads: gives the main manager as a GatewayManager, writes
 * monitor messages only in debug mode under a per-instance lock, and delays in one-second steps.
 */
package meldevel.gateway.thread;

import com.meldevel.thread.DBManageableThread;

import meldevel.gateway.core.GatewayManager;

public abstract class AbstractDBGatewayThread extends DBManageableThread {

	public AbstractDBGatewayThread() {
	}

	public GatewayManager getGatewayManager() {
		return (GatewayManager) mmgrMain;
	}

	private final Object lockDebug = new Object();

	protected void debugMonitor(String message) {
		if (isDebug()) {
			synchronized (lockDebug) {
				this.logMonitor(message);
			}
		}
	}

	// Sleeps second by second, stopping early on a stop command (2) or server lock
	public void threadDelay(long iSecond) throws InterruptedException {
		// Stop command and server lock are checked before each sleep, so either is noticed within
		// one second.
		for (int iIndex = 0; iIndex < iSecond
				&& miThreadCommand != 2
				&& !mmgrMain.isServerLocked(); iIndex++) {
			Thread.sleep(1000);
		}
	}

}
