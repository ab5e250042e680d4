/*
 * Stand-in for the identity provider's access-token validation endpoint, a sign-in service that
 * can't be had here. It answers 200 to a request whose "Authorization: Bearer <token>" names one
 * of the tokens it was started with, and 401 to any other.
 *
 * Run: java stubs/ValidationEndpointStub.java <port> <token>...
 * and point validation.endpoint at http://localhost:<port>/
 */

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

public class ValidationEndpointStub {

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final Set<String> tokens = new HashSet<>(Arrays.asList(args).subList(1, args.length));

        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            final boolean known = authorization != null && authorization.startsWith("Bearer ")
                    && tokens.contains(authorization.substring("Bearer ".length()));
            exchange.sendResponseHeaders(known ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Validation endpoint stand-in listening on http://localhost:" + port + "/");
    }
}
