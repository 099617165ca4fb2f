package de.priritor.usersync.impl;

import javax.inject.Named;

/**
 * Defaults of connector configurations that differ between the host products; the connector
 * factories are given it.
 */
@Named("platformSpecificConfigDefaultsProvider")
public class PlatformSpecificConfigDefaultsProvider {
}
