package sx.microservices.management.context;

import com.nimbusds.jwt.SignedJWT;

import io.micronaut.core.annotation.NonNull;
import io.micronaut.core.annotation.Nullable;
import io.micronaut.core.order.Ordered;
import io.micronaut.core.util.Toggleable;
import io.micronaut.http.HttpRequest;

import sx.microservices.management.context.model.UserContextImpl;

/**
 * Interceptor for create UserContext
 */
public interface UserContextInterceptor extends Toggleable, Ordered, Comparable<UserContextInterceptor> {
    /**
     * Intercept context
     *
     * @see sx.microservices.management.context.convert.HttpRequestToUserContextConverter
     *
     * @param builder User context builder
     * @param request Http request
     * @param token   Parsed token if exists
     */
    UserContextImpl.Builder intercept(
            @NonNull UserContextImpl.Builder builder,
            @NonNull HttpRequest<?> request,
            @Nullable SignedJWT token
    );

    /**
     * Lower getOrder() runs first. The converter sorts with this, and the stable sort keeps list
     * order for equal values.
     */
    @Override
    default int compareTo(@NonNull UserContextInterceptor o) {
        return Integer.compare(getOrder(), o.getOrder());
    }
}
