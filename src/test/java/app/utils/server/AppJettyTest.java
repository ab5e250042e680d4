/*
 * Tests AppJetty's TLS handling against real servers on free ports: management endpoints over
 * HTTPS, rewriting addresses to the configured scheme, the plain Jetty path with SSL support, the
 * Camel SSL context builder and credential generation. Settings go in as system properties through
 * TestSupport.configure. The after-each hook clears the SSL properties and reloads, so HTTPS
 * doesn't carry over into the next test. The client trusts the test keystore's own certificate.
 */
package app.utils.server;

import static app.utils.server.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.utils.config.AppConfig;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppJettyTest {

    /**
     * This PKCS12 file, with password changeit, is both the server's keystore and the client's
     * trust store.
     */
    static final String KEYSTORE = "src/test/resources/keystore.p12";
    static HttpClient tlsClient;

    @BeforeAll
    static void trustTheTestKeystore() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // With null key managers the client presents no certificate of its own, and the null
        // random source leaves the default randomness in use.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        tlsClient = HttpClient.newBuilder().sslContext(sslContext).build();
    }

    @AfterEach
    void clearSsl() {
        // Only these two properties are cleared; reload then rebuilds AppConfig and ServerConfig
        // without HTTPS.
        System.clearProperty("security.require-ssl");
        System.clearProperty("server.ssl.key-store");
        AppConfig.reload();
    }

    /**
     * Leaving the endpoints unsecured and exposing only health means requests need no credentials;
     * /svc is the context path the plain Jetty test requests under.
     */
    static void configureSsl(int port, String keyStore) {
        TestSupport.configure(port,
                "security.require-ssl", "true",
                "server.ssl.key-store", keyStore,
                "server.ssl.key-store-password", "changeit",
                "server.ssl.key-store-type", "PKCS12",
                "server.ssl.key-store-alias", "server",
                "management.endpoints.web.exposure.include", "health",
                "management.endpoints.secured", "false",
                "server.servlet.context-path", "/svc");
    }

    @Test
    void httpsServesTheManagementEndpointsAndAProcessedAddress() throws Exception {
        final int port = TestSupport.freePort();
        configureSsl(port, KEYSTORE);
        final Bus bus = BusFactory.getDefaultBus(true);
        // Starts the management endpoints with an empty servlet context on the configured HTTPS
        // port.
        TestSupport.startManagement(bus, new ServletContextHandler(), null);
        assertEquals(200, send(tlsClient, "GET", "https://localhost:" + port + "/management/health").statusCode());
        // TLS settings can't be set on the running connector: no engine is handed out without them
        assertThrows(RuntimeException.class, () -> AppJetty.createServer(bus));

        final int apiPort = TestSupport.freePort();
        // With require-ssl set, processAddress switches the scheme from http to https and keeps
        // host, port and path.
        final String address = AppJetty.processAddress("http://localhost:" + apiPort + "/api");
        assertEquals("https://localhost:" + apiPort + "/api", address);
        TestSupport.publish(bus, "http://localhost:" + apiPort + "/api");
        // The published endpoint answers over TLS at the rewritten address.
        assertEquals("hello", send(tlsClient, "GET", address + "/hello").body());
    }

    @Test
    void processAddressKeepsHttpAndUnparsableAddresses() throws Exception {
        TestSupport.configure(TestSupport.freePort());
        // Without require-ssl an https address goes back to http, and an address containing a
        // space can't be parsed and comes back unchanged.
        assertEquals("http://localhost:1234/api", AppJetty.processAddress("https://localhost:1234/api"));
        assertEquals("http://local host/api", AppJetty.processAddress("http://local host/api"));
    }

    @Test
    void deprecatedPlainJettyPathServesOverHttps() throws Exception {
        final int port = TestSupport.freePort();
        configureSsl(port, KEYSTORE);
        final Server server = AppJetty.createServer();
        final ServletContextHandler context = new ServletContextHandler();
        AppJetty.addCxfJaxRSServlet(context, HelloResource.class.getName());
        server.setHandler(context);
        // SSL support is added after the handler is set and before start, and the request then
        // reaches the resource under /svc over HTTPS.
        AppJetty.addSSLSupport(server);
        server.start();
        try {
            assertEquals("hello", send(tlsClient, "GET", "https://localhost:" + port + "/svc/hello").body());
        } finally {
            server.stop();
        }

        // Camel resolves a keystore without a scheme on the classpath
        configureSsl(port, "keystore.p12");
        assertNotNull(AppJetty.buildSSLContext().createSSLContext(new DefaultCamelContext()));

        configureSsl(port, "missing.p12");
        // A missing keystore makes addSSLSupport throw rather than leave the server without TLS.
        assertThrows(RuntimeException.class, () -> AppJetty.addSSLSupport(new Server()));

        System.clearProperty("security.require-ssl");
        // With require-ssl cleared, buildSSLContext returns null.
        assertNull(AppJetty.buildSSLContext());
    }

    @Test
    void generatedCredentialsFillOnlyWhatIsMissing() throws Exception {
        TestSupport.configure(TestSupport.freePort(), "security.user.password", "");
        // An empty password counts as missing, so one is generated, and the unset name is filled
        // with admin on this call.
        AppJetty.generateUserNameAndPassword();
        assertEquals("admin", AppConfig.getString("security.user.name"));
        final String generated = AppConfig.getString("security.user.password");
        assertNotEquals("", generated);

        // On this second call an empty name becomes user, while the password generated before is
        // kept.
        System.setProperty("security.user.name", "");
        AppJetty.generateUserNameAndPassword();
        assertEquals("user", AppConfig.getString("security.user.name"));
        assertEquals(generated, AppConfig.getString("security.user.password"));
    }
}
