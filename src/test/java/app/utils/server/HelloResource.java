package app.utils.server;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.SecurityContext;

/** A caller's JAX-RS resource; it names the authenticated user, if any. */
@Path("/hello")
public class HelloResource {

    @GET
    @Produces("text/plain")
    public String hello(@Context SecurityContext securityContext) {
        // The principal is null when no authentication ran, which gives a bare "hello". A Basic
        // user "admin" gives "hello admin".
        return securityContext.getUserPrincipal() == null ? "hello" : "hello " + securityContext.getUserPrincipal().getName();
    }
}
