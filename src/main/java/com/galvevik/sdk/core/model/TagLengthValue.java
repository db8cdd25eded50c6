package com.galvevik.sdk.core.model;

import com.galvevik.sdk.util.PayUtils;

/**
 * One EMV (BER-TLV) data object written as hex text: tag, length, value.
 */
public class TagLengthValue {
    private final String tag;
    private final int length;
    private final String value;

    public TagLengthValue(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    /** For example ("9F1A", 2, "0704") gives "9F1A020704"; the length is BER-encoded. */
    public String getValue() {
        StringBuilder sb = new StringBuilder(tag);
        for (byte b : PayUtils.lengthEncoding(length)) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.append(value).toString();
    }
}
