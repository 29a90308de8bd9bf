// Stand-in for the maker's library (com.meldevel.queue.Priority): a message priority value.
package com.meldevel.queue;

public interface Priority {
	void setValue(int iValue);
}
