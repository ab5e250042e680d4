/*
 * Servlet filter that checks a Bearer token by forwarding the request's Authorization header in a
 * GET to a configured validation endpoint. Any 2xx answer lets the request through, and everything
 * else gets 401. isValid is static, so the JAX-RS filter uses the same check.
 */
package app.utils.security.server.legacy.oidc;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a request through only when the validation endpoint accepts its Bearer access token.
 */
public class OidcAccessTokenServletFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(OidcAccessTokenServletFilter.class);
    private static final String BEARER_PREFIX = "Bearer ";
    /**
     * One client is shared by every instance and every request.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private final String validationEndpoint;

    public OidcAccessTokenServletFilter(String validationEndpoint) {
        this.validationEndpoint = validationEndpoint;
    }

    /**
     * Sends the Authorization header on to the validation endpoint; true when it answers 2xx.
     */
    static boolean isValid(String validationEndpoint, String authorization) {
        // No request is sent when the header is missing or is not Bearer, or when no endpoint is
        // set.
        if (authorization == null || !authorization.startsWith(BEARER_PREFIX) || validationEndpoint == null) {
            return false;
        }
        try {
            final HttpRequest request = HttpRequest.newBuilder(URI.create(validationEndpoint)).header("Authorization", authorization).GET().build();
            final int status = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Example: 204 passes, while 302 or 401 fail.
            return status >= 200 && status < 300;
        } catch (IOException | IllegalArgumentException e) {
            LOG.error("Access token validation at {} failed: {}", validationEndpoint, e.toString());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see the interruption, and the
            // token counts as invalid.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (isValid(validationEndpoint, ((HttpServletRequest) request).getHeader("Authorization"))) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
