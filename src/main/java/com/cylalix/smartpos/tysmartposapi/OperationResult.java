package com.cylalix.smartpos.tysmartposapi;

/**
 * Status code (0 when the device did it) and the data it returned, as hex or text.
 */
public class OperationResult {

    private int statusCode = 1;
    private String data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
