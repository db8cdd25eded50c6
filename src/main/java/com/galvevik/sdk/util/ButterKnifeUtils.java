/*
 * Declares an empty public class with no fields, constructors of its own or methods.
 */
package com.galvevik.sdk.util;

public class ButterKnifeUtils {
}
