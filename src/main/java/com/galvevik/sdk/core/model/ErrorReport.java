package com.galvevik.sdk.core.model;

/**
 * Extra details an integrating app adds to a failed-transaction report.
 */
public class ErrorReport {
    private final String appName;
    private final String invoiceInfo;

    public ErrorReport(String appName, String invoiceInfo) {
        this.appName = appName;
        this.invoiceInfo = invoiceInfo;
    }

    public String getAppName() {
        return appName;
    }

    public String getInvoiceInfo() {
        return invoiceInfo;
    }
}
