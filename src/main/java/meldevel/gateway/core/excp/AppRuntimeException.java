package meldevel.gateway.core.excp;

/**
 * Unchecked application error, for code (translators, plug-ins) that cannot throw AppException.
 */
public class AppRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AppRuntimeException(String strMessage) {
		super(strMessage);
	}
}
