/*
 * Keeps authentication trackers in a concurrent in-memory map keyed by a random UUID string, with
 * get falling back to create when asked to and cleanup pruning by last-modified time. Callers that
 * pass in an id must go on using the returned tracker's id, because the fallback may have replaced
 * it.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/**
 * Keeps the trackers in memory until the cleanup removes them.
 */
@Component
public class AuthenticationTrackerRepository implements SAMLAuthenticationTrackerRepository<AuthenticationTracker> {
    private final Map<String, AuthenticationTracker> trackers = new ConcurrentHashMap<>();

    public AuthenticationTracker create() {
        AuthenticationTracker tracker = new AuthenticationTracker(UUID.randomUUID().toString());
        trackers.put(tracker.getTrackerId(), tracker);
        return tracker;
    }

    /**
     * @param createIfMissing with true an unknown id gives a new tracker (with its own id), else null
     */
    @Nullable
    public AuthenticationTracker get(@Nullable String trackerId, boolean createIfMissing) {
        AuthenticationTracker tracker = trackerId == null ? null : trackers.get(trackerId);
        // A null or unknown id with createIfMissing true gives a tracker under a newly generated
        // id, not the one passed in. With createIfMissing false it gives null.
        return tracker == null && createIfMissing ? create() : tracker;
    }

    public AuthenticationTracker getOrCreateNewTracker(@Nullable String trackerId) {
        return get(trackerId, true);
    }

    @Override
    public void cleanup(int maxAgeSeconds) {
        // maxAgeSeconds is widened to long before multiplying, so large ages do not overflow int.
        // For example, 600 sets the cutoff 600000 ms back, and a tracker modified exactly at the
        // cutoff is kept.
        long oldestKept = System.currentTimeMillis() - maxAgeSeconds * 1000L;
        trackers.values().removeIf(tracker -> tracker.getLastModified() < oldestKept);
    }
}
