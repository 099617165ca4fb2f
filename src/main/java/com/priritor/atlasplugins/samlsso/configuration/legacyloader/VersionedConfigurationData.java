package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

/**
 * A configuration model of one version that knows the next newer one.
 */
public interface VersionedConfigurationData {
    /**
     * Migration steps from one version to the next until migrateToNewerModelVersion returns null.
     */
    int getVersion();

    /**
     * @return the configuration in the next newer model, null for the latest
     */
    VersionedConfigurationData migrateToNewerModelVersion();

    MetadataInformationImpl getMetadataInformation();

    void setMetadataInformation(MetadataInformationImpl metadataInformation);
}
