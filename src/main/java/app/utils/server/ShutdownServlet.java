package app.utils.server;

import java.io.IOException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST answers, then stops the Camel context, if any, and the server.
 */
public class ShutdownServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ShutdownServlet.class);

    private final transient CamelContext camelContext;
    private final transient JettyHTTPServerEngine serverEngine;

    public ShutdownServlet(CamelContext camelContext, JettyHTTPServerEngine serverEngine) {
        this.camelContext = camelContext;
        this.serverEngine = serverEngine;
    }

    /**
     * Only POST is handled. Other methods get HttpServlet's default refusal.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        // Closing the writer completes the response before the server stops.
        response.getWriter().write("{\"status\":\"shutting down\"}");
        response.getWriter().close();

        // Stopped from another thread, so this request can complete first.
        new Thread(() -> {
            try {
                if (camelContext != null) {
                    // Camel stops before the server, so its routes end while the connectors still
                    // exist.
                    camelContext.stop();
                }
                serverEngine.getServer().stop();
            } catch (Exception e) {
                // The caller already has its answer, so a failure here is only logged.
                LOG.error("Shutdown failed", e);
            }
        }, "shutdown").start();
    }
}
