/*
 * Keeps received SAML response IDs as AoResponseId rows through ActiveObjects. cleanup computes a
 * cutoff from the current time and deletes all older rows with one SQL statement inside a
 * transaction.
 */
package com.priritor.atlasplugins.samlsso.responseidstore;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.samlwrapper.api.ResponseIDStore;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps received response IDs in an ActiveObjects table.
 */
@Component
public class ActiveObjectsResponseIdStore implements ResponseIDStore {
    private static final Logger logger = LoggerFactory.getLogger(ActiveObjectsResponseIdStore.class);
    private final ActiveObjects ao;

    @Inject
    public ActiveObjectsResponseIdStore(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Removes the response IDs received more than maxAgeMillis ago.
     */
    public void cleanup(long maxAgeMillis) {
        // Example: maxAgeMillis 3600000 at a current time of 10000000 gives a cutoff of 6400000. A
        // row received exactly at the cutoff is kept, because the comparison is strict.
        long oldestKept = System.currentTimeMillis() - maxAgeMillis;
        // This is a bulk SQL delete rather than loading each entity. RECEIVED is the column for
        // getReceived.
        int removed = ao.executeInTransaction(() -> ao.deleteWithSQL(AoResponseId.class, "RECEIVED < ?", oldestKept));
        logger.debug("Removed {} response IDs", removed);
    }
}
