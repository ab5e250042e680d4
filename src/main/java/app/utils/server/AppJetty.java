/*
 * Static helpers that build, secure and start an embedded Jetty server driven by a CXF bus, and
 * mount management servlets on it. createServer(Bus) takes the Jetty engine factory from the bus,
 * registers TLS settings for the configured host and port when the protocol is HTTPS, and then
 * creates the engine. startServer then attaches a request log, thread-pool settings and a
 * management handler, and ties the servlet context's lifecycle to the engine's Jetty server.
 * addMgmtEndpoints fills that context with servlets chosen by configuration, each optionally
 * behind a basic-auth filter. The class holds no state apart from its logger; all settings come
 * from AppConfig, ServerConfig and the CXF bus.
 */
package app.utils.server;

import app.utils.config.AppConfig;
import app.utils.config.ServerConfig;
import app.utils.security.server.basic.BasicHttpAuthFilter;
import app.utils.security.server.legacy.oidc.OidcAccessTokenRSFilter;
import app.utils.security.server.legacy.oidc.OidcAccessTokenServletFilter;
import app.utils.server.management.info.InfoServlet;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettySslHandshakeMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.servlet.jakarta.exporter.MetricsServlet;
import io.prometheus.jmx.BuildInfoCollector;
import io.prometheus.jmx.JmxCollector;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.UUID;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.camel.CamelContext;
import org.apache.camel.support.jsse.KeyManagersParameters;
import org.apache.camel.support.jsse.KeyStoreParameters;
import org.apache.camel.support.jsse.SSLContextParameters;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.jaxrs.provider.dom4j.DOM4JProvider;
import org.apache.cxf.jaxrs.security.JAASAuthenticationFilter;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.apache.cxf.metrics.MetricsFeature;
import org.apache.cxf.metrics.codahale.CodahaleMetricsProvider;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.cxf.transport.http_jetty.ThreadingParameters;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlets.CrossOriginFilter;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.AsyncRequestLogWriter;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jolokia.server.core.http.AgentServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppJetty {

    private static final Logger LOG = LoggerFactory.getLogger(AppJetty.class);

    @Deprecated
    public static org.eclipse.jetty.server.Server createServer() {
        // Builds a plain Jetty server with a default connector on the configured port only; it is
        // not connected to any CXF engine.
        final int webPort = ServerConfig.getPort();

        return new org.eclipse.jetty.server.Server(webPort);
    }

    @Deprecated
    public static void addCxfJaxRSServlet(ServletContextHandler servletContext, String applicationClassName) {

        // The CXF servlet runs without Spring and reads its service classes and providers from the
        // init parameters set below.
        final ServletHolder cxfServletHolder = new ServletHolder(new CXFNonSpringJaxrsServlet());
        cxfServletHolder.setInitParameter("jaxrs.serviceClasses", applicationClassName);
        cxfServletHolder.setInitParameter("jaxrs.providers", DOM4JProvider.class.getName());
        servletContext.addServlet(cxfServletHolder, ServerConfig.getServletContextPath() + "/*");
    }

    public static JettyHTTPServerEngine createServer(Bus cxfBus) {
        
        // The factory is an extension of the given bus, so the engine it creates belongs to that
        // bus and not to the default one.
        final JettyHTTPServerEngineFactory serverEngineFactory =
                                    cxfBus.getExtension(JettyHTTPServerEngineFactory.class);

        // The comparison ignores case, so "HTTPS" and "https" both switch on TLS; any other value
        // leaves the port without TLS settings.
        if (HttpScheme.HTTPS.toString().equalsIgnoreCase(ServerConfig.getProtocol())) {

            final TLSServerParameters params = ServerConfig.getTLSConfig();
            
            try {
                // A failure here is fatal, so no engine is created without these TLS settings.
                serverEngineFactory.setTLSServerParametersForPort(ServerConfig.getHost(), ServerConfig.getPort(), params);
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(String.format("Setting SSL/TLS for port %d resulted in exception", ServerConfig.getPort()), e);
            }
        }

        try {
            // The configured protocol is passed through, so the engine matches the TLS decision
            // made above; checked failures are rethrown unchecked so startup halts.
            return serverEngineFactory.createJettyHTTPServerEngine(ServerConfig.getHost(), ServerConfig.getPort(), ServerConfig.getProtocol());
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(String.format("Creatng Jetty server at %s://%s:%s resulted in exception", ServerConfig.getProtocol(), ServerConfig.getHost(), ServerConfig.getPort()), e);
        }
    }

    public static void startServer(Bus cxfBus, JettyHTTPServerEngine serverEngine, ServletContextHandler servletContext) {

        // The handler serves the servlet context's servlets below the management context path once
        // it is added as a servant further down.
        final JettyHTTPHandler jettyHttpHandler = new ManagementEndpointsHTTPHandler(cxfBus, servletContext, ServerConfig.getMgmtContextPath());

        final URL mgmtUrl;

        try {
            // Everything after this parse sits in the same try block, so a malformed prefix skips
            // the request log, the thread settings, the servant and the context wiring, and only
            // logs an error.
            mgmtUrl = new URL(ServerConfig.getMgmtEndpointsPrefix());
            final AsyncRequestLogWriter requestLogWriter = new AsyncRequestLogWriter();
            // The defaults append to request.log and keep one day of rotated files.
            requestLogWriter.setAppend(AppConfig.getBoolean("server.requestLog.append", Boolean.TRUE));
            requestLogWriter.setFilename(AppConfig.getString("server.requestLog.file", "request.log"));
            requestLogWriter.setRetainDays(AppConfig.getInt("server.requestLog.retainDays", 1));

            // The default format logs client address, user, time, request line, status, bytes
            // sent, referer and user agent.
            final String logFormat = AppConfig.getString("server.requestLog.format", "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\"");

            final CustomRequestLog customRequestLog = new CustomRequestLog(requestLogWriter, logFormat);

            // Registered as a managed bean of the context, so the log starts and stops with the
            // context.
            servletContext.addManaged(customRequestLog);

            final ThreadingParameters threadingParameters = new ThreadingParameters();
            // The defaults are at most 200 and at least 8 threads.
            threadingParameters.setMaxThreads(AppConfig.getInt("jetty.threadPool.maxThreads", 200));
            threadingParameters.setMinThreads(AppConfig.getInt("jetty.threadPool.minThreads", 8));
            final String threadNamePrefix = AppConfig.getString("jetty.threadPool.threadNamePrefix");
            // With no configured prefix, the engine keeps its own thread names.
            if (null != threadNamePrefix) {
                threadingParameters.setThreadNamePrefix(threadNamePrefix);
            }

            // Thread settings are applied before the servant is added, which may be the point at
            // which the engine builds its Jetty server.
            serverEngine.setThreadingParameters(threadingParameters);

            serverEngine.addServant(mgmtUrl, jettyHttpHandler);

            // The request log is set on the Jetty server that the engine owns, so it records every
            // request, not only management ones.
            serverEngine.getServer().setRequestLog(customRequestLog);
            servletContext.setServer(serverEngine.getServer());

            // Adding the context as a managed bean of the server makes it start and stop together
            // with the server.
            serverEngine.getServer().addManaged(servletContext);

        } catch (MalformedURLException e) {
            LOG.error(String.format("Converting %s to URL resulted in exception - management endpoints will not be available", ServerConfig.getMgmtEndpointsPrefix()), e);
        }
    }

    public static void addMgmtEndpoints(JettyHTTPServerEngine serverEngine, ServletContextHandler servletContext, boolean includePrometheus) {
       // Passes a null Camel context, so the liveness, readiness, info and shutdown servlets are
       // built without one.
       addMgmtServlets(null, serverEngine, servletContext, includePrometheus);
    }

    public static void addMgmtEndpoints(CamelContext camelContext, JettyHTTPServerEngine serverEngine, ServletContextHandler servletContext, boolean includePrometheus) {
        addMgmtServlets(camelContext, serverEngine, servletContext, includePrometheus);
     }

    protected static void addMgmtServlets(CamelContext camelContext, JettyHTTPServerEngine serverEngine, ServletContextHandler servletContext, boolean includePrometheus) {

        // Protection is on unless management.endpoints.secured is set to false.
        final boolean addAuth = AppConfig.getBoolean("management.endpoints.secured", Boolean.TRUE);

        // Names not matched below are ignored without an error; a name listed twice registers its
        // servlet twice.
        for (String endpointToAdd : ServerConfig.getMgmtEndpointsToAdd()) {

            if ("jolokia".equals(endpointToAdd)) {

                // Jolokia takes no auth flag, because addJolokiaServlet always adds basic
                // authentication.
                addJolokiaServlet(servletContext);
            } else if (includePrometheus && "prometheus".equals(endpointToAdd)) {

                addPrometheusServlet(servletContext, addAuth);
            } else if ("health".equals(endpointToAdd)) {

                // The single "health" entry mounts two endpoints, "/health" for liveness and
                // "/ready" for readiness.
                addServlet(servletContext, new LivenessServlet(camelContext), "health", addAuth);
                addServlet(servletContext, new ReadinessServlet(camelContext), "ready", addAuth);

            } else if ("info".equals(endpointToAdd)) {
            	
            	addServlet(servletContext, new InfoServlet(camelContext), "info", addAuth);
            } else if ("shutdown".equals(endpointToAdd)) {

                // Shutdown is always protected, whatever management.endpoints.secured says, and it
                // receives the engine it acts on.
                addServlet(servletContext, new ShutdownServlet(camelContext, serverEngine), "shutdown", true);
            }
        }
    }
    
    public static void addJolokiaServlet(ServletContextHandler servletContext) {

        final ServletHolder jolokiaServlet = new ServletHolder("jolokia", AgentServlet.class);

        final String suffix = String.format("/%s/*", "jolokia");
        servletContext.addServlet(jolokiaServlet, suffix);
        
        // always secure Jolokia JMX endpoint
        addBasicAuthentication(servletContext, suffix);
    }
    
    public static void addPrometheusServlet(ServletContextHandler servletContext, boolean addAuth) {
        
        // This is the process-wide default registry, so every collector registered here is also
        // visible to any other code that reads defaultRegistry.
        final CollectorRegistry collectorRegistry = CollectorRegistry.defaultRegistry;
        
        // The meter registry writes into the given collector registry, so Micrometer meters and
        // the collectors registered below are exported together.
        final PrometheusMeterRegistry meterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, collectorRegistry, Clock.SYSTEM);
        
        new UptimeMetrics().bindTo(meterRegistry);
        new ProcessorMetrics().bindTo(meterRegistry);
        new FileDescriptorMetrics().bindTo(meterRegistry);
        new DiskSpaceMetrics(new File(".")).bindTo(meterRegistry);
        new JvmMemoryMetrics().bindTo(meterRegistry);
        new JvmThreadMetrics().bindTo(meterRegistry);
        new ClassLoaderMetrics().bindTo(meterRegistry);
        
        // The GC, heap-pressure and Log4j2 binders are kept in variables so they can be handed to
        // the resource manager below.
        final JvmGcMetrics jvmGcMetrics = new JvmGcMetrics();
        jvmGcMetrics.bindTo(meterRegistry);
        
        final JvmHeapPressureMetrics jvmHeapPressureMetrics = new JvmHeapPressureMetrics();
        jvmHeapPressureMetrics.bindTo(meterRegistry);
        
        final Log4j2Metrics log4j2Metrics = new Log4j2Metrics();
        log4j2Metrics.bindTo(meterRegistry);
        
        new JettyConnectionMetrics(meterRegistry);
        new JettySslHandshakeMetrics(meterRegistry);
        
        new BuildInfoCollector().register(collectorRegistry);

        final String sourceFileLocation = "config/jmx-prometheus.yaml";
        
        // The JMX rules file is loaded from the classpath; when it is missing, or parsing throws,
        // only an error is logged and the servlet is still mounted without JMX metrics.
        try (InputStream resourceAsStream = AppJetty.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {
            if (resourceAsStream != null) {
                new JmxCollector(resourceAsStream).register(collectorRegistry);
            } else {
                LOG.error("Failed to load file " + sourceFileLocation + ", Prometheus JMX metrics collector will not be registered");
            }
        } catch (Exception e) {
            LOG.error("Failed to initialize Prometheus JMX metrics collector", e);
        }

        // The three binders kept above are handed to the manager, which is registered as an event
        // listener on the context.
        final ServletResourceManager resourceManager = new ServletResourceManager(jvmGcMetrics, jvmHeapPressureMetrics, log4j2Metrics);
        servletContext.addEventListener(resourceManager);

        // The servlet exposes the same collector registry that the meter registry was built on, so
        // it serves the JVM, system, build-info and JMX metrics.
        final ServletHolder prometheusServlet = new ServletHolder("prometheus", new MetricsServlet(meterRegistry.getPrometheusRegistry()));

        // The mapping "/prometheus" is exact, with no wildcard, so sub-paths are not routed to
        // this servlet.
        final String suffix = String.format("/%s", "prometheus");
        servletContext.addServlet(prometheusServlet, suffix);
        
        if (addAuth) {
            addBasicAuthentication(servletContext, suffix);
        }
    }

    public static void addServlet(ServletContextHandler servletContext, HttpServlet servlet, String mgmtEndpoint, boolean addAuth) {
        
        final ServletHolder mgmtServlet = new ServletHolder(servlet);

        // Builds an exact mapping from the endpoint name; for example, "info" becomes "/info", and
        // the auth filter guards that same exact path.
        final String suffix = String.format("/%s", mgmtEndpoint);
        servletContext.addServlet(mgmtServlet, suffix);

        if (addAuth) {
            addBasicAuthentication(servletContext, suffix);
        }
    }
    
    public static void addJmxManagement(Bus cxfBus) {
        
        // Registers a CXF metrics feature backed by a Codahale provider on the bus, so metrics are
        // collected for that bus's services.
        final CodahaleMetricsProvider provider = new CodahaleMetricsProvider(cxfBus);
        final MetricsFeature metricsFeature = new MetricsFeature(provider);
        cxfBus.getFeatures().add(metricsFeature);
    }

    public static void addCrossOriginFilter(ServletContextHandler servletContext) {

        final FilterHolder holder = new FilterHolder(CrossOriginFilter.class);
        holder.setName("cross-origin");

        // The filter covers every path but only direct requests; with no init parameters,
        // CrossOriginFilter keeps its default settings.
        servletContext.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }
    
    public static void addBasicAuthentication(ServletContextHandler servletContext, final String constraintPath) {

        // Each call adds a new filter instance, so protecting several paths adds several filters.
        final BasicHttpAuthFilter filter = new BasicHttpAuthFilter();
        final FilterHolder filterHolder = new FilterHolder(filter);
        // REQUEST and FORWARD are both matched, so a request forwarded to the protected path is
        // also checked; include and error dispatches are not.
        servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
    }

    public static void addLegacyOIDCViaFilter(ServletContextHandler servletContext, final String constraintPath) {

        // The filter is given the token validation endpoint read from validation.endpoint.
        final OidcAccessTokenServletFilter filter = new OidcAccessTokenServletFilter(AppConfig.getString("validation.endpoint"));
        final FilterHolder filterHolder = new FilterHolder(filter);
        servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
    }

    public static JAASAuthenticationFilter getBasicAuthRSProvider() {
        final JAASAuthenticationFilter jaas = new JAASAuthenticationFilter();
        // The context name "jetty" is the name the filter passes to the login configuration below.
        jaas.setContextName("jetty");

        final Configuration jaasConfig = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The configuration ignores the requested name and always returns one REQUIRED
                // login module with empty options, so every login goes through that module alone.
                return new AppConfigurationEntry[]{new AppConfigurationEntry("app.utils.security.server.basic.JaasBasicAuthLoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<>())};
            }
        };
        jaas.setLoginConfig(jaasConfig);

        return jaas;
    }

    public static OidcAccessTokenRSFilter getLegacyOIDCAuthRSProvider() {
        // A JAX-RS counterpart to the servlet filter, using the same validation.endpoint setting.
        return new OidcAccessTokenRSFilter(AppConfig.getString("validation.endpoint"));
    }

    public static String processAddress(String url) {

        // Starts as the input, so a URI that fails to parse or build is returned unchanged.
        String address = url;

        try {
            URIBuilder uriBuilder = new URIBuilder(url);

            String protocol = ServerConfig.getProtocol();
            uriBuilder.setScheme(protocol);
            address = uriBuilder.build().toString();

            //we need to configure SSL/TLS on the port used
            if (HttpScheme.HTTPS.toString().equalsIgnoreCase(protocol)) {

                // Passing true creates the default bus if none exists yet, so TLS settings land on
                // the default bus's engine factory.
                Bus cxfBus = BusFactory.getDefaultBus(true);
                JettyHTTPServerEngineFactory serverEngineFactory = cxfBus.getExtension(JettyHTTPServerEngineFactory.class);

                // URIBuilder returns -1 when the address has no explicit port.
                int port = uriBuilder.getPort();

                //get port-based engine
                JettyHTTPServerEngine ref = serverEngineFactory.retrieveJettyHTTPServerEngine(port);

                // TLS settings are registered only when no engine exists for the port or when the
                // existing engine has none, so an engine that already has TLS parameters keeps
                // them.
                if (null == ref || (null != ref && null == ref.getTlsServerParameters())) {
                    final TLSServerParameters params = ServerConfig.getTLSConfig();
                    serverEngineFactory.setTLSServerParametersForPort(port, params);
                }
            }
        } catch (URISyntaxException e) {
            LOG.error(String.format("Failed to create URI from %s, SSL/TLS support won't be added and startup errors may occur", url), e);
        } catch (IOException | GeneralSecurityException e) {
            // A TLS failure is only logged, and the address already rewritten to the new scheme is
            // still returned.
            LOG.error(String.format("Setting SSL/TLS for %s resulted in exception, startup errors may occur", url), e);
        }

        return address;
    }

    @Deprecated
    public static void addSSLSupport(org.eclipse.jetty.server.Server server) {

        // With security.require-ssl unset or false, the server is left untouched.
        if (AppConfig.getBoolean("security.require-ssl", false)) {

            HttpConfiguration https_config = new HttpConfiguration();
            https_config.setSecureScheme("https");
            // The secure port is the same configured port that the HTTPS connector below listens
            // on.
            https_config.setSecurePort(ServerConfig.getPort());

            SecureRequestCustomizer src = new SecureRequestCustomizer();
            https_config.addCustomizer(src);

            final File keystoreFile = Paths.get(AppConfig.getString("server.ssl.key-store")).toFile();
            // A missing keystore file stops setup with an unchecked exception before any connector
            // is changed.
            if (!keystoreFile.exists()) {
                throw new RuntimeException("Could not setup keystore {} file not found" + keystoreFile.getAbsolutePath());
            }

            final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
            sslContextFactory.setKeyStorePassword(AppConfig.getString("server.ssl.key-store-password"));
            sslContextFactory.setKeyStoreType(AppConfig.getString("server.ssl.key-store-type"));
            sslContextFactory.setCertAlias(AppConfig.getString("server.ssl.key-store-alias"));

            try {
                // Starting the factory here loads the keystore right away, so a bad password, type
                // or alias fails at this point rather than on the first connection.
                sslContextFactory.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            ServerConnector https = new ServerConnector(server,
                    new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                    new HttpConnectionFactory(https_config));
            https.setPort(ServerConfig.getPort());
            https.setHost(ServerConfig.getHost());

            // Replaces all existing connectors with the single HTTPS one, so a plain HTTP
            // connector created with the server is dropped.
            server.setConnectors(new Connector[]{https});
        }
    }

    @Deprecated
    public static SSLContextParameters buildSSLContext() {

        // Stays null when SSL is not required, so callers must handle a null result.
        SSLContextParameters sslContextParameters = null;

        if (AppConfig.getBoolean("security.require-ssl", false)) {

            KeyStoreParameters keyStoreParameters = new KeyStoreParameters();
            keyStoreParameters.setResource(AppConfig.getString("server.ssl.key-store"));
            keyStoreParameters.setPassword(AppConfig.getString("server.ssl.key-store-password"));

            KeyManagersParameters keyManagersParameters = new KeyManagersParameters();
            keyManagersParameters.setKeyStore(keyStoreParameters);
            // The keystore password is reused as the key password.
            keyManagersParameters.setKeyPassword(AppConfig.getString("server.ssl.key-store-password"));

            sslContextParameters = new SSLContextParameters();
            sslContextParameters.setKeyManagers(keyManagersParameters);

            sslContextParameters.setCertAlias(AppConfig.getString("server.ssl.key-store-alias"));
        }

        return sslContextParameters;
    }

    public static void generateUserNameAndPassword() {

        String currentUser = AppConfig.getString("security.user.name");

        boolean doReload = false;

        // An empty or null user name is replaced with "user", set as a system property and marked
        // for reload.
        if (StringUtils.isEmpty(currentUser)) {
            currentUser = "user";
            System.setProperty("security.user.name", currentUser);

            doReload = true;
            LOG.warn("username is not available, generating");
        }

        String currentPassword = AppConfig.getString("security.user.password");
        if (StringUtils.isEmpty(currentPassword)) {

            // A random UUID serves as the password, and the warning below prints it together with
            // the user name.
            currentPassword = UUID.randomUUID().toString();
            System.setProperty("security.user.password", currentPassword);
            doReload = true;
            LOG.warn("password is not available, generating");

            LOG.warn(String.format("%n%nUsing generated security credentials %nusername: %s %npassword: %s%n%nThis generated password is for development use only. %nYour security configuration must be updated before running your application in production.%n", currentUser, currentPassword));
        }

        // Reload runs only when a property was set, so the new system properties can be read back
        // through AppConfig.
        if (doReload) {
            AppConfig.reload();
        }
    }    
}
