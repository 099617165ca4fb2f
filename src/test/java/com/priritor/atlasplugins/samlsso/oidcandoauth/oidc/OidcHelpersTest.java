/*
 * Checks IdTokenHelper.decodeAndVerifyIdToken against ID tokens signed with a freshly generated
 * RSA key, and the redirect that OidcSpecificHelpers.initiateLogin builds. Once, before the tests,
 * a JWKS file holding the public key as kid k1 is written to a temp file; the shared IdP
 * configuration points at it and allows only RS256. token builds one token per rule by varying the
 * algorithm, key id and nonce. Dynamic proxies implement the event publisher and the servlet
 * response and record each call as the method name plus its arguments, so the test reads the
 * redirect URL from the recorded sendRedirect.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.atlassian.event.api.EventPublisher;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;
import okio.ByteString;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** IdTokenHelper's rejections and the authorization request of initiateLogin. */
class OidcHelpersTest {
    /**
     * Generated once per run; the private half signs tokens and the public half goes into the JWKS
     * file.
     */
    private static final KeyPair keys = generateKeys();
    /**
     * Filled in keyStore and shared by both tests.
     */
    private static OidcIdpConfigurationData idp;

    private static KeyPair generateKeys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            // Checked exceptions can't leave a field initializer, so they are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        // Base64url without padding, the encoding JWT parts and JWK numbers use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String base64(BigInteger number) {
        // toByteArray is two's complement, so a number with its top bit set gets a leading zero
        // sign byte. JWK n and e are unsigned, so that byte is dropped; a 2048-bit modulus, for
        // example, comes out as 257 bytes and is trimmed to 256.
        byte[] bytes = number.toByteArray();
        return base64(bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    @BeforeAll
    static void keyStore() throws Exception {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        // The key store is a temp file whose file: URI serves as urlForJwtKeyStore.
        Path jwks = Files.createTempFile("jwks", ".json");
        Files.writeString(jwks, "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"k1\",\"use\":\"sig\",\"n\":\"" + base64(key.getModulus())
                + "\",\"e\":\"" + base64(key.getPublicExponent()) + "\"}]}");
        idp = new OidcIdpConfigurationData();
        idp.clientId = "client";
        idp.issuer = "https://idp.example.com";
        idp.urlForJwtKeyStore = jwks.toUri().toString();
        // Only RS256 is listed, which is what makes an RS512 token fail the unlisted alg rule.
        idp.supportedSigningAlgorithms = List.of("RS256");
        idp.authEndpoint = "https://idp.example.com/authorize";
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, List<String> calls) {
        // Every call is recorded as its name followed by the argument list, such as
        // addHeader[X-Tenant, t1], and returns null; a method with a primitive return type would
        // throw on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : List.of(args)));
            return null;
        });
    }

    /**
     * Builds an ID token for the given issuer, audience and nonce with subject alice; a null kid
     * leaves out the key id.
     */
    private static String token(String alg, String kid, String issuer, String audience, String nonce) {
        String payload = "{\"iss\":\"" + issuer + "\",\"aud\":\"" + audience + "\",\"nonce\":\"" + nonce + "\",\"sub\":\"alice\"}";
        // With no algorithm, the header holds only kid and the third part is fixed text rather
        // than a signature, so the token carries no alg to check.
        if (alg == null) {
            return base64("{\"kid\":\"k1\"}".getBytes(StandardCharsets.UTF_8)) + "." + base64(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        }
        // RS512 signs with the same RSA key under an algorithm the configuration does not list;
        // any other name gives RS256. The public key argument is null because signing needs only
        // the private key.
        Function<RSAPrivateKey, Algorithm> algorithm = alg.equals("RS512") ? key -> Algorithm.RSA512(null, key) : key -> Algorithm.RSA256(null, key);
        return JWT.create().withKeyId(kid).withIssuer(issuer).withAudience(audience).withClaim("nonce", nonce).withSubject("alice")
                .sign(algorithm.apply((RSAPrivateKey) keys.getPrivate()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"valid", "no alg", "no kid", "unknown kid", "unlisted alg", "wrong nonce", "negative clock skew"})
    void rejectsIdTokens(String rule) {
        // Built with a lambda returning null and a recording event publisher; its configuration
        // data supplies the clock skew.
        RunningConfiguration config = new RunningConfiguration(() -> null, proxy(EventPublisher.class, new ArrayList<>()), null);
        // A negative clock skew is itself a rejection case, even for an otherwise valid token.
        config.getConfigurationData().clockSkew = rule.equals("negative clock skew") ? -1 : 60;
        AuthenticationTracker tracker = new AuthenticationTracker("t");
        // The token's nonce claim must match the nonce on this tracker.
        tracker.setNonce("n1");
        // Every rule except negative clock skew changes one input of the valid token, which is
        // RS256, kid k1, the configured issuer, audience client and nonce n1.
        String token = token(rule.equals("no alg") ? null : rule.equals("unlisted alg") ? "RS512" : "RS256",
                rule.equals("no kid") ? null : rule.equals("unknown kid") ? "k2" : "k1",
                idp.issuer, "client", rule.equals("wrong nonce") ? "n2" : "n1");
        OidcRunningIdpConfiguration running = new OidcRunningIdpConfiguration(idp, null, new ConfigurationData());
        // Only the valid case yields a decoded token; each rejection returns null rather than
        // throwing.
        if (rule.equals("valid")) {
            assertNotNull(IdTokenHelper.decodeAndVerifyIdToken(token, running, tracker, config));
        } else {
            assertNull(IdTokenHelper.decodeAndVerifyIdToken(token, running, tracker, config));
        }
    }

    @Test
    void buildsTheAuthorizationRequest() throws Exception {
        // Built on the shared IdP settings, with login hint, PKCE, an extra authorization
        // parameter and a request header switched on.
        OidcIdpConfigurationData data = new OidcIdpConfigurationData(idp);
        data.sendLoginHint = true;
        data.usePkce = true;
        data.additionalAuthRequestParameters = Map.of("acr_values", "mfa");
        data.authEndpointRequestHeaders = Map.of("X-Tenant", "t1");
        OidcRunningIdpConfiguration running = new OidcRunningIdpConfiguration(data, null, new ConfigurationData());
        List<String> calls = new ArrayList<>();
        AuthenticationTracker tracker = new AuthenticationTracker("t");
        // Called with reauthentication and a login hint; the proxy records the header first and
        // the redirect second.
        OidcSpecificHelpers.initiateLogin(running, proxy(HttpServletResponse.class, calls), "http://localhost", tracker, true, "alice@example.com");
        assertEquals("addHeader[X-Tenant, t1]", calls.get(0));
        // The recorded call reads sendRedirect[url], so cutting off the prefix and the closing
        // bracket leaves the URL.
        HttpUrl url = HttpUrl.parse(calls.get(1).substring("sendRedirect[".length(), calls.get(1).length() - 1));
        assertEquals("t:REAUTHENTICATE", url.queryParameter("state"));
        assertEquals("login", url.queryParameter("prompt"));
        assertEquals("0", url.queryParameter("max_age"));
        assertEquals("alice@example.com", url.queryParameter("login_hint"));
        assertEquals("mfa", url.queryParameter("acr_values"));
        assertEquals("S256", url.queryParameter("code_challenge_method"));
        // With PKCE, the challenge is the unpadded base64url SHA-256 of the code verifier kept on
        // the tracker.
        assertEquals(ByteString.encodeUtf8(tracker.getCodeVerifier()).sha256().base64Url().replace("=", ""), url.queryParameter("code_challenge"));
        assertEquals(tracker.getNonce(), url.queryParameter("nonce"));
        // redirect_uri is the base URL passed in plus the plug-in's OIDC callback path.
        assertEquals("http://localhost/plugins/servlet/samlsso/oidc", url.queryParameter("redirect_uri"));

        // Without reauthentication the state is the tracker id; a missing hint is only reported
        calls.clear();
        // The four-argument form runs with the same tracker, without reauthentication and without
        // a hint.
        OidcSpecificHelpers.initiateLogin(running, proxy(HttpServletResponse.class, calls), "http://localhost", tracker);
        url = HttpUrl.parse(calls.get(1).substring("sendRedirect[".length(), calls.get(1).length() - 1));
        assertEquals("t", url.queryParameter("state"));
        assertNull(url.queryParameter("prompt"));
        assertNull(url.queryParameter("login_hint"));
        // The missing hint ends up in the tracker's status message while the redirect still goes
        // out.
        assertTrue(tracker.getStatusMessage().contains("login hint is null or empty"));
    }
}
