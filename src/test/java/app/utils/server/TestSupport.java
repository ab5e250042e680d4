/*
 * Provides shared test helpers. configure sets system properties and reloads AppConfig, and
 * startManagement builds a server in the order create, add endpoints, start. publish puts a
 * HelloResource behind the given providers at a server address, and send issues HTTP/1.1 requests
 * with no body. Tests call configure first so the other helpers see the new port and keys.
 */
package app.utils.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import app.utils.config.AppConfig;

import org.apache.cxf.Bus;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;

/** Starts engines as AppMain joins them and sends requests to them. */
final class TestSupport {

    /**
     * These are the same user and password that configure sets, so this header passes Basic auth.
     */
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));

    /**
     * HTTP/1.1 is forced, which the request-log test relies on, since it expects "HTTP/1.1" in the
     * logged line.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private TestSupport() {
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS choose a port. The socket closes on return, so another process could
        // take that port before the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Configures the port, the credentials and the given key-value pairs, then reloads AppConfig. */
    static void configure(int port, String... keyValues) {
        System.setProperty("server.port", String.valueOf(port));
        System.setProperty("security.user.name", "admin");
        System.setProperty("security.user.password", "secret");
        // keyValues holds alternating keys and values; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            System.setProperty(keyValues[i], keyValues[i + 1]);
        }
        AppConfig.reload();
    }

    /** createServer, the management endpoints and startServer, as AppMain joins them. */
    static void startManagement(Bus bus, ServletContextHandler context, org.apache.camel.CamelContext camelContext) {
        final JettyHTTPServerEngine engine = AppJetty.createServer(bus);
        AppJetty.addMgmtEndpoints(camelContext, engine, context, true);
        AppJetty.startServer(bus, engine, context);
    }

    /** Publishes a HelloResource at the processed address, behind the given providers. */
    static void publish(Bus bus, String address, Object... providers) {
        final JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setBus(bus);
        factory.setAddress(AppJetty.processAddress(address));
        factory.setServiceBean(new HelloResource());
        // List.of takes an empty array and gives no providers; a null element throws
        // NullPointerException.
        factory.setProviders(List.of(providers));
        factory.create();
    }

    static HttpResponse<String> send(HttpClient client, String method, String url, String... headers) throws IOException, InterruptedException {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
        // HttpRequest.Builder.headers rejects an empty array, so it is called only when at least
        // one name-value pair is given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> send(String method, String url, String... headers) throws IOException, InterruptedException {
        return send(CLIENT, method, url, headers);
    }
}
