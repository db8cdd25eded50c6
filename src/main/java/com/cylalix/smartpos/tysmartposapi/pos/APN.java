package com.cylalix.smartpos.tysmartposapi.pos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Adds an APN to the telephony provider and makes it the preferred one.
 */
public class APN {

    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    private final ContentResolver resolver;

    public APN(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * @param numeric MCC followed by MNC, e.g. "45204"
     * @param extra   the APN types, e.g. "default,supl"
     * @return the new APN's id, -1 when the provider did not take it
     */
    public int addAPN(String name, String apn, String numeric, String extra) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Carriers.NAME, name);
        values.put(Telephony.Carriers.APN, apn);
        values.put(Telephony.Carriers.NUMERIC, numeric);
        if (numeric != null && numeric.length() > 3) {
            values.put(Telephony.Carriers.MCC, numeric.substring(0, 3));
            values.put(Telephony.Carriers.MNC, numeric.substring(3));
        }
        values.put(Telephony.Carriers.TYPE, extra);
        Uri uri = resolver.insert(Telephony.Carriers.CONTENT_URI, values);
        return uri == null ? -1 : (int) ContentUris.parseId(uri);
    }

    public void setAPN(int id) {
        ContentValues values = new ContentValues();
        values.put("apn_id", id);
        resolver.update(PREFERRED_APN_URI, values, null, null);
    }
}
