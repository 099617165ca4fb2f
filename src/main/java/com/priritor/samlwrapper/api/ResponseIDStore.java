package com.priritor.samlwrapper.api;

/**
 * Remembers the IDs of received responses so that a response cannot be replayed.
 */
public interface ResponseIDStore {
}
