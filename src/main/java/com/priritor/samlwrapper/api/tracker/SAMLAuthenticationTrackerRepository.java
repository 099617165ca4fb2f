package com.priritor.samlwrapper.api.tracker;

/**
 * T fixes the tracker type this repository hands out.
 */
public interface SAMLAuthenticationTrackerRepository<T extends SAMLAuthenticationTracker> {

    /**
     * Removes all trackers last modified more than maxAgeSeconds ago.
     */
    void cleanup(int maxAgeSeconds);
}
