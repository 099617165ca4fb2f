package com.priritor.atlasplugins.samlsso.cluster;

import org.springframework.stereotype.Component;

/**
 * Tells other cluster nodes of changes; a single node has nobody to tell.
 */
@Component("clusterNotificator")
public class ClusterNotificator {
}
