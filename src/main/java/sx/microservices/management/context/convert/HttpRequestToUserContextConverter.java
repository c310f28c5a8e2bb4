/*
 * Turns an HttpRequest into a UserContext in two stages. First it parses the Authorization header
 * into a signed token; when a token is present and its claims can be read, the user, session and
 * domain ids come from the claims, otherwise a builder without identity is made. Both paths copy
 * the same trace headers, the permissions request attribute, the raw Authorization value, every
 * header with the uberctx- prefix and the request itself. Then each enabled interceptor, in
 * ascending order, receives the current builder and returns the one passed to the next, and the
 * last builder is built.
 */
package sx.microservices.management.context.convert;

import static sx.microservices.management.context.ContextProperties.BAGGAGE;
import static sx.microservices.management.context.ContextProperties.SPAN_ID;
import static sx.microservices.management.context.ContextProperties.TRACE_ID;
import static sx.microservices.management.context.ContextProperties.TRACE_PARENT;
import static sx.microservices.management.context.ContextProperties.TRACE_STATE;
import static sx.microservices.management.context.ContextProperties.WF_META;
import static sx.microservices.management.context.JWTProperties.CLAIM_DOMAIN_ID;
import static sx.microservices.management.context.JWTProperties.CLAIM_SESSION_ID;
import static sx.microservices.management.context.JWTProperties.CLAIM_USER_ID;
import static sx.microservices.management.context.JWTProperties.REQUEST_PERMISSIONS;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.micronaut.core.annotation.NonNull;
import io.micronaut.core.annotation.Nullable;
import io.micronaut.core.convert.ConversionContext;
import io.micronaut.core.convert.TypeConverter;
import io.micronaut.http.HttpRequest;

import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sx.microservices.management.context.UserContext;
import sx.microservices.management.context.UserContextInterceptor;
import sx.microservices.management.context.model.UserContextImpl;
import sx.microservices.management.context.util.JWTUtils;

/**
 * Request to UserContext converter
 *
 */
@Singleton
public class HttpRequestToUserContextConverter implements TypeConverter<HttpRequest<?>, UserContext> {

    private final static Logger log = LoggerFactory.getLogger(HttpRequestToUserContextConverter.class);

    /**
     * Headers whose names start with this prefix become custom properties, keyed by the full
     * header name with the prefix kept.
     */
    public final static String UBERCTX = "uberctx-";

    /**
     * Sorted once here by getOrder through the interceptors' compareTo; the stream sort is stable,
     * so equal orders keep their injection order.
     */
    private final List<UserContextInterceptor> contextInterceptors;

