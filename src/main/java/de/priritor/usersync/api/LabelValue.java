package de.priritor.usersync.api;

import lombok.Value;

/**
 * A value with the label that shows it to the user.
 */
@Value
public class LabelValue<L, V> {

	L label;
	V value;
}
