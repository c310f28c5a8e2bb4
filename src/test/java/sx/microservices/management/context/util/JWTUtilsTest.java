/*
 * Tests JWTUtils.getParsedToken and provides signedToken, which the binding test also uses to
 * build compact HS256-signed JWTs.
 */
package sx.microservices.management.context.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.junit.jupiter.api.Test;

public class JWTUtilsTest {

    public static String signedToken(JWTClaimsSet claims) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        // MACSigner rejects an HS256 key shorter than 256 bits, so this secret must stay at least
        // 32 bytes long.
        jwt.sign(new MACSigner("test-secret-test-secret-test-secret!"));
        return jwt.serialize();
    }

    @Test
    void parsesTokenWithAndWithoutBearerPrefix() throws Exception {
        String token = signedToken(new JWTClaimsSet.Builder().subject("user-1").build());

        assertEquals("user-1", JWTUtils.getParsedToken(token).getJWTClaimsSet().getSubject());
        // The Bearer prefix is optional: both forms must yield the same claims.
        assertEquals("user-1", JWTUtils.getParsedToken("Bearer " + token).getJWTClaimsSet().getSubject());
    }

    @Test
    void missingOrMalformedTokenGivesNull() {
        // Null, empty and unparseable input all give null instead of an exception, which lets
        // callers treat a bad token like no token.
        assertNull(JWTUtils.getParsedToken(null));
        assertNull(JWTUtils.getParsedToken(""));
        assertNull(JWTUtils.getParsedToken("Bearer not-a-jwt"));
    }
}
