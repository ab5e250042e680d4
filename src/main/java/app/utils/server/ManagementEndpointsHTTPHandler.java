package app.utils.server;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.cxf.Bus;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;

/**
 * Hands the management servlet context to the engine's addServant, which mounts it and maps this
 * handler in it as the servlet for the paths no management servlet serves.
 */
public class ManagementEndpointsHTTPHandler extends JettyHTTPHandler {

    private final ServletContextHandler servletContext;

    public ManagementEndpointsHTTPHandler(Bus bus, ServletContextHandler servletContext, String mgmtContextPath) {
        super(bus);
        this.servletContext = servletContext;
        // The path is set here, before addServant mounts the context.
        servletContext.setContextPath(mgmtContextPath);
    }

    @Override
    public ServletContextHandler createContextHandler() {
        // Returns the given context rather than a new one, so servlets already added to it are
        // served.
        return servletContext;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Any path under the management base that no servlet serves gets 404.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
