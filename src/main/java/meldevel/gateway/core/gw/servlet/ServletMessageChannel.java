/*
 * Base for message channels that serve a servlet application; it keeps the servlet given to the
 * two-argument constructor, the form ServletReceptionist.prepareChannel calls by reflection with
 * the gateway and its servlet.
 */
package meldevel.gateway.core.gw.servlet;

import javax.servlet.Servlet;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;

/**
 * Abstract channel de phuc vu dang Servlet application
 */
public abstract class ServletMessageChannel extends MessageChannel {
    private Servlet servlet;

    public Servlet getServlet() {
        return servlet;
    }

    protected ServletMessageChannel(Gateway agGateway, Servlet servlet) throws Exception {
        super(agGateway);
        this.servlet = servlet;
    }

    /**
     * With this constructor or the no-argument one the servlet stays null, so getServlet returns
     * null.
     */
    protected ServletMessageChannel(Gateway agGateway) throws Exception {
        super(agGateway);
    }

    protected ServletMessageChannel() {
    }

    /**
     * Luon tra ve false
     *
     * @see meldevel.gateway.core.gw.MessageChannel#isOpen()
     */
    @Override
    public boolean isOpen() {
        return false;
    }

}
