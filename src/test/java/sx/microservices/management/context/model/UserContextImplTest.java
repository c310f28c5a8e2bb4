/*
 * Unit-tests the UserContextImpl builder without a server: copying from an existing context, how
 * property setters merge, remove and replace entries, text setters ignoring blank input, the
 * fallback in build to the request's roles attribute and Authorization header, the lookup helpers,
 * and the toString format.
 */
package sx.microservices.management.context.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micronaut.http.HttpRequest;
import io.micronaut.http.MutableHttpRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import sx.microservices.management.context.UserContext;

class UserContextImplTest {

    @Test
    void builderCopiesEveryFieldAndTheRequest() {
        HttpRequest<?> request = HttpRequest.GET("/");
        UserContext source = UserContextImpl.builder()
                .setUserId("u").setSessionId("s").setDomainId("d").setTraceId("t").setSpanId("sp")
                .setTraceState("ts").setTraceParent("tp").setBaggage("b").setWFMeta("wf")
                .setAuthorization("Bearer x").setPermissions(Set.of("read"))
                .setProperty("k", "v").setRequest(request)
                .build();

        // builder(source) seeds a fresh builder from an existing context; the bound request is
        // carried over as the same object, as assertSame checks.
        UserContextImpl copy = (UserContextImpl) UserContextImpl.builder(source).build();

        assertEquals(
                List.of("u", "s", "d", "t", "sp", "ts", "tp", "b", "wf"),
                List.of(copy.getUserId(), copy.getSessionId(), copy.getDomainId(), copy.getTraceId(),
                        copy.getSpanId(), copy.getTraceState(), copy.getTraceParent(), copy.getBaggage(),
                        copy.getWFMeta()));
        assertEquals(Optional.of("Bearer x"), copy.getAuthorization());
        assertEquals(Set.of("read"), copy.getPermissions());
        assertEquals(Map.of("k", "v"), copy.getProperties());
        assertSame(request, copy.getRequest().orElseThrow());
    }

    @Test
    void propertySettersRemoveMergeAndReplace() {
        // Trace: {a=1, b=2}, then a null value removes a, and the empty and null keys are ignored,
        // leaving {b=2}.
        UserContextImpl.Builder builder = UserContextImpl.builder()
                .setProperties(Map.of("a", 1, "b", 2))
                .setProperty("a", null)
                .setProperty("", 3)
                .setProperty(null, 4);
        // build does not consume the builder, so it can keep being changed and rebuilt below.
        assertEquals(Map.of("b", 2), builder.build().getProperties());

        // setProperties merges, giving {b=2, c=3}; replaceProperties below drops everything first,
        // giving {d=4}.
        builder.setProperties(Map.of("c", 3));
        assertEquals(Map.of("b", 2, "c", 3), builder.build().getProperties());

        builder.replaceProperties(Map.of("d", 4));
        assertEquals(Map.of("d", 4), builder.build().getProperties());
    }

    @Test
    void textSettersKeepTheOldValueOnBlankInput() {
        // A blank string, null and an empty string each leave the earlier value in place instead
        // of clearing it.
        UserContext context = UserContextImpl.builder()
                .setUserId("u").setTraceId("t").setAuthorization("a")
                .setUserId(" ").setTraceId(null).setAuthorization("")
                .build();

        assertEquals("u", context.getUserId());
        assertEquals("t", context.getTraceId());
        assertEquals(Optional.of("a"), context.getAuthorization());
    }

    @Test
    void buildReadsPermissionsAndAuthorizationFromTheRequestOnlyWhenNoneWereSet() {
        MutableHttpRequest<?> request = HttpRequest.GET("/").bearerAuth("from-header");
        request.setAttribute("ALL_ROLES_SET", Set.of("admin"));

        // With only a request set, build fills permissions from the ALL_ROLES_SET attribute and
        // authorization from the Authorization header.
        UserContext fromRequest = UserContextImpl.builder().setRequest(request).build();
        assertEquals(Set.of("admin"), fromRequest.getPermissions());
        assertEquals(Optional.of("Bearer from-header"), fromRequest.getAuthorization());

        // Values set on the builder win over those on the request.
        UserContext explicit = UserContextImpl.builder()
                .setRequest(request).setPermissions(Set.of("user")).setAuthorization("own")
                .build();
        assertEquals(Set.of("user"), explicit.getPermissions());
        assertEquals(Optional.of("own"), explicit.getAuthorization());

        // Without a request, build yields an empty set and an empty Optional rather than nulls.
        UserContext withoutRequest = UserContextImpl.builder().build();
        assertTrue(withoutRequest.getPermissions().isEmpty());
        assertTrue(withoutRequest.getAuthorization().isEmpty());
    }

    @Test
    void permissionAndPropertyLookups() {
        // The set holds an empty string, yet havePermission("") is false, and null returns false
        // rather than throwing.
        UserContext context = UserContextImpl.builder()
                .setPermissions(Set.of("read", "")).setProperty("k", "v").build();

        assertTrue(context.havePermission("read"));
        assertFalse(context.havePermission("write"));
        assertFalse(context.havePermission(""));
        assertFalse(context.havePermission(null));

        assertTrue(context.haveProperty("k"));
        assertFalse(context.haveProperty("missing"));
        assertEquals(Optional.of("v"), context.findProperty("k"));
        assertEquals("v", context.getPropertyOrElse("k", "default"));
        assertEquals("default", context.getPropertyOrElse("missing", "default"));
    }

    @Test
    void toStringForms() {
        // The domain id is not part of the text, so a context with only it prints empty brackets.
        assertEquals("[]", UserContextImpl.builder().setDomainId("d").build().toString());
        assertEquals("[UserID: u]", UserContextImpl.builder().setUserId("u").build().toString());
        // Fields print in the order TraceID, UserID, SessionID whatever order the setters were
        // called in.
        assertEquals("[TraceID: t, UserID: u, SessionID: s]",
                UserContextImpl.builder().setTraceId("t").setUserId("u").setSessionId("s").build().toString());
    }
}
