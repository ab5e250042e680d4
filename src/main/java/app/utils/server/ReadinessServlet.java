package app.utils.server;

import org.apache.camel.CamelContext;

/**
 * UP once the Camel context, if any, is started.
 */
public class ReadinessServlet extends LivenessServlet {

    public ReadinessServlet(CamelContext camelContext) {
        super(camelContext);
    }

    @Override
    protected boolean isUp() {
        // Stricter than liveness. A context that is still starting is live but not ready.
        return camelContext == null || camelContext.isStarted();
    }
}
