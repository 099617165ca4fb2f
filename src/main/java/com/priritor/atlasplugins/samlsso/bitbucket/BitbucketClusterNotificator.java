package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;

/**
 * Bitbucket's cluster notification; a single node has nobody to tell.
 */
@BitbucketComponent
public class BitbucketClusterNotificator extends ClusterNotificator {
}
