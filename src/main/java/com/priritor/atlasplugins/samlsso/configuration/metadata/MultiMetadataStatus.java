package com.priritor.atlasplugins.samlsso.configuration.metadata;

/**
 * State of loading several IdPs from one common metadata URL; it has nothing to hold yet.
 */
public class MultiMetadataStatus {

    public MultiMetadataStatus() {
    }

    public MultiMetadataStatus(MultiMetadataStatus other) {
    }
}
