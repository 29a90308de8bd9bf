/*
 * Exception for a message that cannot be sent to a client, carrying the related message context.
 * Constructors taking a message build their text through toString, which, given a context, expands
 * it into a block with request id, session, user, gateway, the request, and the client response
 * or, when there is none, the decoded exception; without a context the message is used unchanged.
 */
package meldevel.gateway.core.queue;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.log.MessageContext;

public class ChannelNotExisted extends Exception {
	private MessageContext ctx;
	
	/**
	 * Leaves the exception message null; only the context is stored.
	 */
	public ChannelNotExisted(MessageContext ctx) {
		this.ctx = ctx;
	}

	public ChannelNotExisted(MessageContext ctx, String message) {
		super(toString(message, ctx));
		this.ctx = ctx;
	}

	public ChannelNotExisted(MessageContext ctx, String message, Throwable cause) {
		super(toString(message, ctx), cause);
		this.ctx = ctx;
	}

	public ChannelNotExisted(MessageContext ctx, Throwable cause) {
		super(cause);
		this.ctx = ctx;
	}
	
	public static String toString(String message, MessageContext ctx) {
		if(ctx != null) {
			String strLog = "Cannot send message to client - (%s)\r\n{\r\n" + 
					"        (RequestId : %s, " + 
					"Session : %s, " + 
					"User : %s, " + 
					"Gateway : %s)\r\n" + 
					"        REQUEST  : %s\r\n" + 
					"        RESPONSE : %s\r\n" + 
					"}";
			
			String strRes = String.format(strLog, 
					message, 
					ctx.getRequestID(), 
					ctx.getSessionID(), 
					ctx.getProperty("$USERNAME"), 
					ctx.getGatewayID(), 
					ctx.getRequest().toString(), 
					ctx.getClientResponse() != null ? ctx.getClientResponse().toString() : GWUtil.decodeException(ctx.getException()));
			
			return strRes;
		} else
			return message;
	}
}
