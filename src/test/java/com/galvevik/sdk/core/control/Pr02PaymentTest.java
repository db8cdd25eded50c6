/*
 * Runs card payments on the Bluetooth reader end to end. Each test asks MposSdk for a charge from
 * the fake app and queues a card on the fake reader. It then opens the payment screen the app
 * started, picks the reader and plays the cashier and cardholder steps through PayRun. Finally it
 * compares the JSON handed back to the app with the record the local bank server keeps under the
 * payment's udid. The tests cover swipe, chip and tap approvals, a refusal, a chip decline after
 * bank approval, a blocked BIN range, location data, shutdown of the location service, and two PIN
 * changes on one reader object.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataProcessCard;
import com.galvevik.sdk.stubs.server.BankServer;
import com.galvevik.sdk.stubs.server.PayServers;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Card payments on the Bluetooth reader (PR02), each run from MposSdk to the JSON the app gets back. */
@RunWith(RobolectricTestRunner.class)
public class Pr02PaymentTest {
    /**
     * The tests rely on how the local servers treat these PANs: NAPAS is refused with code 51, and
     * JCB falls in demo01's blocked range.
     */
    static final String VISA = "4761739001010119", MC = "5413330089020011", JCB = "3569990010095841", NAPAS = "9704360012345678";
    PayRun run;

    /**
     * begin closes the previous servers and starts fresh ones, so bank records, logs and reports
     * never carry over between tests.
     */
    @Before public void begin() throws Exception {
        run = PayRun.begin();
    }

    @AfterClass public static void end() {
        PayRun.end();
    }

    /**
     * Returns null when the bank holds no record for the udid, as the refusal tests expect.
     */
    static BankServer.Trans record(String bank, String udid) {
        return PayRun.servers().bank(bank).byUdid(udid);
    }

    /**
     * Checks the app's result against the bank record. The PAN is masked as first six digits, six
     * stars and the digits from index 12. For 4761739001010119 that gives "476173******0119".
     */
    static void assertApprovedAsRecorded(JSONObject r, BankServer.Trans t) throws Exception {
        JSONObject result = r.getJSONObject("result"), card = r.getJSONObject("userCard");
        assertEquals("APPROVED", result.getString("status"));
        assertEquals(t.udid, result.getString("paymentIdentifier"));
        assertEquals(t.txId, result.getString("transactionId"));
        assertEquals(t.amount, card.getLong("amountAuthorized"));
        // Only APPROVED proves that the confirmation and TC advice both ran; authorisation alone
        // does not set it.
        assertEquals(BankServer.APPROVED, t.status);           // confirmed and TC advice done
        assertEquals(t.authCode, card.getString("authCode"));
        assertEquals(t.pan.substring(0, 6) + "******" + t.pan.substring(12), card.getString("pan"));
    }

