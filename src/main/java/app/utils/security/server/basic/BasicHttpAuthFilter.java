/*
 * Servlet filter that decodes an HTTP Basic Authorization header and passes the request down the
 * chain only when JaasBasicAuthLoginModule.isValid accepts the name and password. A missing
 * header, a non-Basic header, bad Base64 and wrong credentials all get 401 with a Basic challenge.
 */
package app.utils.security.server.basic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Lets a request through only with HTTP Basic credentials equal to security.user.name and
 * security.user.password.
 */
public class BasicHttpAuthFilter implements Filter {

    private static final String BASIC_PREFIX = "Basic ";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final String authorization = ((HttpServletRequest) request).getHeader("Authorization");

        if (authorization != null && authorization.startsWith(BASIC_PREFIX)) {
            try {
                // Splitting with limit 2 keeps any colons in the password, so "admin:a:b" gives
                // name admin and password a:b; decoded text without a colon gives one element and
                // fails the length check.
                final String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC_PREFIX.length()).trim()), StandardCharsets.UTF_8).split(":", 2);
                if (credentials.length == 2 && JaasBasicAuthLoginModule.isValid(credentials[0], credentials[1])) {
                    chain.doFilter(request, response);
                    return;
                }
            } catch (IllegalArgumentException e) {
                // not Base64: refused below
            }
        }

        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The challenge tells clients to retry with Basic credentials for the management realm.
        httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"management\"");
        httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
