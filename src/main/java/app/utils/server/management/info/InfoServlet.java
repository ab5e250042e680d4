/*
 * GET handler that builds a JSON object from every configuration key under the info prefix, each
 * mapped to its string value. When a Camel context was supplied, it also adds that context's name,
 * version and status.
 */
package app.utils.server.management.info;

import java.io.IOException;
import java.util.Iterator;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.utils.config.AppConfig;

import org.apache.camel.CamelContext;
import org.jolokia.json.JSONObject;

/**
 * Answers the configuration's info.* keys, and the Camel context's name, version and status when
 * there is one.
 */
public class InfoServlet extends HttpServlet {

    private final transient CamelContext camelContext;

    public InfoServlet(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final JSONObject info = new JSONObject();
        // The keys come back as full names, since each is passed unchanged to AppConfig.getString,
        // so a key such as info.app.name appears under that same name in the output.
        final Iterator<String> keys = AppConfig.getCfg().getKeys("info");
        while (keys.hasNext()) {
            final String key = keys.next();
            info.put(key, AppConfig.getString(key));
        }
        if (camelContext != null) {
            info.put("camel.name", camelContext.getName());
            info.put("camel.version", camelContext.getVersion());
            // The status is written as the enum constant's name, such as Started.
            info.put("camel.status", camelContext.getStatus().name());
        }
        response.setContentType("application/json");
        response.getWriter().write(info.toJSONString());
    }
}
