package meldevel.gateway.core.component;

import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.thread.ManageableThread;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.Vector;

import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.Receptionist;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueOUT;
import meldevel.gateway.subsystem.SubSystem;

/**
 * Fans each gateway event out to a list of listeners built from the EventChilds config node. The
 * constructor treats each child node's name as a class name, instantiates that class with the
 * GatewayManager and keeps the listeners in config order. Each fire method then calls the same
 * method on every listener in that order.
 */
public final class GWEventAdapter extends GWComponent implements GWEvent {
	private final Vector<GWEvent> vtChilds;

	public GWEventAdapter(GatewayManager gateway) {
		super(gateway);

		vtChilds = new Vector<GWEvent>();
		DictionaryNode eventConfig = gateway.getConfig().getDictionary()
				.getChild("EventChilds");
		if (eventConfig != null) {
			Vector<DictionaryNode> vtHandler = eventConfig.getChildList();
			for (DictionaryNode item : vtHandler) {
				String strName = item.mstrName;
				// Blank names are skipped, and the trimmed name is the one that gets loaded.
				if (strName == null || (strName = strName.trim()).equals("")) {
					continue;
				}
				Constructor clazzEvent = loadClass(strName, GWEvent.class);
				if (clazzEvent != null) {
					try {
						GWEvent event = (GWEvent) clazzEvent
								.newInstance(getManager());
						vtChilds.add(event);
					} catch (Exception ex) {
						ExceptionHelper.printStackTrace(this, ex);
					}
				}
			}
		}
	}

	/**
	 * Returns null, which skips the entry, when the class cannot be loaded, lacks a public
	 * GatewayManager constructor or is not a GWEvent; the ClassCastException it throws is caught
	 * by its own handler. This adapter class is rejected too, so an adapter never holds another
	 * adapter.
	 */
	private static Constructor loadClass(String strClass, Class superClass) {
		try {
			Class clazz = Class.forName(strClass);
			if (GWEventAdapter.class.isAssignableFrom(clazz)) {
				return null;
			}
			if (superClass.isAssignableFrom(clazz)) {
				return clazz
						.getConstructor(GatewayManager.class);
			} else {
				throw new ClassCastException(clazz.getName());
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * An exception from one listener is dropped so the remaining listeners still get the event;
	 * every fire method below follows the same pattern.
	 */
	@Override
	public void fireDBEvent(int iEvent, Connection conn) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireDBEvent(iEvent, conn);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireDispatcherEvent(int iEvent, Dispatcher dsp) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireDispatcherEvent(iEvent, dsp);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireGatewayEvent(int iEvent, MessageChannel ch) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireGatewayEvent(iEvent, ch);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireGatewayEvent(int iEvent, Receptionist receptionist) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireGatewayEvent(iEvent, receptionist);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireSubSystemEvent(int iEvent, SubSystem ss) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireSubSystemEvent(iEvent, ss);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireSystemEvent(int iEvent) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireSystemEvent(iEvent);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireThreadEvent(int iEvent, ManageableThread thr) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireThreadEvent(iEvent, thr);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireQueueINEvent(int iEvent, QueueIN queue) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireQueueINEvent(iEvent, queue);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireQueueOUTEvent(int iEvent, QueueOUT queue) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireQueueOUTEvent(iEvent, queue);
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * The overloads that carry a MessageContext pass it unchanged to each listener.
	 */
	@Override
	public void fireDispatcherEvent(int iEvent, Dispatcher dsp,
			MessageContext ctx) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireDispatcherEvent(iEvent, dsp, ctx);
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	public void fireGatewayEvent(int iEvent, MessageChannel ch,
			MessageContext ctx) {
		for (GWEvent event : vtChilds) {
			try {
				event.fireGatewayEvent(iEvent, ch, ctx);
			} catch (Exception ex2) {
			}
		}
	}
}
