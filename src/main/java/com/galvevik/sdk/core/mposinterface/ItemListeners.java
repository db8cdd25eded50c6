package com.galvevik.sdk.core.mposinterface;

/** Click on a list row: its position and its item. */
public interface ItemListeners<T> {
    void onClick(int position, T item);
}
