/*
 * Sends a message through the cluster balancer only when the inbound queue's isQueueKeyAvailable
 * returns -1 for it; any other result leaves the context untouched here.
 */
package meldevel.gateway.subsystem.cluster.handlers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.QueueIN;

public class FailoverClusterBalancer extends ClusterBalancer {
	private static Logger log = LoggerFactory.getLogger(FailoverClusterBalancer.class);

	@Override
	public void invoke(MessageContext msgContext) throws Exception {
		log.debug("Start invoke FailoverClusterBalancer with Context {}", msgContext);
		if (msgContext == null) {
			return;
		}

		QueueIN qin = this.getGatewayManager().getQueueIN();
		if (qin.isQueueKeyAvailable(msgContext) == -1) {
			super.invoke(msgContext);
		}
		log.debug("End invoke FailoverClusterBalancer");
	}
}
