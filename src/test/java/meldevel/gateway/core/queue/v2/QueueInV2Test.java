/*
 * Drives the v2 GatewayQueueIn directly against a started gateway, without network sessions. Split
 * is a queue key that accepts every message for server 7, and message builds a context tagged with
 * a server id and a session index. The first test walks one queue through its size limit, an
 * unserved server, a second key registering, removal by session, and time-out. The second test
 * checks what happens to a waiting message once both of its keys are removed.
 */
package meldevel.gateway.core.queue.v2;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

import com.meldevel.queue.Attributable;

import meldevel.gateway.TestGateway;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.PlainMessage;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.queue.QueueInKey;

/**
 * The v2 queue IN (Factory.QueueINClass = meldevel.gateway.core.queue.v2.GatewayQueueIn) with two
 * splits of one dispatcher serving server 7.
 */
public class QueueInV2Test {
	/**
	 * Accepts every message (validate returns true) and advertises server "7" through the IRI
	 * attribute.
	 */
	static class Split implements QueueInKey {
		public Map getAttributes() {
			return Collections.singletonMap("IRI", Collections.singletonList("7"));
		}

		public boolean validate(Attributable msg) {
			return true;
		}

		public List getKeysId() {
			return Collections.singletonList("7");
		}

		public List<INConnectionInfo> getKeysInfo() {
			return new Vector<>();
		}

		public boolean shouldNotify() {
			return false;
		}
	}

	/**
	 * IRI picks which key's server the message is routed to, and INDEX_CHANNEL is the session
	 * value that removeMessage matches on.
	 */
	static MessageContext message(String strServerId, String strSession) {
		MessageContext ctx = MessageContext.createMessageContext();
		ctx.setRequest(new PlainMessage("ECHO"));
		ctx.setAttribute("IRI", strServerId);
		ctx.setAttribute(MessageChannel.INDEX_CHANNEL, strSession);
		return ctx;
	}

	@Test
	public void routesLimitsRemovesAndTimesOut() throws Exception {
		GatewayManager mgr = TestGateway.start();
		GatewayQueueIn que = new GatewayQueueIn(mgr);
		// With a limit of 2, the third attach fails. The 1000 ms time-out is what the later sleep
		// of 1100 ms exceeds.
		que.setMaxQueueSize(2);
		que.setTimeOut(1000);
		Split split1 = new Split(), split2 = new Split();
		que.addQueueKey(split1);
		MessageContext a = message("7", "A"), b = message("7", "B");
		que.attach(a);
		que.attach(b);
		try {
			que.attach(message("7", "A"));
			fail();
		} catch (Exception ex) {
			assertEquals("Maximum queue element (2) exceeded", ex.getMessage());
		}
		try {
			// No key serves server 8, so attach is refused before the size limit comes into play.
			que.attach(message("8", "A"));
			fail();
		} catch (Exception ex) {
			assertEquals("[GW]No dispatcher available to serve your request", ex.getMessage());
		}
		// a second split registering keeps what is queued
		que.addQueueKey(split2);
		assertEquals(2, que.getQueueSize());
		// session A closes: its message leaves with the reason, B's stays once
		Properties prt = new Properties();
		prt.put(MessageChannel.INDEX_CHANNEL, "A");
		// Only messages whose INDEX_CHANNEL is "A" are removed, and each of them receives the
		// given exception.
		que.removeMessage(prt, new Exception("[GW]Gateway stopped"));
		assertEquals("[GW]Gateway stopped", a.getException().getMessage());
		assertEquals(1, que.getQueueSize());
		// Sleeps 1100 ms, past the 1000 ms time-out, so checkTimedOut expires B's message and sets
		// the time-out exception on it.
		Thread.sleep(1100);
		que.checkTimedOut();
		assertEquals(0, que.getQueueSize());
		assertEquals("[GW]Message time out", b.getException().getMessage());
		// Both messages are gone, so there is nothing left for split2 to take.
		assertNull(que.detach(split2));
	}

	@Test
	public void lastKeyLeavingAnswersEveryPartition() throws Exception {
		GatewayQueueIn que = new GatewayQueueIn(TestGateway.start());
		// other asks for $DSP_ID "B", an attribute the message never carries.
		Split split = new Split(), other = new Split() {
			public Map getAttributes() {
				return Collections.singletonMap("$DSP_ID", "B");
			}
		};
		que.addQueueKey(split);
		que.addQueueKey(other);
		MessageContext a = message("7", "A");
		que.attach(a);
		que.removeQueueKey(split);
		que.removeQueueKey(other);
		// The assertion runs only after both keys are removed, so it checks that a has been
		// answered by the time the last key leaves.
		assertEquals("[GW]No dispatcher available to serve your request", a.getException().getMessage());
	}
}
