// Stand-in for the smart-POS service client's command answer: status word (0x9000 done) and data.
package com.cylalix.smartpos.service;

public class CommandResponseData {

    private final int statusCode;
    private final Object data;

    public CommandResponseData(int statusCode, Object data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Object getData() {
        return data;
    }
}
