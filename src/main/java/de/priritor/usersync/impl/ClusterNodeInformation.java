package de.priritor.usersync.impl;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Named;

/**
 * The cluster nodes the syncs run on; the host runs a single node.
 */
@Named
public class ClusterNodeInformation {
    /**
     * getNodeId and getAllNodeIds always agree, so the own node is the only one.
     */
    private static final String SINGLE_NODE_ID = "single-node";

    @Nonnull
    public String getNodeId() {
        return SINGLE_NODE_ID;
    }

    @Nonnull
    public Set<String> getAllNodeIds() {
        return Collections.singleton(SINGLE_NODE_ID);
    }
}
