/*
 * Checks Basic and legacy OIDC authentication on JAX-RS services and on a servlet filter in front
 * of /management/health. start() launches a child JVM that runs ValidationEndpointStub.java with
 * "good-token" as its only known token. It then points validation.endpoint at that JVM, starts one
 * management server and publishes HelloResource three times, each behind a different provider.
 * Before the tests run it waits for the child process to accept connections, and stop() destroys
 * the process.
 */
package app.utils.server;

import static app.utils.server.TestSupport.AUTH;
import static app.utils.server.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;

import app.utils.security.server.legacy.oidc.OidcAccessTokenRSFilter;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceSecurityTest {

    static Process validationEndpoint;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        final int stubPort = TestSupport.freePort();
        // The JDK's own java launcher runs the single source file directly, with the path resolved
        // against the working directory. inheritIO sends the child's output to the test's console.
        validationEndpoint = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ValidationEndpointStub.java", String.valueOf(stubPort), "good-token").inheritIO().start();

        final int port = TestSupport.freePort();
        TestSupport.configure(port,
                "management.endpoints.web.exposure.include", "health",
                "management.endpoints.secured", "false",
                "validation.endpoint", "http://localhost:" + stubPort + "/");
        base = "http://localhost:" + port;

        final Bus bus = BusFactory.getDefaultBus(true);
        final ServletContextHandler context = new ServletContextHandler();
        // The OIDC filter guards /health, and the exposure list is health only, with built-in
        // security off.
        AppJetty.addLegacyOIDCViaFilter(context, "/health");
        TestSupport.startManagement(bus, context, null);

        TestSupport.publish(bus, base + "/basic", AppJetty.getBasicAuthRSProvider());
        TestSupport.publish(bus, base + "/oidc", AppJetty.getLegacyOIDCAuthRSProvider());
        // freePort releases its port, so normally nothing listens at this validation address and
        // every token check fails.
        TestSupport.publish(bus, base + "/unreachable", new OidcAccessTokenRSFilter("http://localhost:" + TestSupport.freePort() + "/"));

        // The loop tries up to 100 times at 100 ms and returns on the first successful connect. If
        // no connect succeeds, start() returns anyway, and the tests then hit a server that is not
        // there.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", stubPort)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() {
        validationEndpoint.destroy();
    }

    @Test
    void basicAuthProviderChecksTheConfiguredUser() throws Exception {
        assertEquals(401, send("GET", base + "/basic/hello").statusCode());
        assertEquals(401, send("GET", base + "/basic/hello", "Authorization", "Basic YWRtaW46d3Jvbmc=").statusCode());

        final var response = send("GET", base + "/basic/hello", "Authorization", AUTH);
        assertEquals(200, response.statusCode());
        // The Basic provider sets the principal to the configured user, so the reply names admin.
        assertEquals("hello admin", response.body());
    }

    @Test
    void oidcFiltersAskTheValidationEndpoint() throws Exception {
        // The JAX-RS provider and the servlet filter are expected to behave the same: a known
        // token passes, and an unknown or missing token gets 401.
        for (String url : new String[] {base + "/oidc/hello", base + "/management/health"}) {
            assertEquals(200, send("GET", url, "Authorization", "Bearer good-token").statusCode(), url);
            assertEquals(401, send("GET", url, "Authorization", "Bearer unknown-token").statusCode(), url);
            assertEquals(401, send("GET", url).statusCode(), url);
        }
        // If the validation endpoint cannot be reached, the request is refused even with a good
        // token.
        assertEquals(401, send("GET", base + "/unreachable/hello", "Authorization", "Bearer good-token").statusCode());
    }
}