    public HttpRequestToUserContextConverter(List<UserContextInterceptor> contextInterceptors) {
        this.contextInterceptors = contextInterceptors
                .stream()
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public Optional<UserContext> convert(
            HttpRequest<?> request,
            Class<UserContext> targetType,
            ConversionContext context
    ) {
        // A missing header passes null; a null token sends the builder down the non-authorized
        // path below.
        SignedJWT token = JWTUtils.getParsedToken(
                request.getHeaders().getAuthorization().orElse(null)
        );

        UserContextImpl.Builder contextBuilder = getUserContextBuilder(request, token);

        // Disabled interceptors are skipped, and the builder each one returns replaces the current
        // one, so later interceptors see earlier changes.
        for (UserContextInterceptor interceptor : contextInterceptors) {
            if (!interceptor.isEnabled()) {
                continue;
            }
            contextBuilder = interceptor.intercept(
                    contextBuilder,
                    request,
                    token
            );
        }

        // The result is always present, even for anonymous requests, so binding a RequestContext
        // parameter does not fail for lack of a token.
        return Optional.of(contextBuilder.build());
    }

    private UserContextImpl.Builder getUserContextBuilder(
            @NonNull HttpRequest<?> request,
            @Nullable SignedJWT parsedToken
    ) {

        if (parsedToken == null) {
            log.trace("Authorization token not found");
            return getNonAuthorizedUserContext(request);
        }

        // Claims that cannot be parsed, or a claim that is not a string, throw here and fall back
        // to the non-authorized builder, which drops the identity but keeps every other field; a
        // claim that is simply absent yields a null id instead.
        try {
            JWTClaimsSet claimsSet = parsedToken.getJWTClaimsSet();

            return UserContextImpl.builder()
                    .setUserId(claimsSet.getStringClaim(CLAIM_USER_ID))
                    .setSessionId(claimsSet.getStringClaim(CLAIM_SESSION_ID))
                    .setDomainId(claimsSet.getStringClaim(CLAIM_DOMAIN_ID))
                    .setTraceId(getTraceId(request))
                    .setTraceState(getTraceState(request))
                    .setTraceParent(getTraceParent(request))
                    .setSpanId(getSpanId(request))
                    .setBaggage(getBaggage(request))
                    .setWFMeta(getMetaData(request))
                    .setPermissions(getPermissionsFromRequest(request))
                    .setAuthorization(request.getHeaders().getAuthorization().orElse(null))
                    .setProperties(getUberContext(request))
                    .setRequest(request);
        } catch (Exception e) {
            log.debug("Token parsing error: {}", e.getMessage());
            return getNonAuthorizedUserContext(request);
        }
    }

    @NonNull
    private Map<String, Object> getUberContext(@NonNull HttpRequest<?> request) {
        Map<String, Object> result = new HashMap<>();

        // Only the first value of each matching header is kept; for example two values a and b
        // under uberctx-tenant give the property uberctx-tenant equal to a.
        for (var entry : request.getHeaders()) {
            if (entry.getKey().startsWith(UBERCTX)) {
                result.put(entry.getKey(), entry.getValue().get(0));
            }
        }

        return result;
    }

    private String getTraceId(final HttpRequest<?> request) {
        // Returns null when the header is absent, leaving the trace id unset; the five getters
        // below behave the same for their headers.
        return request.getHeaders().get(TRACE_ID);
    }

    private String getTraceState(final HttpRequest<?> request) {
        return request.getHeaders().get(TRACE_STATE);
    }

    private String getTraceParent(final HttpRequest<?> request) {
        return request.getHeaders().get(TRACE_PARENT);
    }


    private String getSpanId(final HttpRequest<?> request) {
        return request.getHeaders().get(SPAN_ID);
    }

    private String getBaggage(final HttpRequest<?> request) {
        return request.getHeaders().get(BAGGAGE);
    }

    private String getMetaData(final HttpRequest<?> request) {
        return request.getHeaders().get(WF_META);
    }

    /**
     * Sets the same fields as the token path except the user, session and domain ids, which stay
     * unset.
     */
    private UserContextImpl.Builder getNonAuthorizedUserContext(final HttpRequest<?> request) {
        return UserContextImpl.builder()
                .setTraceId(getTraceId(request))
                .setTraceState(getTraceState(request))
                .setTraceParent(getTraceParent(request))
                .setSpanId(getSpanId(request))
                .setBaggage(getBaggage(request))
                .setWFMeta(getMetaData(request))
                .setPermissions(getPermissionsFromRequest(request))
                .setAuthorization(request.getHeaders().getAuthorization().orElse(null))
                .setProperties(getUberContext(request))
                .setRequest(request);
    }

    /**
     * Permissions come from a request attribute placed on the request before conversion, not from
     * the token; an absent attribute or a failed lookup gives an empty set, so permissions are
     * never null here.
     */
    private Set<String> getPermissionsFromRequest(HttpRequest<?> request) {
        try {
            // Set.class is raw, so the element type of the attribute is not checked at this point.
            return request.getAttribute(REQUEST_PERMISSIONS, Set.class).orElse(Collections.emptySet());
        } catch (Exception ignored) {
            return Collections.emptySet();
        }
    }
}
