/*
 * Declares an empty interface with no methods in the network package.
 */
package com.galvevik.sdk.core.network;

public interface ApiInterface {
}
