/*
 * Holds one caller's identity, session, tracing, workflow metadata, authorization and permissions
 * as a snapshot that is read through the UserContext getters. Values are collected in the nested
 * Builder, which can start empty or from an existing context. build() fills in permissions and
 * authorization from the attached HttpRequest when the builder has none. The constructor then
 * copies the permission and property collections, so later builder changes do not reach a context
 * that is already built.
 */
package sx.microservices.management.context.model;

import static sx.microservices.management.context.JWTProperties.REQUEST_PERMISSIONS;

import io.micronaut.core.annotation.NonNull;
import io.micronaut.core.annotation.Nullable;
import io.micronaut.core.util.CollectionUtils;
import io.micronaut.core.util.StringUtils;
import io.micronaut.http.HttpRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import sx.microservices.management.context.UserContext;

/**
 * Immutable implementation of {@link UserContext} interface
 **/
public class UserContextImpl implements UserContext {
  /**
   * Shared instance returned by empty(): every field is null, the collections are empty, and
   * toString() gives "[]".
   */
  private static final UserContextImpl EMPTY = new UserContextImpl();

  protected final HttpRequest<?> request;
  protected final String userId;
  protected final String sessionId;
  protected final String domainId;
  protected final String traceId;
  protected final String spanId;
  protected final String traceState;
  protected final String traceParent;
  protected final String baggage;
  protected final String wfMeta;
  protected final String authorization;
  
  /**
   * Collection of strings representing permissions.
   * These permissions could be named in any way.
   */
  protected Set<String> permissions;
  protected final Map<String, Object> properties;
  
  protected UserContextImpl() {
    this(null, null, null, null, null, null, null, null, null, null, null, null, null);
  }
  
  protected UserContextImpl(HttpRequest<?> request, String userId, String sessionId, String domainId, String traceId,
                            String spanId, String traceState, String traceParent, String baggage, String wfMeta,
                            String authorization, Collection<String> permissions, Map<String, Object> properties) {
    this.request = request;
    this.userId = userId;
    this.sessionId = sessionId;
    this.domainId = domainId;
    this.traceId = traceId;
    this.spanId = spanId;
    this.traceState = traceState;
    this.traceParent = traceParent;
    this.baggage = baggage;
    this.wfMeta = wfMeta;
    this.authorization = authorization;
    // Set.copyOf drops duplicates, so ["read", "read"] becomes {read}. Null or empty input becomes
    // the empty set. A null element or null property key or value makes Set.copyOf or Map.copyOf
    // throw NullPointerException.
    this.permissions = CollectionUtils.isEmpty(permissions) ? Collections.emptySet() : Set.copyOf(permissions);
    this.properties = CollectionUtils.isEmpty(properties) ? Collections.emptyMap() : Map.copyOf(properties);
  }
  
  public Optional<HttpRequest<?>> getRequest() {
    return Optional.ofNullable(request);
  }
  
  
  /**
   * @return {@link #userId}.
   */
  @Override
  public String getUserId() {
    return userId;
  }
  
  /**
   * @return {@link #sessionId}.
   */
  @Override
  public String getSessionId() {
    return sessionId;
  }
  
  /**
   * @return {@link #domainId}.
   */
  @Override
  public String getDomainId() {
    return domainId;
  }
  
  /**
   * @return {@link #traceId}.
   */
  @Override
  public String getTraceId() {
    return traceId;
  }
  
  /**
   * @return {@link #spanId}.
   */
  @Override
  public String getSpanId() {
    return spanId;
  }
  
  /**
   * @return {@link #traceState}.
   */
  @Override
  public String getTraceState() {
    return traceState;
  }
  
  /**
   * @return {@link #traceParent}.
   */
  @Override
  public String getTraceParent() {
    return traceParent;
  }
  
  /**
   * @return {@link #baggage}.
   */
  @Override
  public String getBaggage() {
    return baggage;
  }
  
  @Override
  public boolean havePermission(@Nullable String permission) {
    // A null or empty argument returns false without touching the set. Otherwise the check is an
    // exact, case-sensitive equals lookup.
    return StringUtils.isNotEmpty(permission) && permissions.contains(permission);
  }
  
