package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.auth0.jwk.InvalidPublicKeyException;
import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.commons.data.StructuredData;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that check an OIDC ID token's signature and claims against one IdP configuration
 * and read its payload claims.
 */
public class IdTokenHelper {

    private static final Logger logger = LoggerFactory.getLogger(IdTokenHelper.class);

    private static final String RS256 = "RS256";
    private static final String ES256 = "ES256";
    private static final String RS512 = "RS512";

    private IdTokenHelper() {
	// Utility Class
    }

    /**
     * @param idToken          The JWT ID token we've received
     * @param oidcConfig       The IdP configuration from the running configuration
     * @param tracker          Authentication tracker which is used for error
     *                         reporting to the user
     * @param config           General plugin configuration
     * @return If the validation of the signature was successful, the decoded ID
     *         token. Otherwise, null is returned to indicate that something went
     *         wrong.
     */
    @Nullable
    public static DecodedJWT decodeAndVerifyIdToken(@Nonnull String idToken,
					     @Nonnull OidcRunningIdpConfiguration oidcConfig,
					     @Nonnull AuthenticationTracker tracker,
					     @Nonnull RunningConfiguration config) {

	// Nothing in this token is trusted yet; algorithm and key id are only read here to pick the
	// verifying key.
	DecodedJWT decodedButNOTverifiedJWT;
	try {
	    decodedButNOTverifiedJWT = JWT.decode(idToken);
	} catch (JWTDecodeException e) {
	    tracker.add(logger, Level.ERROR, "Could not decode the ID token. Cannot continue.");
	    // Only a decode failure marks the tracker as failed; the later rejections just log and
	    // return null.
	    tracker.setStatus(Status.FAILED);
	    return null;
	}

	String algo = decodedButNOTverifiedJWT.getAlgorithm();
	// Both the algorithm and the key id must be present and non-blank after trimming, otherwise
	// the token is rejected with null.
	if (algo == null) {
	    tracker.add(logger, Level.ERROR, "Could not read algorithm from id_token. Cannot continue.");
	    return null;
	}
	algo = algo.trim();
	if (algo.isEmpty()) {
	    tracker.add(logger, Level.ERROR, "Algorithm from id_token is empty. Cannot continue.");
	    return null;
	}
	tracker.add(logger, Level.DEBUG, "Algo from id_token is {}", algo);
        // Might be null for some JWT tokens
        String kid = decodedButNOTverifiedJWT.getKeyId();
        if (kid == null) {
            tracker.add(logger, Level.ERROR, "Cannot find a kid in id_token. Cannot continue.");
            return null;
        }
        kid = kid.trim();
        if (kid.isEmpty()) {
            tracker.add(logger, Level.ERROR, "Kid in id_token is empty. Cannot continue.");
            return null;
        }
        tracker.add(logger, Level.DEBUG, "Kid from id_token is {}", kid);

        // The clock skew comes from the general configuration, not from the IdP configuration.
        return verifyIdToken(idToken, oidcConfig, tracker, algo, kid, config.getClockSkew());
    }

    /**
     * @param alg         The algorithm we want to use, we check with the IdP
     *                    configuration if we accept it
     * @param kid         We need it for creating the publicKey
     * @param clockSkew   Accepted difference in seconds when checking the dates
     *                    of the token. Must not be negative.
     * @return If the validation of the signature was successful, the decoded ID
     *         token. Otherwise, null is returned to indicate that something went
     *         wrong.
     */
    @Nullable
    private static DecodedJWT verifyIdToken(@Nonnull String idToken,
			             @Nonnull OidcRunningIdpConfiguration config,
			             @Nonnull AuthenticationTracker tracker,
			             @Nonnull String alg,
			             @Nonnull String kid,
			             int clockSkew) {

	// A negative leeway is rejected before any key lookup, so no key store access happens for it.
	if (clockSkew < 0) {
	    logger.error("clockskew is not valid");
	    return null;
	}
	// Retrieve the public key and the algorithm
	// These steps are done to validate the signature.
	PublicKey publicKey = getPublicKey(tracker, config, kid);
	if (publicKey == null) { // We have a problem, error was already written to the log
	    return null;
	}
	// The public key is fetched first because the algorithm object needs it to verify.
	Algorithm algorithm = checkAndRetrieveAlgorithm(tracker, alg, publicKey, config);
	if (algorithm == null) { // We have a problem, error was already written to the log
	    return null;
	}

	try {
	    // Issuer, audience and nonce must all match, so a token issued to another client or for
	    // another login attempt fails here even with a valid signature.
	    JWTVerifier verifier = JWT.require(algorithm)
			 .withIssuer(config.getIssuer())
			 .withAudience(config.getClientId())
			 .withClaim("nonce", tracker.getNonce())
			 // accept given seconds differences in the dates of different machines
			 .acceptLeeway(clockSkew)
			 .build();


	    DecodedJWT decodedAndVerified = verifier.verify(idToken);
	    tracker.add(logger, Level.DEBUG, "Found a valid signature.");
	    return decodedAndVerified;
	} catch (JWTVerificationException e) {
	    tracker.add(logger, Level.ERROR, "Could not validate signature of id token because:\n{}", e.getMessage());
	    return null;
	}
    }

