package meldevel.gateway.subsystem.cluster.handlers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import org.junit.Test;

import com.meldevel.dictionary.Dictionary;

import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.management.data.DispatcherInfo;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;

/**
 * The balancer's choice among the nodes that reported (as ClusterDispatcher passes B's pushes on)
 * serving an ECHO server.
 */
public class ClusterBalancerTest {
	private static ClusterBalancer balancer(int iBalanceType) throws Exception {
		ClusterBalancer bal = new ClusterBalancer();
		bal.init(new Dictionary(new ByteArrayInputStream(("BalanceType = " + iBalanceType).getBytes())));
		return bal;
	}

	/** Node strNode's report: its dispatcher strDspId in state iState with one connection, serving the servers. */
	private static void report(ClusterBalancer bal, String strNode, int iWeight, String strDspId, int iState, String... astrServer) {
		DispatcherInfo dsp = new DispatcherInfo();
		dsp.DispatcherId = strDspId;
		dsp.State = iState;
		dsp.ConnectionCount = 1;
		GatewayInformation gi = new GatewayInformation();
		gi.dispatcherInfo = new DispatcherInfo[] { dsp };
		Vector<INConnectionInfo> vt = new Vector<>();
		for (String str : astrServer) {
			INConnectionInfo inci = new INConnectionInfo();
			inci.server_id = str;
			inci.dsp_type = "ECHO";
			vt.add(inci);
		}
		bal.updateBalanceInfo(strNode, new SystemInformation(), gi, vt, iWeight);
	}

	/** The node chosen for a request (IRI), or the refusal. */
	private static String pick(ClusterBalancer bal, String strServerId, String strDspId) {
		MessageContext ctx = MessageContext.createMessageContext();
		ctx.setAttribute("ISI", strServerId);
		ctx.setAttribute("$server_type", "ECHO");
		ctx.setAttribute("$DSP_ID", strDspId);
		try {
			bal.invoke(ctx);
			return (String) ctx.getAttribute("IRI");
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

	private static String picks(ClusterBalancer bal, int iCount) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iCount; i++)
			sb.append(pick(bal, "901", null)).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void roundRobinWeightAndRandom() throws Exception {
		ClusterBalancer[] abal = { balancer(1), balancer(2), balancer(3) };
		for (ClusterBalancer bal : abal) {
			report(bal, "N1", 50, "911", 1, "901", "902");
			report(bal, "N2", 25, "921", 1, "901");
		}
		assertEquals("N1 N2 N1 N2", picks(abal[0], 4));
		// weight 50 against 25: two picks of N1 for each of N2
		assertEquals("N1 N1 N2 N1 N1 N2", picks(abal[1], 6));
		assertEquals(new HashSet<>(Arrays.asList("N1", "N2")), new HashSet<>(Arrays.asList(picks(abal[2], 40).split(" "))));
		// a server only one node serves
		assertEquals("N1", pick(abal[0], "902", null));
	}

	@Test
	public void concurrentRoundRobinPicksStayOnTheNodes() throws Exception {
		ClusterBalancer bal = balancer(1);
		report(bal, "N1", 100, "911", 1, "901");
		report(bal, "N2", 100, "921", 1, "901");
		// more picking threads than cores, so that one is often paused between the cursor's steps
		long lWrong = new ForkJoinPool(8).submit(() -> IntStream.range(0, 200000).parallel().mapToObj(i -> pick(bal, "901", null))
				.filter(s -> !s.matches("N[12]")).count()).get();
		assertEquals(0, lWrong);
	}

	@Test
	public void pinnedDispatcherAndNodesThatLeave() throws Exception {
		ClusterBalancer bal = balancer(1);
		report(bal, "N1", 100, "911", 1, "901", "902");
		report(bal, "N2", 100, "921", 1, "901");
		assertEquals("N2", pick(bal, "902", "921"));
		assertEquals("No server id is include in message", pick(bal, "", null));
		assertEquals("No dispatcher to serve your message", pick(bal, "903", null));
		// N2's dispatcher stops and its server leaves; then N1 goes
		report(bal, "N2", 100, "921", 0);
		assertEquals("No dispatcher available or dispatcher no support your message", pick(bal, "902", "921"));
		assertEquals("N1 N1", picks(bal, 2));
		bal.removeBalanceInfo("N1");
		assertEquals("No dispatcher to serve your message", pick(bal, "901", null));
	}
}
