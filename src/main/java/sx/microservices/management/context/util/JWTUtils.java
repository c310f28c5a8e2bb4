package sx.microservices.management.context.util;

import com.nimbusds.jwt.SignedJWT;

import io.micronaut.core.annotation.Nullable;
import io.micronaut.core.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jwt token related utility methods
 * 
 **/
public final class JWTUtils {
  
  private static final Logger log = LoggerFactory.getLogger(JWTUtils.class);
  
  private static final String BEARER_PREFIX = "Bearer";
  
  
  /**
   * Get token as a parsed object
   * @param token Access token, optionally with prefix 'Bearer'
   * @return Parsed object of token
   */
  public static SignedJWT getParsedToken(@Nullable String token) {
    // Null or empty input gives null rather than an exception.
    if (StringUtils.isEmpty(token)) {
      return null;
    }
    try {
      String tokenPure = getJWTPure(token);
      SignedJWT signedJWT = SignedJWT.parse(tokenPure);
      if (log.isTraceEnabled()) {
        log.trace("Signed JWT parsed");
      }
      return signedJWT;
    } catch(Exception e) {
      log.debug("Token parsing error: {}", e.getMessage());
      return null;   //Token is invalid
    }
  }
  
  /**
   * Strips the "Bearer" prefix. For "Bearer abc.def.ghi" this leaves " abc.def.ghi"
   * with its leading space.
   */
  private static String getJWTPure(String dirtyToken) {
    return (dirtyToken.startsWith(BEARER_PREFIX)? dirtyToken.substring(BEARER_PREFIX.length()): dirtyToken);
  }
  
  private JWTUtils() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
  
}
