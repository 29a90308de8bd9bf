/*
 * Implements GWEvent with an empty body in every event method. Firing database, dispatcher,
 * gateway, subsystem, system, thread or queue events through it therefore does nothing and returns
 * at once. It needs no init or shared state, so it can stand wherever a GWEvent is required but no
 * listener should act.
 */
package meldevel.gateway.core.component;

import com.meldevel.thread.ManageableThread;

import java.sql.Connection;

import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.Receptionist;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueOUT;
import meldevel.gateway.subsystem.SubSystem;

public final class NullGWEventAdapter extends GWComponent implements GWEvent {

	public NullGWEventAdapter(GatewayManager gateway) {
		super(gateway);
	}

	public void fireDBEvent(int iEvent, Connection conn) {}

	public void fireDispatcherEvent(int iEvent, Dispatcher dsp) {}

	public void fireGatewayEvent(int iEvent, MessageChannel ch) {}

	public void fireGatewayEvent(int iEvent, Receptionist receptionist) {}

	public void fireSubSystemEvent(int iEvent, SubSystem ss) {}

	public void fireSystemEvent(int iEvent) {}

	public void fireThreadEvent(int iEvent, ManageableThread thr) {}

	public void fireQueueINEvent(int iEvent, QueueIN queue) {}

	public void fireQueueOUTEvent(int iEvent, QueueOUT queue) {}

	/**
	 * This overload also carries a MessageContext. Like the others, it ignores every argument.
	 */
	@Override public void fireDispatcherEvent(int iEvent, Dispatcher dsp, MessageContext ctx) {}

	public void fireGatewayEvent(int iEvent, MessageChannel ch, MessageContext ctx) {}

}
