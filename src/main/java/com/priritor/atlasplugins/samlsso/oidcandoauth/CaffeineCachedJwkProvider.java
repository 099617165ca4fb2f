/*
 * Wraps another JwkProvider with a Caffeine cache keyed by key id, so repeated lookups of the same
 * kid reuse the fetched Jwk. The cache is bounded in size, and entries expire a fixed time after
 * they were written, not after their last use.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the keys of another provider by kid, so the IdP's key store is not read for every token.
 */
public class CaffeineCachedJwkProvider implements JwkProvider {
    private final JwkProvider provider;
    private final Cache<String, Jwk> cache;

    public CaffeineCachedJwkProvider(JwkProvider provider, long size, long expiresIn, TimeUnit expiresUnit) {
        this.provider = provider;
        this.cache = Caffeine.newBuilder().maximumSize(size).expireAfterWrite(expiresIn, expiresUnit).build();
    }

    @Override
    public Jwk get(String keyId) throws JwkException {
        Jwk jwk = cache.getIfPresent(keyId);
        // On a miss the wrapped provider is asked. If it throws, nothing is cached and the
        // exception reaches the caller. Two threads missing at once may both fetch, and the later
        // put wins.
        if (jwk == null) {
            jwk = provider.get(keyId);
            cache.put(keyId, jwk);
        }
        return jwk;
    }
}
