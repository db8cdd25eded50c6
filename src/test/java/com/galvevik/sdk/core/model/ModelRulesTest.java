/*
 * Checks three model classes. A DataPrePay must survive a Parcel round trip field by field and
 * byte for byte. LibError must turn error codes into string resources, with a fallback for unknown
 * codes. TagLengthValue must build hex TLV strings with BER lengths.
 */
package com.galvevik.sdk.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Parcel;

import com.dspread.BluetoothReaderPair;
import com.galvevik.sdk.R;
import com.galvevik.sdk.util.ConstantsPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Serialises into a fresh Parcel and copies the bytes out before recycling, so two separate
     * writes can be compared.
     */
    private static byte[] marshall(DataPrePay d) {
        Parcel p = Parcel.obtain();
        d.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        return bytes;
    }

    @Test
    public void dataPrePayParcelKeepsEveryField() {
        DataPrePay d = new DataPrePay(150000, "coffee", "store1", "user");
        d.setMobilePass("pw");
        d.setReaderType(ConstantsPay.ReaderType.PR02);
        d.setBluetoothReaderPair(new BluetoothReaderPair("MPOS123", "00:11:22:33:44:55"));
        d.setUdid("u-1");
        d.setOrderId("A7");
        d.setAmountDomestic(100000);
        d.setAmountInternational(50000);
        d.setTrxType("2");
        d.setHandlerState("state.action");
        d.setActionType("VOID_TRANS");
        d.setTxId("tx9");

        // Round trip through raw bytes into a second Parcel.
        byte[] bytes = marshall(d);
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end; without rewinding, createFromParcel would
        // read past the data.
        p.setDataPosition(0);
        DataPrePay r = DataPrePay.CREATOR.createFromParcel(p);
        p.recycle();

        // Equal bytes also cover fields not read back below, such as the store and the reader
        // pair.
        assertArrayEquals(bytes, marshall(r));
        assertEquals(150000, r.getAmount());
        assertEquals("coffee", r.getDesc());
        assertEquals("user", r.getMobileUser());
        assertEquals("pw", r.getMobilePass());
        assertEquals(ConstantsPay.ReaderType.PR02, r.getReaderType());
        assertEquals("u-1", r.getUdid());
        assertEquals("A7", r.getOrderId());
        assertEquals(100000, r.getAmountDomestic());
        assertEquals(50000, r.getAmountInternational());
        assertEquals("2", r.getTrxType());
        assertEquals("state.action", r.getHandlerState());
        assertEquals("VOID_TRANS", r.getActionType());
        assertEquals("tx9", r.getTxId());
        // Never set above, yet true after the round trip.
        assertEquals(true, r.isLibHandlerSignature());
        // resetUdid replaces the udid with a different value.
        r.resetUdid();
        assertFalse("u-1".equals(r.getUdid()));
    }

    @Test
    public void libErrorMessages() {
        Context c = RuntimeEnvironment.getApplication();
        // Known codes give their own string resources.
        assertEquals(c.getString(R.string.ERROR_2002), LibError.getErrorMsg(2002, c));
        assertEquals(c.getString(R.string.ERROR_14004), LibError.getErrorMsg(14004, c));
        // An unknown code such as 999 falls back to the generic try-again text.
        assertEquals(c.getString(R.string.error_try_again), LibError.getErrorMsg(999, c));
    }

    @Test
    public void tlvHexWithBerLength() {
        // Tag, then one length byte, then the value: 9F1A + 02 + 0704.
        assertEquals("9F1A020704", new TagLengthValue("9F1A", 2, "0704").getValue());
        // 200 is over 127, so the length takes the long form: 81 says one length byte follows and
        // C8 is 200. The value is empty.
        assertEquals("DF0181C8", new TagLengthValue("DF01", 200, "").getValue());
    }
}