    static void assertSignedPng(BankServer.Trans t) {
        // A PNG file's bytes 1 to 3 spell "PNG", so this shows the stored signature decodes to a
        // PNG image.
        byte[] png = Base64.decode(t.signature, Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test public void swipeRunsThePinRoundAndTheLogReachesTheLogServer() throws Exception {
        String udid = new MposSdk("demo01").chargeAmount(run.app, "A1", 650000, "coffee", "s1", 7);
        // The card is queued before the screen opens, so the reader presents it as soon as it is
        // connected.
        run.reader().swipe(new QPOSService.Card(MC, "2712", "TRAN THI BICH").pin("1234"));
        run.open();
        run.pickReader();
        run.sign();
        BankServer.Trans t = record("SACOMBANK", udid);
        assertApprovedAsRecorded(run.result(), t);
        assertSignedPng(t);
        // The log push is asynchronous, so the test waits until an entry mentions this udid.
        PayRun.until(() -> PayRun.servers().logs.stream().anyMatch(l -> l.get("description").getAsString().contains(udid)));
        String log = PayRun.servers().logs.get(PayRun.servers().logs.size() - 1).get("description").getAsString();
        assertTrue(log, log.contains("PAYMENT_MAGSTRIPE -1-") && log.contains("PAYMENT_MAGSTRIPE -2-"));
    }

    @Test public void chipRunsTheIssuerScriptConfirmsAndSigns() throws Exception {
        String udid = new MposSdk("demo01").chargeAmount(run.app, "A2", 720000, "tea", "s1", 7);
        // The chip offers two applications; chooseApp(1) picks the second.
        run.reader().insert(PayRun.chipCard(VISA, "01", "NGUYEN VAN AN", "VISA CREDIT", "VISA DEBIT"));
        run.open();
        run.pickReader();
        run.chooseApp(1);
        run.sign();
        BankServer.Trans t = record("SACOMBANK", udid);
        assertApprovedAsRecorded(run.result(), t);
        assertSignedPng(t);
        // This is what the screen sent back to the reader after the bank reply; the test checks
        // its leading bytes and a fragment it must contain.
        String script = run.reader().lastOnlineResult();
        assertTrue(script, script.startsWith("8A023030" + "72179F18") && script.contains("910A"));
        assertEquals(false, t.nfc);
    }

    @Test public void tapOfAGeneratedIdentifierAtTheSignatureLimitSkipsTheSignature() throws Exception {
        MposSdk sdk = new MposSdk("demo01");
        // The identifier exists before the charge, and chargeAmountWithGeneratedPI uses it, so the
        // record can be looked up by it.
        String udid = sdk.genPaymentIdentifier("A3", 500000, "lunch", "s1");
        sdk.chargeAmountWithGeneratedPI(run.app, 7);
        run.reader().tap(PayRun.chipCard(VISA, "01", "NGUYEN VAN AN"));
        run.open();
        run.pickReader();
        // No sign() call is made: the result must arrive with an empty signature and no signature
        // fragment.
        JSONObject r = run.result();
        BankServer.Trans t = record("SACOMBANK", udid);
        assertApprovedAsRecorded(r, t);
        assertTrue(t.nfc);
        assertEquals("", t.signature);
        assertNull(run.screen.getFragmentManager().findFragmentByTag("DialogSignature"));
    }

    @Test public void refusedCardEndsInTransErrorAndIsReported() throws Exception {
        String udid = new MposSdk("demo01").chargeAmount(run.app, "A4", 210000, "book", "s1", 7);
        run.reader().swipe(new QPOSService.Card(NAPAS, "2712", "PHAM MINH DUC"));
        run.open();
        run.pickReader();
        // The refusal is shown in an error dialog that must be closed before the screen finishes.
        assertEquals(run.screen.getString(R.string.error_try_again), run.closeError());
        JSONObject r = run.result().getJSONObject("result");
        assertEquals("TRANS_ERROR", r.getString("status"));
        assertEquals(51, r.getJSONObject("error").getInt("errorCode"));
        // A refused payment leaves no bank record, yet a report with code 51 and the amount still
        // reaches the servers asynchronously.
        assertNull(record("SACOMBANK", udid));
        PayRun.until(() -> PayRun.servers().reports.stream().anyMatch(j -> j.get("udid").getAsString().equals(udid)));
        JsonObject report = PayRun.servers().reports.get(PayRun.servers().reports.size() - 1);
        assertEquals(51, report.get("errorCode").getAsInt());
        assertEquals(210000, report.get("amount").getAsLong());
    }

    @Test public void chipThatDeclinesAfterTheBankApprovedIsVoided() throws Exception {
        String udid = new MposSdk("demo01").chargeAmount(run.app, "A5", 640000, "shoes", "s1", 7);
        // a copy of the card: same data, not the issuer's chip key, so the issuer's ARPC fails on it
        run.reader().insert(new QPOSService.Card(VISA, "2712", "NGUYEN VAN AN").chip("01", "00112233445566778899AABBCCDDEEFF", "VISA"));
        run.open();
        run.pickReader();
        assertEquals(run.screen.getString(R.string.transaction_denied), run.closeError());
        assertEquals("TRANS_ERROR", run.result().getJSONObject("result").getString("status"));
        assertEquals(BankServer.REVERSED, record("SACOMBANK", udid).status);
    }

    @Test public void cardInTheMerchantsBlockedBinRangeNeverReachesTheBank() throws Exception {
        String udid = new MposSdk("demo01").chargeAmount(run.app, "A6", 120000, "gift", "s1", 7);
        run.reader().swipe(new QPOSService.Card(JCB, "2712", "LE VAN CUONG"));
        run.open();
        run.pickReader();
        assertEquals(run.screen.getString(R.string.error_merchant_not_accept_pan), run.closeError());
        assertEquals("TRANS_ERROR", run.result().getJSONObject("result").getString("status"));
        // No bank record shows the card was stopped before any request reached the bank.
        assertNull(record("SACOMBANK", udid));
    }

    @Test public void locationFromTheHostGoesWithThePayment() throws Exception {
        // Replaces the run begun in @Before with one whose reader serial belongs to vtb01; begin
        // closes the earlier servers first.
        run = PayRun.begin("MPOS1122334455");                      // vtb01's reader; vtb01 checks the location
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and an enabled provider must be in place before the charge starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setLocationEnabled(true);
        String udid = new MposSdk("vtb01", "654321").chargeAmount(run.app, "L1", 90000, "pho", "s2", 7);
        run.open();
        run.pickReader();
        run.pressOk();                                              // the merchant's notice
        // The service start is asynchronous, so the test waits until the screen has started one.
        PayRun.until(() -> shadowOf(run.screen).peekNextStartedService() != null);
        // Robolectric does not run started services itself, so the service is built from the
        // screen's own Intent and given one start command.
        Robolectric.buildService(ServiceLocationMpos.class, shadowOf(run.screen).getNextStartedService()).create().startCommand(0, 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.7769);
        here.setLongitude(106.7009);
        shadowOf(gps).simulateLocation(here);
        // The card is queued only after a location fix exists, so the fix is in hand when the
        // payment is sent.
        run.reader().swipe(new QPOSService.Card(VISA, "2712", "NGUYEN VAN AN"));
        run.sign();
        BankServer.Trans t = record("VIETINBANK", udid);
        assertApprovedAsRecorded(run.result(), t);
        // The coordinates are compared as exact strings.
        assertEquals("10.7769", t.latitude);
        assertEquals("106.7009", t.longitude);
    }

    /** With neither GPS nor network, Google's client is asked; a service stopped before it connects ends it too. */
    @Test public void locationServiceStoppedWhileConnectingEndsItsClient() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
        ServiceLocationMpos service = Robolectric.buildService(ServiceLocationMpos.class).create().get();
        assertTrue(service.mGoogleApiClient.isConnecting());
        // onDestroy is called directly without running the looper, so the client is still
        // connecting when the service stops.
        service.onDestroy();
        assertTrue(!service.mGoogleApiClient.isConnecting() && !service.mGoogleApiClient.isConnected());
    }

    /** Two PIN changes on one reader object: each result carries its own card's tracks and key serial. */
    @Test public void secondPinChangeOnTheSameReaderCarriesTheSecondCard() throws Exception {
        List<DataProcessCard> results = new ArrayList<>();
        // The null arguments are enough for this flow; each processed card is collected through
        // the callback.
        LibDspreadReader lib = new LibDspreadReader(run.app, null, null, null);
        lib.setTypeProcessCard(LibDspreadReader.TYPE_PROCESS_CHANGE_PIN);
        lib.setCbProcessCard(results::add);
        lib.openConnectionToPos();
        run.reader().swipe(new QPOSService.Card(MC, "2712", "TRAN THI BICH").pin("1234"));
        // The test connects the reader to the paired MAC itself, and the first result is awaited
        // only after that.
        run.reader().connectBluetoothDevice(true, 10, PayRun.MAC);
        PayRun.until(() -> results.size() == 1);
        run.reader().swipe(new QPOSService.Card(VISA, "2712", "NGUYEN VAN AN").pin("4321"));
        // The second read reuses the same lib object; its result must carry the second card's
        // track2 and a different key serial.
        lib.requestDeviceStartPayment();
        PayRun.until(() -> results.size() == 2);
        assertNotEquals(results.get(0).track2, results.get(1).track2);
        assertNotEquals(results.get(0).ksn, results.get(1).ksn);
    }
}
