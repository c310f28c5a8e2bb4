/*
 * Claim names read from a parsed token, plus the request attribute key under which the permission
 * set is looked up.
 */
package sx.microservices.management.context;

/**
 * JWT claims
 */
public interface JWTProperties {
    String REQUEST_PERMISSIONS = "ALL_ROLES_SET";
    String CLAIM_USER_ID = "sub";
    String CLAIM_SESSION_ID = "session_state";
    String CLAIM_DOMAIN_ID = "domain_id";
    String CLAIM_PERMISSIONS = "roles";
    String CLAIM_RESOURCE_ROLES = "resource_access";
}
