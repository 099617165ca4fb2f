/*
 * Declares a three-valued option type, TRUE, FALSE or NONE, for wrapper settings.
 */
package com.priritor.samlwrapper.api;

public interface SAMLWrapperConfiguration {

    enum TrueFalseNone { TRUE, FALSE, NONE }
}
