// Stand-in for the maker's library (com.meldevel.thread.counter.Notifier): receives interval events.
package com.meldevel.thread.counter;

public interface Notifier {
	void notify(String strName, String strMessage);
}
