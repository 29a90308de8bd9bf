// Stand-in for the maker's library (com.meldevel.util.Global): process-wide settings.
package com.meldevel.util;

public final class Global {
	public static String APP_NAME; // display name of the running application

	private Global() {
	}
}
