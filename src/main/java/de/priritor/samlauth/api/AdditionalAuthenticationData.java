/*
 * Getters for a requested additional authentication: its enabled flag, status id and
 * authentication URL.
 */
package de.priritor.samlauth.api;

public interface AdditionalAuthenticationData {

	boolean isEnabled();

	String getStatusId();

	String getAuthenticationUrl();
}