  @Override
  public String getWFMeta() {
    return wfMeta;
  }
  
  @NonNull
  @Override
  public Set<String> getPermissions() {
    return permissions;
  }
  
  @NonNull
  @Override
  public Optional<String> getAuthorization() {
    return Optional.ofNullable(authorization);
  }
  
  @Nullable
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getProperty(String key) {
    // The cast is unchecked, so asking for the wrong type fails with ClassCastException where the
    // caller assigns the result. A missing key returns null.
    return (T) properties.get(key);
  }
  
  @NonNull
  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }
  
  @Override
  public String toString() {
    // Only trace, user and session ids are printed, never the authorization or permissions. For
    // example, traceId "t1" with userId "u1" gives "[TraceID: t1, UserID: u1]".
    if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(sessionId) && StringUtils.isEmpty(traceId))
      return "[]";
  
    StringJoiner joiner = new StringJoiner(", ", "[", "]");
    if (StringUtils.isNotEmpty(traceId))
      joiner.add("TraceID: " + traceId);
    if (StringUtils.isNotEmpty(userId))
      joiner.add("UserID: " + userId);
    if (StringUtils.isNotEmpty(sessionId))
      joiner.add("SessionID: " + sessionId);
    return joiner.toString();
  }
  
  
  /**
   * @return Empty {@link UserContext} object instance
   */
  public static UserContext empty() {
    return EMPTY;
  }
  
  /**
   * @return Empty builder object
   */
  public static Builder builder() {
    return new Builder<>();
  }
  
  /**
   * @return copy of context builder
   */
  public static Builder builder(@NonNull UserContext context) {
    return new Builder<>(context);
  }
  
  
  /**
   * The self-referencing type parameter lets a subclass builder's setters return the subclass
   * type, so chained calls keep the subclass methods.
   */
  public static class Builder<B extends Builder<B>> {
  
    protected HttpRequest<?> request;
    protected String userId;
    protected String sessionId;
    protected String domainId;
    protected String traceId;
    protected String spanId;
    protected String traceState;
    protected String traceParent;
    protected String baggage;
    protected String wfMeta;
    protected String authorization;
    protected Collection<String> permissions;
    protected Map<String, Object> properties;
    
    
    protected Builder() {
    }
    
    /**
     * Values are routed through the setters, so null or blank values from the source context leave
     * the builder's fields unset.
     */
    protected Builder(UserContext context) {
      this.setUserId(context.getUserId());
      this.setSessionId(context.getSessionId());
      this.setDomainId(context.getDomainId());
      this.setTraceId(context.getTraceId());
      this.setTraceState(context.getTraceState());
      this.setTraceParent(context.getTraceParent());
      this.setSpanId(context.getSpanId());
      this.setBaggage(context.getBaggage());
      this.setWFMeta(context.getWFMeta());
      this.setAuthorization(context.getAuthorization().orElse(null));
      this.setPermissions(context.getPermissions());
      this.setProperties(context.getProperties());
      // The request is read from the field only when the source is a UserContextImpl. Any other
      // UserContext implementation leaves the request null.
      this.setRequest(context instanceof UserContextImpl impl? impl.request: null);
    }
    
  
    /**
     * hasText ignores null, empty and whitespace-only input and keeps the previous value. These
     * setters therefore cannot clear a field.
     */
    public B setUserId(String userId) {
      if (StringUtils.hasText(userId)) {
        this.userId = userId;
      }
      return (B) this;
    }
    
    public B setSessionId(String sessionId) {
      if (StringUtils.hasText(sessionId)) {
        this.sessionId = sessionId;
      }
      return (B) this;
    }
    
    public B setTraceId(String traceId) {
      if (StringUtils.hasText(traceId)) {
        this.traceId = traceId;
      }
      return (B) this;
    }
    
    public B setSpanId(String spanId) {
      if (StringUtils.hasText(spanId)) {
        this.spanId = spanId;
      }
      return (B) this;
    }
    
    public B setTraceState(String traceState) {
      if (StringUtils.hasText(traceState)) {
        this.traceState = traceState;
      }
      return (B) this;
    }
    
    public B setTraceParent(String traceParent) {
      if (StringUtils.hasText(traceParent)) {
        this.traceParent = traceParent;
      }
      return (B) this;
    }
    
    public B setBaggage(String baggage) {
      if (StringUtils.hasText(baggage)) {
        this.baggage = baggage;
      }
      return (B) this;
    }
    
    public B setDomainId(String domainId) {
      if (StringUtils.hasText(domainId)) {
        this.domainId = domainId;
      }
      return (B) this;
    }
    
    public B setAuthorization(String authorization) {
      if (StringUtils.hasText(authorization)) {
        this.authorization = authorization;
      }
      return (B) this;
    }
    
    /**
     * The caller's collection is kept by reference until build(), so changing it before build()
     * changes the result. An empty or null collection is ignored.
     */
    public B setPermissions(Collection<String> permissions) {
      if (!CollectionUtils.isEmpty(permissions)) {
        this.permissions = permissions;
      }
      return (B) this;
    }
  
  
    /**
     * Unlike the text setters, this setter and setWFMeta assign unconditionally, so passing null
     * clears the value.
     */
    public B setRequest(HttpRequest<?> request) {
      this.request = request;
      return (B) this;
    }
    
    public B setWFMeta(String wfMeta) {
      this.wfMeta = wfMeta;
      return (B) this;
    }
    
    /**
     * Discards any merged properties and keeps a copy of the new map. A null or empty map is
     * ignored, so the old properties stay.
     */
    public B replaceProperties(Map<String, Object> properties) {
      if (!CollectionUtils.isEmpty(properties)) {
        this.properties = new HashMap<>(properties);
      }
      return (B) this;
    }
    
    /**
     * Merges entries, with incoming values winning: {a=1} plus {a=2, b=3} gives {a=2, b=3}. The
     * first merge copies into a new HashMap, so later setProperty calls never modify the caller's
     * map or the unmodifiable map of a source context.
     */
    public B setProperties(Map<String, Object> properties) {
      if (!CollectionUtils.isEmpty(properties)) {
        if (CollectionUtils.isEmpty(this.properties)) {
          this.properties = new HashMap<>(properties);
        } else {
          this.properties.putAll(properties);
        }
      }
      return (B) this;
    }
    
    /**
     * An empty key is ignored. A null value removes the key instead of storing it, which keeps the
     * later Map.copyOf in build() from rejecting it.
     */
    public B setProperty(String key, Object value) {
      if (StringUtils.isEmpty(key)) {
        return (B) this;
      }
      
      // The map is created lazily, and an empty map is also replaced with a fresh mutable one.
      if (CollectionUtils.isEmpty(properties)) {
        properties = new HashMap<>(4);
      }
      
      if (value == null) {
        properties.remove(key);
      } else {
        properties.put(key, value);
      }
      return (B) this;
    }

    public UserContext build() {
      Collection<String> contextPermissions;
      // Permissions set on the builder win. Without them, a request's REQUEST_PERMISSIONS
      // attribute, read as a raw Collection, is copied into a set. If the attribute is absent, the
      // permissions are empty.
      if (!CollectionUtils.isEmpty(permissions) || request == null) {
        contextPermissions = permissions;
      } else {
        contextPermissions = request.getAttribute(REQUEST_PERMISSIONS, Collection.class)
          .map(r -> Set.copyOf(r))
          .orElse(Collections.emptySet());
        
      }
      
      // The builder's own value wins. Otherwise the request's Authorization header is used exactly
      // as sent, for example "Bearer xyz", and with no request the value is null.
      String contextAuthorization = StringUtils.isNotEmpty(this.authorization)
        ? this.authorization
        : request == null
          ? null
          : request.getHeaders().getAuthorization().orElse(null);
      
      // Because the constructor copies permissions and properties, the same builder can be changed
      // and built again without altering contexts built earlier.
      return new UserContextImpl(
          request, userId, sessionId, domainId, traceId, spanId, traceState, traceParent, baggage, wfMeta, contextAuthorization,
          contextPermissions, properties);
    }
    
  }
  
}
