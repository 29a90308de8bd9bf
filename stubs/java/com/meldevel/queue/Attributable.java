// Stand-in for the maker's library (com.meldevel.queue.Attributable): a queue element with named attributes.
package com.meldevel.queue;

public interface Attributable {
	Object getAttribute(String strKey);

	void setAttribute(String strKey, Object objValue);
}
