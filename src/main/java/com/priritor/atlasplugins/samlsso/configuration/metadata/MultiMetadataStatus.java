package com.priritor.atlasplugins.samlsso.configuration.metadata;

/**
 * State of loading several IdPs from one common metadata URL.
 */
public class MultiMetadataStatus {

    /**
     * No fields, so both constructors give an empty status.
     */
    public MultiMetadataStatus() {
    }

    public MultiMetadataStatus(MultiMetadataStatus other) {
    }
}
