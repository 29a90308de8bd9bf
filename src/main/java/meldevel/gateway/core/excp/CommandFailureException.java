/*
 * Checked gateway exception for a failed command, with a factory for the wait-message timeout
 * case.
 */
package meldevel.gateway.core.excp;

public class CommandFailureException extends GatewayException {
	public CommandFailureException(String strReason) {
		super(strReason);
	}

	public static CommandFailureException makeWaitMessageTimeout() {
		return new CommandFailureException("Wait message timeout");
	}
}
