/*
 * Listens for HTTP requests through an embedded Jetty server and passes each one through this
 * object to a servlet created from a class name. fillParameter must run first: it reads the
 * gateway settings (channel class, port, servlet class, context paths, connector and thread-pool
 * sizes) and resolves the channel's (Gateway, Servlet) constructor. startListener then builds the
 * server, maps this object as the servlet and starts it. The servlet methods forward to the
 * created servlet, except that after prepareStop, service answers HTTP requests with 503;
 * stopRunning shuts the connector and server down and drops the servlet.
 */
package meldevel.gateway.core.gw.servlet;

import com.meldevel.thread.ParameterUtil;
import com.meldevel.util.AppException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;

import meldevel.gateway.commons.MutableParameter;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.Receptionist;

/**
 * Lang nghe Http Request, binding voi jetty server
 */
public class ServletReceptionist extends Receptionist implements MutableParameter, Servlet {
    /**
     * The (Gateway, Servlet) constructor of the configured channel class, set by fillParameter and
     * used by prepareChannel; it stays null until fillParameter succeeds.
     */
    private Constructor mcnsChannel;

    private String mstrServletClass,  //Servlet class name
            mstrServletContext; //Servlet context name

    private String mstrContextPath;// duong dan nhan HTTP Request

    private Server mServletServer; //Servlet server

    private Connector mConnector; //TCP Connector listenning tren cac TCP Port duoc thiet lap

    private int miPort; //Port listenning

    private Servlet mServlet; //Servlet instance ban dau cho Jetty server ban dau

    /**
     * Set by prepareStop and cleared by startListener; volatile because service reads it on
     * Jetty's request threads.
     */
    private volatile boolean bClosing = false;

    /**
     * Filled by fillParameter; a negative linger time means the connector's own setting is kept.
     */
    private int miTcpMaxIdleTime, miTcpAcceptors, miSoLingerTime;
    private int miMaxThreads, miMinThreads;

    public ServletReceptionist(Gateway agGateway) {
        super(agGateway);
    }

    /**
     * Tao channel thich hop de xu ly request.
     * Mac dinh thuc hien reflection cho channel class.
     * Khi can thiet, lop con co the override de tao channel doi tuong theo mot kieu nao day
     *
     * @param servlet
     * @return
     * @throws Exception
     */
    public ServletMessageChannel prepareChannel(Servlet servlet) throws Exception {
        // Needs fillParameter to have resolved the constructor; the new channel gets this gateway
        // and the servlet passed in.
        return (ServletMessageChannel) mcnsChannel.newInstance(getGateway(), servlet);
    }

    public void fillParameter() throws AppException {
        String strChannelClass = getGateway().loadString("ChannelClass");
        Class clsChannel = null;
        // Cleared first, so a failed lookup leaves no constructor from an earlier call.
        mcnsChannel = null;
        try {
            clsChannel = Class.forName(strChannelClass);
        } catch (Exception e) {
            throw new AppException("Class " +
                    strChannelClass + " not found or invalid",
                    "fillParameter", "ChannelClass");
        }
        if (!MessageChannel.class.isAssignableFrom(clsChannel)) {
            throw new AppException("Class " +
                    strChannelClass + " must extends from MessageChannel",
                    "fillParameter", "ChannelClass");
        }
        // The class must itself declare a constructor taking exactly (Gateway, Servlet); other
        // constructors do not count.
        try {
            mcnsChannel = clsChannel.getDeclaredConstructor(
                    new Class[]{Gateway.class, Servlet.class});
        } catch (Exception e) {
            throw new AppException("Class " +
                    strChannelClass + " must has contructor (Gateway, Servlet)",
                    "fillParameter", "ChannelClass");
        }

        miPort = getGateway().loadUnsignedInteger("Port");
        mstrServletClass = getGateway().loadString("ServletClass");
        mstrServletContext = getGateway().loadString("ServletContext");
        mstrContextPath = getGateway().loadString("ContextPath");

        miTcpAcceptors = getGateway().loadUnsignedInteger("Tcp-Acceptors");
        miTcpMaxIdleTime = getGateway().loadUnsignedInteger("Tcp-MaxIdleTime");
        // Read with loadInteger, unlike the other settings, so it may be negative, which
        // startListener takes as not set.
        miSoLingerTime = getGateway().loadInteger("Tcp-SoLingerTime");

        miMaxThreads = getGateway().loadUnsignedInteger("Tcp-MaxThread");
        miMinThreads = getGateway().loadUnsignedInteger("Tcp-MinThread");
    }

