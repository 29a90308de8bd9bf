// Stand-in for the maker's library (com.meldevel.thread.Storage): where a thread's parameters,
// schedule and status are kept (a thread file, database rows, ...).
package com.meldevel.thread;

import com.meldevel.dictionary.Dictionary;

public interface Storage {
	void loadConfig() throws Exception;

	void storeConfig() throws Exception;

	// the schedule entries ("Time = HH:mm[:ss]") at the root of the Dictionary
	Dictionary loadSchedule() throws Exception;

	void storeSchedule() throws Exception;

	void updateStatus();

	void updateStorage() throws Exception;
}
