/*
 * A class with no members.
 */
package com.galvevik.sdk.screen;

public class TestActivity {

}
