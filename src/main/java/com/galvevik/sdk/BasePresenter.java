package com.galvevik.sdk;

/**
 * A screen's presenter; start() begins the screen's work once the view is ready.
 */
public interface BasePresenter {
    void start();
}
