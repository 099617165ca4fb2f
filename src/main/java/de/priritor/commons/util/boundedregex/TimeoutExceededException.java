package de.priritor.commons.util.boundedregex;

/**
 * Thrown when matching a regular expression takes longer than allowed.
 */
public class TimeoutExceededException extends Exception {
}
