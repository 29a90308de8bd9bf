// Stand-in for the maker's library (com.meldevel.thread.ThreadController): every reload time it
// reloads the manager's threads from its listers and calls manageCustomThread(), until the manager closes.
package com.meldevel.thread;

public class ThreadController extends Thread {
	private final ThreadManager mmgr;

	public ThreadController(ThreadManager mgr) {
		super("ThreadController");
		setDaemon(true);
		mmgr = mgr;
	}

	@Override
	public void run() {
		while (mmgr.isOpen() && !mmgr.isServerLocked()) {
			mmgr.reload();
			long lNext = System.currentTimeMillis() + Math.max(mmgr.getReloadTime(), 1000);
			while (mmgr.isOpen() && !mmgr.isServerLocked() && System.currentTimeMillis() < lNext)
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
		}
	}
}
