/*
 * Base checked exception for gateway errors, plus static factories that build fault messages for
 * missing rights, unsupported commands, TPS limits and a stopped gateway.
 */
package meldevel.gateway.core.excp;

import com.meldevel.util.AppException;

public class GatewayException extends Exception {

	public GatewayException(String string) {
		super(string);
	}
	public GatewayException(){
		
	}

	/**
	 * Each factory returns an AppException declared as Exception rather than a GatewayException,
	 * so callers must handle it through Exception; the text is built from the given names.
	 */
	public static Exception makeNotRightOnServerFault(String strUser, String strServerId) {
		return new AppException("User " + strUser + " does not have right on server " + strServerId);
	}

	public static Exception makeCommandNotSupportedOnGatewayFault(String strCommand, String strGatewayName) {
		return new AppException("Command " + strCommand + " is not supported by gateway " + strGatewayName);
	}

	public static Exception makeReachedTpsFault(String strUser, String strGatewayName) {
		return new AppException("User " + strUser + " is reached max tps by gateway " + strGatewayName);
	}

	public static Exception makeReachedTpsFault(String strGatewayName) {
		return new AppException("Gateway " + strGatewayName + " is overloaded ");
	}

	public static Exception makeGatewayStopped() {
		return new AppException("Gateway stopped");
	}

	public static Exception makeGatewayStopped(String s) {
		return new AppException("Gateway stopped:" + s);
	}
}
