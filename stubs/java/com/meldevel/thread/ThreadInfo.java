// Stand-in for the maker's library (com.meldevel.thread.ThreadInfo): one thread definition given by a
// ThreadLister. StartupType "1" starts the thread when loaded; any other listed value ("2") loads it
// stopped. Equal when the lister and the thread id are equal.
package com.meldevel.thread;

import java.util.Objects;

public class ThreadInfo {
	public String mstrThreadID;
	public String mstrThreadName;
	public String mstrClassName;
	public String mstrStartupType;
	final ThreadLister mlister;

	public ThreadInfo(ThreadLister lister) {
		mlister = lister;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ThreadInfo && ((ThreadInfo) obj).mlister == mlister
				&& Objects.equals(((ThreadInfo) obj).mstrThreadID, mstrThreadID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mstrThreadID);
	}
}
