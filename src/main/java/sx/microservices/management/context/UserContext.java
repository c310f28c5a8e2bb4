package sx.microservices.management.context;

import io.micronaut.core.annotation.NonNull;
import io.micronaut.core.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * User context
 */
public interface UserContext {

    /**
     * User id
     */
    @Nullable
    String getUserId();

    /**
     * Session id
     */
    @Nullable
    String getSessionId();

    /**
     * Domain id
     */
    @Nullable
    String getDomainId();

    /**
     * Additional information about the workflow
     */
    @Nullable
    String getWFMeta();

    /**
     * Observability trace id
     */
    @Nullable
    String getTraceId();

    /**
     *
     * Observability span id
     */
    @Nullable
    String getSpanId();

    /**
     * Observability trace state id
     */
    @Nullable
    String getTraceState();

    /**
     * Observability trace parent
     */
    @Nullable
    String getTraceParent();

    /**
     * Observability baggage
     */
    @Nullable
    String getBaggage();

    /**
     * List  of permissions
     */
    @NonNull
    Set<String> getPermissions();

    /**
     * Authorization header
     */
    @NonNull
    Optional<String> getAuthorization();

    /**
     * Check permission into UserContext.permissions
     *
     * @param permission Permission to check
     */
    boolean havePermission(@Nullable String permission);

    /**
     * Custom context property
     *
     * @param name Property name
     */
    <T> T getProperty(@Nullable String name);

    /**
     * Is property defined
     */
    default boolean haveProperty(@Nullable String name) {
        // True only when the value is non-null, so a property stored with a null value counts as
        // undefined.
        return findProperty(name).isPresent();
    }

    /**
     * Custom context property
     */
    @NonNull
    default <T> Optional<T> findProperty(@Nullable String name) {
        // A null from getProperty becomes an empty Optional. T is inferred at the call site and
        // not checked here.
        return Optional.ofNullable(getProperty(name));
    }

    /**
     * Custom context proerpty with default value if not defined
     */
    @NonNull
    default <T> T getPropertyOrElse(@Nullable String name, T defaultValue) {
        // The default is returned both for a missing name and for a null value. The default may
        // itself be null.
        T value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    /**
     * List of custom properties
     */
    @NonNull
    Map<String, Object> getProperties();
}
