/*
 * Bean for SP metadata information; when it is read from JSON, Jackson ignores unknown properties
 * instead of failing.
 */
package com.priritor.samlwrapper.api.metadata.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Information published in the SP metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataInformationImpl {

    public MetadataInformationImpl() {
    }

    public MetadataInformationImpl(MetadataInformationImpl other) {
    }
}
