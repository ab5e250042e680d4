/*
 * JAX-RS request filter that hands the Authorization header to
 * OidcAccessTokenServletFilter.isValid and, when that check fails, aborts with 401 so no resource
 * method runs.
 */
package app.utils.security.server.legacy.oidc;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

/**
 * Lets a JAX-RS request through only when the validation endpoint accepts its Bearer access token.
 */
public class OidcAccessTokenRSFilter implements ContainerRequestFilter {

    private final String validationEndpoint;

    public OidcAccessTokenRSFilter(String validationEndpoint) {
        this.validationEndpoint = validationEndpoint;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (!OidcAccessTokenServletFilter.isValid(validationEndpoint, requestContext.getHeaderString(HttpHeaders.AUTHORIZATION))) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
        }
    }
}
