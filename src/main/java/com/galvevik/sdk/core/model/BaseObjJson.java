package com.galvevik.sdk.core.model;

/**
 * The "error" part of a plain JSON reply: its code ("1000" means success) and message.
 */
public class BaseObjJson {
    public String code = "";
    public String message = "";
}