    /**
     * @param kid The key id we want to have.
     * @return the public key or null if there was an error
     */
    @Nullable
    private static PublicKey getPublicKey(@Nonnull AuthenticationTracker tracker,
		               @Nonnull OidcRunningIdpConfiguration config,
		               @Nonnull String kid) {

	Jwk key;
	try {
	    key = config.getKeyFromKeyStore(kid);
	} catch (JwkException e) {
	    tracker.add(logger, Level.ERROR, "Could not retrieve public key from key store because {}", e.getMessage());
	    return null;
	}
	// The key store may return null instead of throwing when no key has this kid.
	if (key == null) {
	    tracker.add(logger, Level.ERROR, "Cannot find a public key for kid={} . Cannot proceed", kid);
	    return null;
	}
	tracker.add(logger, Level.DEBUG, "Found a public key");

	try {
	    return key.getPublicKey();
	} catch (InvalidPublicKeyException e) {
	    tracker.add(logger, Level.ERROR, "Something went terribly wrong with loading the public key", e);
	    return null;
	}
    }

    /**
     * @param alg The algorithm we want, taken from the header of the id_token
     * @return the instance of the wanted algo or null if something went wrong
     */
    @Nullable
    private static Algorithm checkAndRetrieveAlgorithm(@Nonnull AuthenticationTracker tracker,
				                @Nonnull String alg,
					        @Nonnull PublicKey publicKey,
					        @Nonnull OidcRunningIdpConfiguration config) {

	// The header algorithm is accepted only if the IdP metadata lists it, before any key type is
	// chosen.
	if (!config.getSupportedSigningAlgorithms().contains(alg)) {
	    tracker.add(logger, Level.ERROR, "The sign Alg from id_token is not given via the metadata. alg={}", alg);
	    return null;
	}
	Algorithm algorithm = null;
	try {
	    if (alg.equals(RS256)) {
		// The cast assumes the key matches the algorithm; an RSA name with an EC key throws
		// ClassCastException, caught below. The null private key is enough for
		// verification only.
		algorithm = Algorithm.RSA256((RSAPublicKey) publicKey, null);
	    } else if (alg.equals(ES256)) {
		algorithm = Algorithm.ECDSA256((ECPublicKey) publicKey, null);
	    } else if (alg.equals(RS512)) {
		algorithm = Algorithm.RSA512((RSAPublicKey) publicKey, null);
	    } else {
		tracker.add(logger, Level.ERROR, "Given alg is currently not supported. Please contact our support and include this message. Found alg={}", alg);
	    }
	} catch (ClassCastException e) {
	    tracker.add(logger, Level.ERROR, "The public key does not fit the sign Alg from id_token. alg={}", alg);
	    return null;
	}

	return algorithm;
    }

    /**
     * Returns empty data rather than null, so callers can read claims without a null check.
     */
    @Nonnull
    public static StructuredData extractClaimsFromIdToken(@Nullable DecodedJWT decodedToken) {
	if (decodedToken == null) {
	    // If the decoding of the token failed, we have no claims
	    return StructuredData.create();
	}
	// Fetch claims from the payload of the JWT
	String payloadJson = new String(Base64.getUrlDecoder().decode(decodedToken.getPayload()), StandardCharsets.UTF_8);
	if (logger.isDebugEnabled()) {
	    logger.debug("DecodedJWT as Json:\n{}", payloadJson);
        }
	// Parse the payload json into structured data
	return StructuredData.parseJson(payloadJson);
    }

}
