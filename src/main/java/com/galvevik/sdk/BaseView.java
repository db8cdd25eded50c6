package com.galvevik.sdk;

/**
 * A screen's view, which is handed its presenter.
 */
public interface BaseView<T> {
    void setPresenter(T presenter);
}
