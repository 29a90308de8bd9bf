// Stand-in for the maker's library (com.meldevel.util.AppException): a checked application error.
// The message is free text or an error code (e.g. "MELDEVEL-00016") that ErrorDictionary renders.
package com.meldevel.util;

public class AppException extends Exception {
	private String mstrLocation;
	private String mstrParameter;

	public AppException(String strMessage) {
		super(strMessage);
	}

	public AppException(String strMessage, String strLocation) {
		super(strMessage);
		mstrLocation = strLocation;
	}

	// strParameter replaces %p in the rendered message
	public AppException(String strMessage, String strLocation, String strParameter) {
		super(strMessage);
		mstrLocation = strLocation;
		mstrParameter = strParameter;
	}

	public AppException(Exception cause, String strLocation) {
		super(cause.getMessage(), cause);
		mstrLocation = strLocation;
		if (cause instanceof AppException)
			mstrParameter = ((AppException) cause).getParameter();
	}

	public String getLocation() {
		return mstrLocation;
	}

	public String getParameter() {
		return mstrParameter;
	}
}
