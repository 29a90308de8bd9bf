// Stand-in for the maker's library (com.meldevel.thread.ThreadParameter): the definition of one
// thread parameter. Types: 1 number (mask of 9/0), 2 text (max length), 4 choice (String[], Vector,
// enum Class or boolean.class = Y/N), 6 table (Vector of column ThreadParameters), 8 long text.
package com.meldevel.thread;

public class ThreadParameter {
	String mstrName;
	String mstrDefault;
	int miType;
	Object mobjDefinition;
	String mstrDescription;
	String mstrIndex;
	String mstrGroup;

	ThreadParameter(String strName) {
		mstrName = strName;
	}

	public String getName() {
		return mstrName;
	}

	public ThreadParameter setParamType(int iType) {
		miType = iType;
		return this;
	}

	public ThreadParameter setDefinition(Object objDefinition) {
		mobjDefinition = objDefinition;
		return this;
	}
}
