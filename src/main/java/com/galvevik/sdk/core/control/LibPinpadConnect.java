/*
 * Declares an empty class with no fields or methods.
 */
package com.galvevik.sdk.core.control;

public class LibPinpadConnect {

}
