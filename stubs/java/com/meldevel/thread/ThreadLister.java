// Stand-in for the maker's library (com.meldevel.thread.ThreadLister): a source of thread definitions.
package com.meldevel.thread;

import java.util.Vector;

public interface ThreadLister {
	// the current definitions; vtThreadRemoved (if not null) is refilled with those gone since the last call
	ThreadInfo[] list(Vector vtThreadRemoved) throws Exception;

	// the storage of a thread this lister defined, or null
	Storage createDefaultStorage(ManageableThread thr) throws Exception;
}
