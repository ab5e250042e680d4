package app.utils.server;

import app.utils.config.CommandLineConfigHandler;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;

/**
 * Starts the service: the management endpoints on the configured host, port and base path, until
 * it is shut down.
 */
public class AppMain {

    public static void main(String[] args) throws InterruptedException {
        // Runs first, so the command-line options are in the configuration before the server is
        // built from it.
        CommandLineConfigHandler.parseCmdLineAndPrintBanner(args);

        final Bus bus = BusFactory.getDefaultBus(true);
        final JettyHTTPServerEngine engine = AppJetty.createServer(bus);
        final ServletContextHandler context = new ServletContextHandler();

        AppJetty.addMgmtEndpoints(engine, context, true);
        AppJetty.startServer(bus, engine, context);

        // Blocks until the server stops, for example through the shutdown endpoint. Then main
        // returns.
        engine.getServer().join();
    }
}
