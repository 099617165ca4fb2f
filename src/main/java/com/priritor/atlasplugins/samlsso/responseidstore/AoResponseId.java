package com.priritor.atlasplugins.samlsso.responseidstore;

import net.java.ao.Entity;

/**
 * A received response ID and when it came (milliseconds since 1970).
 */
public interface AoResponseId extends Entity {
    String getResponseId();

    /**
     * Compared against System.currentTimeMillis() in cleanup, so it must be in the same unit.
     */
    long getReceived();
}
