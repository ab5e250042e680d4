/*
 * Holds the server settings as static fields that reload() refills from AppConfig, so every getter
 * returns what the latest AppConfig build produced. Loading the class triggers that first build,
 * so the fields are set before any getter runs. getMgmtEndpointsPrefix joins protocol, host, port
 * and management base path into one URL. getTLSConfig reads the keystore settings anew on each
 * call and turns them into CXF TLS server parameters.
 */
package app.utils.config;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

import org.apache.cxf.configuration.jsse.TLSServerParameters;

/**
 * The server settings read from AppConfig; AppConfig calls reload() each time it is rebuilt.
 */
public class ServerConfig {

    private static int port;
    private static String host;
    private static String protocol;
    private static String servletContextPath;
    private static String mgmtContextPath;
    /**
     * Each reload assigns a new list instead of clearing this one, so a list a caller got earlier
     * keeps the older entries.
     */
    private static List<String> mgmtEndpointsToAdd = new ArrayList<>();

    static {
        // the first build of AppConfig calls reload()
        AppConfig.getInstance();
    }

    public static void reload() {
        port = AppConfig.getInt("server.port", 8080);
        host = AppConfig.getString("server.address", "localhost");
        // Only the boolean security.require-ssl picks the scheme; when the key is unset the scheme
        // is http.
        protocol = AppConfig.getBoolean("security.require-ssl", false) ? "https" : "http";
        servletContextPath = AppConfig.getString("server.servlet.context-path", "");
        mgmtContextPath = AppConfig.getString("management.server.base-path", "/management");

        mgmtEndpointsToAdd = new ArrayList<>();
        // As the command-line test shows, "health, info" becomes health and info once each piece
        // is trimmed; with the key unset the list is health and info.
        for (String endpoint : AppConfig.getString("management.endpoints.web.exposure.include", "health,info").split(AppConfig.LIST_DELIMITER)) {
            mgmtEndpointsToAdd.add(endpoint.trim());
        }
    }

    public static int getPort() {
        return port;
    }

    public static String getHost() {
        return host;
    }

    public static String getProtocol() {
        return protocol;
    }

    public static String getServletContextPath() {
        return servletContextPath;
    }

    public static String getMgmtContextPath() {
        return mgmtContextPath;
    }

    /**
     * The trailing "/" makes the engine mount the management context at the base path and map its
     * handler as that context's default servlet.
     */
    public static String getMgmtEndpointsPrefix() {
        return String.format("%s://%s:%d%s/", protocol, host, port, mgmtContextPath);
    }

    public static List<String> getMgmtEndpointsToAdd() {
        return mgmtEndpointsToAdd;
    }

    public static TLSServerParameters getTLSConfig() {
        final String keyStoreLocation = AppConfig.getString("server.ssl.key-store");
        // An unset password becomes an empty char array, used both to load the keystore and to
        // unlock its keys.
        final char[] password = AppConfig.getString("server.ssl.key-store-password", "").toCharArray();

        try (InputStream keyStoreStream = AppConfig.getFileInputStream(keyStoreLocation)) {
            // A null stream means getFileInputStream found nothing at the location; the exception
            // thrown here is caught below and wrapped a second time.
            if (keyStoreStream == null) {
                throw new IllegalStateException("Keystore " + keyStoreLocation + " not found");
            }
            // Without server.ssl.key-store-type the JVM's default keystore type is used.
            final KeyStore keyStore = KeyStore.getInstance(AppConfig.getString("server.ssl.key-store-type", KeyStore.getDefaultType()));
            keyStore.load(keyStoreStream, password);

            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);

            final TLSServerParameters params = new TLSServerParameters();
            params.setKeyManagers(keyManagerFactory.getKeyManagers());
            params.setCertAlias(AppConfig.getString("server.ssl.key-store-alias"));
            return params;
        } catch (Exception e) {
            // A missing file, a wrong password and an unknown type all end here, as an
            // IllegalStateException carrying the cause.
            throw new IllegalStateException("Failed to load keystore " + keyStoreLocation, e);
        }
    }
}
