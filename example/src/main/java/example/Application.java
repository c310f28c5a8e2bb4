/*
 * Starts a Micronaut application whose one controller, at the root path, takes a UserContext bound
 * through @RequestContext and returns its fields as a map that becomes the JSON response body.
 */
package example;

import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;
import io.micronaut.runtime.Micronaut;

import java.util.LinkedHashMap;
import java.util.Map;

import sx.microservices.management.context.RequestContext;
import sx.microservices.management.context.UserContext;

/**
 * Example service: GET / answers with the fields of the bound {@link UserContext}.
 */
public class Application {

    public static void main(String[] args) {
        // Micronaut.run starts the server and registers beans in the application, including the
        // nested controller below.
        Micronaut.run(Application.class, args);
    }

    @Controller("/")
    public static class ContextController {

        @Get
        public Map<String, Object> get(@RequestContext UserContext ctx) {
            // LinkedHashMap keeps the keys in the order they are put, so the response lists fields
            // in this order, and it accepts null values, which several getters can return when a
            // request carries no token or header.
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("userId", ctx.getUserId());
            fields.put("sessionId", ctx.getSessionId());
            fields.put("domainId", ctx.getDomainId());
            fields.put("traceId", ctx.getTraceId());
            fields.put("spanId", ctx.getSpanId());
            fields.put("traceState", ctx.getTraceState());
            fields.put("traceParent", ctx.getTraceParent());
            fields.put("baggage", ctx.getBaggage());
            fields.put("wfMeta", ctx.getWFMeta());
            fields.put("permissions", ctx.getPermissions());
            // getAuthorization returns an Optional, so orElse(null) puts the raw header text or
            // null into the map rather than an Optional object.
            fields.put("authorization", ctx.getAuthorization().orElse(null));
            fields.put("properties", ctx.getProperties());
            return fields;
        }
    }
}
