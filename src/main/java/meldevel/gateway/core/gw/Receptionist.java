package meldevel.gateway.core.gw;

import meldevel.gateway.core.GWEvent;

/**
 * <p>
 * Title: GatewayManager</p>
 * <p>
 * Description: Abstract class - Receptionist listen on port, accept clients and
 * setup an MessageChannel for each client</p>
 *
 */
public abstract class Receptionist
{
    /** The Gateway this receptionist belong to */
    private Gateway gateway;

    /** Construct Receptionist with source */
    public Receptionist(Gateway gateway)
    {
	super();
	this.gateway = gateway;
    }

    /** Get Gateway instance who owns this Receptionist */
    public Gateway getGateway()
    {
	return gateway;
    }

    /**
     * Indicates that receptionist is running or not. <br>
     * Subclass overrides this method to return accurately status of itself
     */
    public abstract boolean isRunning();

    /**
     * Do start listener Subclass implements this method to do it's job
     */
    public abstract void startListener() throws Exception;

    /** Stop Receptionist */
    public abstract void stopRunning();

    /** Prepare for stop Receptionist */
    public abstract void prepareStop();

    /**
     * Start listener and fire the receptionist start event
     */
    protected void doStartListener() throws Exception
    {
	// Event 5001 fires only after startListener returns normally. If it throws, no event is sent.
	startListener();
	getGateway().getGatewayManager().getEvent().fireGatewayEvent(
		GWEvent.GW_LISTENNING, this);
    }

    /**
     * Stop listener and fire the receptionist stop event
     */
    protected void doStopListener()
    {
	// stopRunning finishes before event 5010 fires, so listeners see the receptionist already
	// stopped.
	stopRunning();
	getGateway().getGatewayManager().getEvent().fireGatewayEvent(
		GWEvent.GW_STOPPED, this);
    }
}