    /**
     * Builds the editable parameter list in display order: ChannelClass, then any definitions the
     * configured channel class offers, then the servlet and TCP settings. The channel's
     * definitions come from a temporary instance built with its (Gateway) constructor; any failure
     * there is only logged and the list goes on without them.
     */
    public Vector getParameterDefinition() {
        Vector vtReturn = new Vector();
        vtReturn.add(ParameterUtil.createParameter("ChannelClass",
                "", 2, "128", ""));

        try {
            String strChannelClass = (String) getGateway().getParameter("ChannelClass");
            // Nothing is added for the channel while ChannelClass is unset or its class does not
            // implement MutableParameter.
            if (strChannelClass != null && strChannelClass.length() > 0) {
                Class clsChannel = Class.forName(strChannelClass);
                if (MutableParameter.class.isAssignableFrom(clsChannel)) {
                    Constructor cnsChannel = clsChannel.getDeclaredConstructor(
                            new Class[]{Gateway.class});
                    MutableParameter mp =
                            (MutableParameter) cnsChannel.newInstance(new Object[]{getGateway()});
                    vtReturn.addAll(mp.getParameterDefinition());
                }
            }
        } catch (Exception e) {
            ExceptionHelper.printStackTrace(this, e);
        }

        vtReturn.add(ParameterUtil.createParameter("ServletClass",
                "", 2, "256", ""));

        vtReturn.add(ParameterUtil.createParameter("ContextPath",
                "", 2, "256", ""));

        vtReturn.add(ParameterUtil.createParameter("ServletContext",
                "", 2, "256", ""));

        vtReturn.add(ParameterUtil.createParameter("Port",
                "", 1, "99990", ""));

        vtReturn.add(ParameterUtil.createParameter("Tcp-Acceptors",
                "", 1, "999", ""));
        vtReturn.add(ParameterUtil.createParameter("Tcp-SoLingerTime",
                "", 2, "10", ""));
        vtReturn.add(ParameterUtil.createParameter("Tcp-MaxIdleTime",
                "", 1, "999990", ""));
        vtReturn.add(ParameterUtil.createParameter("Tcp-MaxThread",
                "", 1, "999", ""));
        vtReturn.add(ParameterUtil.createParameter("Tcp-MinThread",
                "", 1, "999", ""));
        return vtReturn;
    }

    public boolean isRunning() {
        // False before startListener and after stopRunning, which clears the server.
        return mServletServer != null && mServletServer.isRunning();
    }

    /**
     * A failure to stop either part is only logged; both references are still cleared, so
     * isRunning turns false and a repeated call does nothing.
     */
    public void stopRunning() {
        if (mConnector != null) {
            try {
                mConnector.stop();
            } catch (Exception e) {
                ExceptionHelper.printStackTrace(this, e);
            }
            mConnector = null;
        }
        if (mServletServer != null) {
            try {
                mServletServer.stop();
            } catch (Exception e) {
                ExceptionHelper.printStackTrace(this, e);
            }
            mServletServer = null;
        }
        mServlet = null;
    }

    /**
     * The named class needs an accessible no-argument constructor; a class that is not a Servlet
     * fails with ClassCastException.
     */
    protected Servlet createServlet(String strServletClass) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        Class clzServlet = Class.forName(strServletClass);
        return (Servlet) clzServlet.newInstance();
    }

    /**
     * Khoi tao Servlet Context
     *
     * @param ctxContext
     */
    protected void initServletContext(Context ctxContext) {
    }

    /**
     * Thiet lap cong Tcp va bat dau trang thai listen
     *
     * @throws Exception
     */
    public void startListener() throws Exception {
        // Clears an earlier prepareStop so a restarted listener serves requests again.
        bClosing = false;

        mServletServer = new Server();

        //Thiet lap connector
        mConnector = new SocketConnector();
        ((SocketConnector) mConnector).setAcceptors(miTcpAcceptors);
        // A negative Tcp-SoLingerTime leaves the connector's linger setting untouched.
        if (miSoLingerTime >= 0) {
            ((SocketConnector) mConnector).setSoLingerTime(miSoLingerTime);
        }
        ((SocketConnector) mConnector).setMaxIdleTime(miTcpMaxIdleTime);

        mConnector.setPort(miPort);

        mServletServer.setConnectors(new Connector[]{mConnector});

        // Request threads are bounded by Tcp-MaxThread and Tcp-MinThread.
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMaxThreads(miMaxThreads);
        threadPool.setMinThreads(miMinThreads);
        mServletServer.setThreadPool(threadPool);

        // A request that matches no servlet mapping gets a plain 404 through sendError.
        ServletHandler servletHandler = new ServletHandler() {
            protected void notFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        };

        //Servlet context
        Context servletContext = new Context(null, mstrContextPath, Context.SESSIONS);
        servletContext.setServletHandler(servletHandler);
        // The order of the next steps matters: the real servlet is created, then this object is
        // mapped at the ServletContext path, then the initServletContext hook runs, then the
        // server starts; mServlet has to exist before start because init and service forward to
        // it.
        mServletServer.setHandler(servletContext);

        //Tao servlet instance
        mServlet = createServlet(mstrServletClass);

        //Atach vao context; request di qua receptionist truoc khi toi servlet that
        servletContext.addServlet(new ServletHolder(this), mstrServletContext);

        //Khoi tao du lieu cho servlet context
        initServletContext(servletContext);

        //Bat dau hoat dong
        mServletServer.start();
    }

    //----------------------------------------------------------------------------------
    // Servlet methods
    //----------------------------------------------------------------------------------

    public void init(ServletConfig servletConfig) throws ServletException {
        // Jetty calls this on the holder of this object; forwarding gives the created servlet
        // Jetty's configuration.
        mServlet.init(servletConfig);
    }

    public ServletConfig getServletConfig() {
        return mServlet.getServletConfig();
    }

    public void service(ServletRequest servletRequest, ServletResponse servletResponse)
            throws IOException, ServletException {
        // After prepareStop an HTTP request gets 503 and never reaches the servlet; a non-HTTP
        // response gets nothing written.
        if (bClosing) {
            if (servletResponse instanceof HttpServletResponse) {
                ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } else {
            mServlet.service(servletRequest, servletResponse);
        }

    }

    public String getServletInfo() {
        return mServlet.getServletInfo();
    }

    public void destroy() {
        mServlet.destroy();
    }

    /**
     * Null before startListener and after stopRunning.
     */
    public Servlet getServlet() {
        return mServlet;
    }

    /**
     * Only makes service refuse requests; the server keeps running until stopRunning.
     */
    public void prepareStop() {
        bClosing = true;
    }


}
