/*
 * Health servlet whose GET answers a JSON status decided by isUp(): 200 with UP or 503 with DOWN.
 * Subclasses override only isUp().
 */
package app.utils.server;

import java.io.IOException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;

/**
 * UP while the Camel context, if any, is not stopped.
 */
public class LivenessServlet extends HttpServlet {

    protected final transient CamelContext camelContext;

    public LivenessServlet(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    protected boolean isUp() {
        // With no Camel context the servlet always reports UP.
        return camelContext == null || !camelContext.isStopped();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final boolean up = isUp();
        response.setStatus(up ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        response.setContentType("application/json");
        // Example: a stopped context gives 503 and {"status":"DOWN"}.
        response.getWriter().write(String.format("{\"status\":\"%s\"}", up ? "UP" : "DOWN"));
    }
}
