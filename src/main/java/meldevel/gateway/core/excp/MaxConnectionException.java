/*
 * Gateway exception for a connection limit, with or without a message.
 */
package meldevel.gateway.core.excp;

public class MaxConnectionException extends GatewayException {

	public MaxConnectionException() {
		super();
	}

	public MaxConnectionException(String string) {
		super(string);
	}
}
