package de.priritor.reconfigure.api;

/**
 * Marks a plug-in configuration object.
 */
public interface Configuration {
}
