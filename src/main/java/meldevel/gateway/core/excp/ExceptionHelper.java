/*
 * Logs a throwable at error level through one shared logger, prefixing the owner's toString when
 * an owner is given.
 */
package meldevel.gateway.core.excp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExceptionHelper {
	private final static Logger log = LoggerFactory.getLogger("ExceptionHelper");

	public static void printStackTrace(Object owner, Throwable excp) {
		
		if (owner != null) {
			log.error("Owner:" + owner.toString(), excp);
		} else {
			log.error("ERROR:", excp);
		}

	}

}
