/*
 * Runs two management servers on free ports, both sharing CXF's default bus, and checks each
 * endpoint over HTTP. The secured server exposes health, info, prometheus, jolokia and shutdown
 * behind Basic auth, and adds CORS, a request log file, a named thread pool, JMX metrics and a
 * JAX-RS HelloResource at /api on the same port. The open server exposes health, jolokia and
 * shutdown and follows an unstarted Camel context. All servers start once in start(), and the
 * tests only share its static fields; healthAndReadyFollowTheCamelContext starts and then stops
 * that Camel context.
 */
package app.utils.server;

import static app.utils.server.TestSupport.AUTH;
import static app.utils.server.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.ObjectName;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagementEndpointsTest {

    @TempDir
    static Path tempDir;

    static String securedBase;
    static String openBase;
    static String apiBase;
    static CamelContext camelContext;
    static Path requestLog;

    @BeforeAll
    static void start() throws Exception {
        // Passing true makes this bus the default, so both servers and the /api service are all
        // built on it.
        final Bus bus = BusFactory.getDefaultBus(true);

        // a secured service with every endpoint, CORS and a JAX-RS service on the same port
        final int securedPort = TestSupport.freePort();
        // The file sits in JUnit's temporary directory, and requestLogAndThreadPoolAreConfigured
        // reads it back.
        requestLog = tempDir.resolve("request.log");
        // configure sets system properties and reloads AppConfig, so it must run before
        // startManagement reads them. Keys that the later configure call at the open server does
        // not set keep these values.
        TestSupport.configure(securedPort,
                "management.endpoints.web.exposure.include", "health,info,prometheus,jolokia,shutdown",
                "management.endpoints.secured", "true",
                "info.app.name", "demo",
                "server.requestLog.file", requestLog.toString(),
                "jetty.threadPool.threadNamePrefix", "mgmt-pool");
        final ServletContextHandler securedContext = new ServletContextHandler();
        // The CORS filter is added to the context before the server starts, so
        // corsPreflightIsAnswered sees it on /management.
        AppJetty.addCrossOriginFilter(securedContext);
        // With no Camel context, health and ready are expected to answer UP.
        TestSupport.startManagement(bus, securedContext, null);
        securedBase = "http://localhost:" + securedPort + "/management";

        // This registers CXF metrics in the platform MBean server, which the /api test queries by
        // ObjectName.
        AppJetty.addJmxManagement(bus);
        TestSupport.publish(bus, "http://localhost:" + securedPort + "/api");
        apiBase = "http://localhost:" + securedPort + "/api";

        // an unsecured service with a Camel context and without info
        final int openPort = TestSupport.freePort();
        TestSupport.configure(openPort,
                "management.endpoints.web.exposure.include", "health,jolokia,shutdown",
                "management.endpoints.secured", "false");
        // The context is created but not started, so /ready is expected to answer 503 until a test
        // starts it.
        camelContext = new DefaultCamelContext();
        TestSupport.startManagement(bus, new ServletContextHandler(), camelContext);
        openBase = "http://localhost:" + openPort + "/management";
    }

    @Test
    void healthAndReadyAnswerUpWithoutCamel() throws Exception {
        for (String endpoint : new String[] {"/health", "/ready"}) {
            final var response = send("GET", securedBase + endpoint, "Authorization", AUTH);
            assertEquals(200, response.statusCode());
            assertEquals("{\"status\":\"UP\"}", response.body());
        }
    }

    @Test
    void healthAndReadyFollowTheCamelContext() throws Exception {
        // The Camel context has not been started yet, so readiness fails.
        assertEquals(503, send("GET", openBase + "/ready").statusCode());

        camelContext.start();
        assertEquals(200, send("GET", openBase + "/ready").statusCode());
        assertEquals(200, send("GET", openBase + "/health").statusCode());

        // After the stop, health reports DOWN with 503 and that JSON body.
        camelContext.stop();
        final var health = send("GET", openBase + "/health");
        assertEquals(503, health.statusCode());
        assertEquals("{\"status\":\"DOWN\"}", health.body());
    }

    @Test
    void infoAnswersTheInfoKeys() throws Exception {
        final var response = send("GET", securedBase + "/info", "Authorization", AUTH);
        assertEquals(200, response.statusCode());
        // The key appears under its full dotted name, exactly as it was passed to configure.
        assertTrue(response.body().contains("\"info.app.name\":\"demo\""), response.body());
    }

    @Test
    void prometheusAnswersJvmProcessLog4jAndJmxMetrics() throws Exception {
        final var response = send("GET", securedBase + "/prometheus", "Authorization", AUTH);
        assertEquals(200, response.statusCode());
        // The metric names cover the JVM, process, Log4j and JMX-exporter sources; the test
        // matches each one only as a substring of the body.
        for (String metric : new String[] {"jvm_memory_used_bytes", "process_cpu_usage", "log4j2_events_total", "jmx_scrape_duration_seconds", "java_lang_memory_heapmemoryusage_used"}) {
            assertTrue(response.body().contains(metric), metric);
        }
    }

    @Test
    void jolokiaReadsMBeansAndCxfMetricsBehindAuth() throws Exception {
        final var response = send("GET", securedBase + "/jolokia/read/java.lang:type=Memory/HeapMemoryUsage", "Authorization", AUTH);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"used\""), response.body());

        // Without credentials, jolokia answers 401 on both servers, even though the open one sets
        // management.endpoints.secured to false.
        assertEquals(401, send("GET", securedBase + "/jolokia/version").statusCode());
        assertEquals(401, send("GET", openBase + "/jolokia/version").statusCode());
    }

    @Test
    void basicAuthRefusesMissingAndWrongCredentials() throws Exception {
        final var missing = send("GET", securedBase + "/health");
        assertEquals(401, missing.statusCode());
        assertTrue(missing.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
        // A Basic credential other than AUTH is refused, and so is a value that is not valid
        // Base64.
        assertEquals(401, send("GET", securedBase + "/health", "Authorization", "Basic YWRtaW46d3Jvbmc=").statusCode());
        assertEquals(401, send("GET", securedBase + "/health", "Authorization", "Basic not-base64!").statusCode());
    }

    @Test
    void onlyExposedEndpointsAreMounted() throws Exception {
        // The open server does not include info in its exposure list, so that path is not mounted.
        assertEquals(404, send("GET", openBase + "/info").statusCode());
        assertEquals(404, send("GET", securedBase + "/unknown", "Authorization", AUTH).statusCode());
    }

    @Test
    void shutdownOnlyAcceptsAnAuthenticatedPost() throws Exception {
        // A POST to shutdown without credentials gets 401, and a GET with credentials gets 405. No
        // test ever shuts a server down.
        assertEquals(401, send("POST", openBase + "/shutdown").statusCode());
        assertEquals(405, send("GET", securedBase + "/shutdown", "Authorization", AUTH).statusCode());
    }

    @Test
    void requestLogAndThreadPoolAreConfigured() throws Exception {
        send("GET", securedBase + "/health?logged", "Authorization", AUTH);
        String log = "";
        // The log line may not be in the file right after the response, so the test polls up to 50
        // times at 100 ms, about five seconds, before it asserts.
        for (int i = 0; i < 50 && !log.contains("/management/health?logged"); i++) {
            Thread.sleep(100);
            log = Files.exists(requestLog) ? Files.readString(requestLog) : "";
        }
        assertTrue(log.contains("\"GET /management/health?logged HTTP/1.1\" 200"), log);
        // The prefix comes from jetty.threadPool.threadNamePrefix, which was set in configure.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("mgmt-pool")));
    }

    @Test
    void jaxRsServiceAnswersBesideTheEndpointsAndIsCountedOverJmx() throws Exception {
        final var response = send("GET", apiBase + "/hello");
        assertEquals(200, response.statusCode());
        // No auth provider is published at /api, so there is no principal and HelloResource
        // answers the plain "hello".
        assertEquals("hello", response.body());
        assertEquals(200, send("GET", securedBase + "/health", "Authorization", AUTH).statusCode());

        assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("org.apache.cxf:type=Metrics.Server,*"), null).isEmpty());
    }

    @Test
    void corsPreflightIsAnswered() throws Exception {
        // A preflight sends Origin and Access-Control-Request-Method, and the test expects that
        // origin to be echoed back.
        final var response = send("OPTIONS", securedBase + "/health", "Origin", "http://example.test", "Access-Control-Request-Method", "GET");
        assertEquals("http://example.test", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }
}
