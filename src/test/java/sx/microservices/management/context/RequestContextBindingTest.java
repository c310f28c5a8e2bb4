/*
 * Starts the server under test and sends real HTTP requests through a blocking client to a /ctx
 * controller, which stores the UserContext it was bound with so each test can inspect it. A server
 * filter turns a test-roles header into the permissions request attribute before binding. Three
 * interceptor beans show that enabled interceptors run in getOrder order on the same builder and
 * receive the parsed JWT or null, while a disabled one is skipped. Tokens are built with the
 * JWTUtilsTest helper.
 */
package sx.microservices.management.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.micronaut.http.HttpRequest;
import io.micronaut.http.MutableHttpRequest;
import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;
import io.micronaut.http.annotation.RequestFilter;
import io.micronaut.http.annotation.ServerFilter;
import io.micronaut.http.client.HttpClient;
import io.micronaut.http.client.annotation.Client;
import io.micronaut.test.extensions.junit5.annotation.MicronautTest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import sx.microservices.management.context.model.UserContextImpl;
import sx.microservices.management.context.util.JWTUtilsTest;

@MicronautTest
class RequestContextBindingTest {

    @Inject
    @Client("/")
    HttpClient client;

    @Inject
    ContextController controller;

    /**
     * retrieve blocks until the response arrives, and the handler has written last by then, so the
     * value read belongs to this request as long as tests send one request at a time.
     */
    UserContext send(MutableHttpRequest<?> request) {
        client.toBlocking().retrieve(request);
        return controller.last;
    }

    @Test
    void bearerTokenAndHeadersFillTheContext() throws Exception {
        // The subject claim should become the user id, session_state the session id and domain_id
        // the domain id, as the assertions below check.
        String token = JWTUtilsTest.signedToken(new JWTClaimsSet.Builder()
                .subject("user-1").claim("session_state", "session-1").claim("domain_id", "domain-1").build());

        // Each header maps to one context field, and a header with the uberctx- prefix is kept as
        // a property under its full header name.
        UserContext ctx = send(HttpRequest.GET("/ctx").bearerAuth(token)
                .header("traceId", "trace-1").header("tracestate", "state-1").header("traceparent", "parent-1")
                .header("spanId", "span-1").header("baggage", "bag-1").header("wfMetaData", "meta-1")
                .header("uberctx-tenant", "acme"));

        assertEquals("user-1", ctx.getUserId());
        assertEquals("session-1", ctx.getSessionId());
        assertEquals("domain-1", ctx.getDomainId());
        assertEquals("trace-1", ctx.getTraceId());
        assertEquals("state-1", ctx.getTraceState());
        assertEquals("parent-1", ctx.getTraceParent());
        assertEquals("span-1", ctx.getSpanId());
        assertEquals("bag-1", ctx.getBaggage());
        assertEquals("meta-1", ctx.getWFMeta());
        assertEquals("acme", ctx.getProperty("uberctx-tenant"));
        // The authorization value keeps the whole header, including the Bearer prefix, not just
        // the token.
        assertEquals(Optional.of("Bearer " + token), ctx.getAuthorization());
    }

    @Test
    void missingOrMalformedTokenGivesAContextWithoutUser() {
        // Both an absent header and a bearer value that is not a JWT must still bind a context
        // without throwing: the user id stays null while plain headers such as traceId are read as
        // usual.
        for (MutableHttpRequest<?> request : new MutableHttpRequest<?>[]{
                HttpRequest.GET("/ctx"), HttpRequest.GET("/ctx").bearerAuth("not-a-jwt")}) {
            UserContext ctx = send(request.header("traceId", "trace-2"));

            assertNull(ctx.getUserId());
            assertEquals("trace-2", ctx.getTraceId());
        }
    }

    @Test
    void permissionsComeFromTheRequestAttribute() {
        // The header passes through RolesFilter, so this checks that the binder reads permissions
        // from the request attribute rather than from the token.
        UserContext ctx = send(HttpRequest.GET("/ctx").header("test-roles", "admin"));

        assertEquals(Set.of("admin"), ctx.getPermissions());
        assertTrue(ctx.havePermission("admin"));
        assertFalse(ctx.havePermission("user"));
    }

    @Test
    void enabledInterceptorsApplyInOrderWithTheParsedToken() throws Exception {
        String token = JWTUtilsTest.signedToken(new JWTClaimsSet.Builder().subject("user-3").build());

        UserContext ctx = send(HttpRequest.GET("/ctx").bearerAuth(token));
        // The value is built in two steps: FirstInterceptor (order 1) sets order to first, then
        // SecondInterceptor (order 2) appends ",second". DisabledInterceptor would have replaced
        // it with disabled if it had run.
        assertEquals("first,second", ctx.getProperty("order"));
        assertEquals("user-3", ctx.getProperty("token-subject"));

        // With no token, FirstInterceptor passes a null subject, and setting a property to null
        // removes it, so the key is absent rather than holding null.
        assertFalse(send(HttpRequest.GET("/ctx")).haveProperty("token-subject"));
    }

    @Controller("/ctx")
    static class ContextController {
        /**
         * volatile because the handler writes this field on a server thread while the test thread
         * reads it.
         */
        volatile UserContext last;

        @Get
        String get(@RequestContext UserContext ctx) {
            last = ctx;
            return "ok";
        }
    }

    @ServerFilter("/ctx")
    static class RolesFilter {
        @RequestFilter
        void setRoles(HttpRequest<?> request) {
            // The whole header value becomes one role; it is not split on commas.
            request.getHeaders().findFirst("test-roles")
                    .ifPresent(roles -> request.setAttribute(JWTProperties.REQUEST_PERMISSIONS, Set.of(roles)));
        }
    }

    @Singleton
    static class SecondInterceptor implements UserContextInterceptor {
        @Override
        public UserContextImpl.Builder intercept(UserContextImpl.Builder builder, HttpRequest<?> request, SignedJWT token) {
            // Reads the value FirstInterceptor set by building a snapshot, so this only gives
            // first,second when the lower order ran before it.
            return builder.setProperty("order", builder.build().getProperty("order") + ",second");
        }

        @Override
        public int getOrder() {
            return 2;
        }
    }

    @Singleton
    static class FirstInterceptor implements UserContextInterceptor {
        @Override
        public UserContextImpl.Builder intercept(UserContextImpl.Builder builder, HttpRequest<?> request, SignedJWT token) {
            // token is null when the request had no bearer token or one that failed to parse; the
            // sub claim is taken from the raw payload JSON.
            Object subject = token == null ? null : token.getPayload().toJSONObject().get("sub");
            // setProperties merges into the existing properties instead of replacing them, so
            // entries set by earlier steps survive.
            return builder.setProperties(Map.of("order", "first")).setProperty("token-subject", subject);
        }

        @Override
        public int getOrder() {
            return 1;
        }
    }

    @Singleton
    static class DisabledInterceptor implements UserContextInterceptor {
        @Override
        public UserContextImpl.Builder intercept(UserContextImpl.Builder builder, HttpRequest<?> request, SignedJWT token) {
            return builder.setProperty("order", "disabled");
        }

        @Override
        public int getOrder() {
            // Order 3 would run last and overwrite order, which is what makes the isEnabled check
            // observable in the test.
            return 3;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    }
}
