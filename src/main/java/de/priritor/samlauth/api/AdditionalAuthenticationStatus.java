/*
 * Read-only view of an additional authentication's outcome, message and confirmation.
 */
package de.priritor.samlauth.api;

public interface AdditionalAuthenticationStatus {

	String getId();

	boolean isSuccess();

	String getStatusMessage();

	boolean isConfirmed();
}
