/*
 * Drives card sales end to end on the terminal model set in setUp. Each test presents a card to
 * the PosTerminal from SmartPosService, starts MposSdk.chargeAmount and opens the payment screen
 * through PayRun. It then answers the PIN pad or signature step and checks both the screen's
 * result JSON and the record the local bank server keeps under the returned udid. The servers
 * start once per class and every test shares them, while setUp resets preferences, permissions and
 * the terminal's first key group before each test. The chip and tap tests also wait until every
 * emv-kernel thread started during the test has ended.
 */
package com.galvevik.sdk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cylalix.smartpos.service.PosTerminal;
import com.cylalix.smartpos.service.SmartPosService;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.MposSdk;
import com.galvevik.sdk.core.control.PayRun;
import com.galvevik.sdk.core.model.LibError;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.stubs.server.BankCrypto;
import com.galvevik.sdk.stubs.server.BankServer;
import com.galvevik.sdk.stubs.server.PayServers;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashSet;
import java.util.Set;

/** Card payments on the smart POS's own reader (SP01), from MposSdk.chargeAmount on a P20L. */
@RunWith(RobolectricTestRunner.class)
public class MposPaymentSp01Test {
    /**
     * Created on the first setUp and shared by every test in the class until stopServers closes
     * it.
     */
    static PayServers servers;
    // the keys the servers hold (merchants.json), as loaded into the terminal's group for SACOMBANK
    static final byte[] BDK = BankCrypto.unhex("0123456789ABCDEFFEDCBA9876543210"), TMK = BankCrypto.unhex("6B2A1F0E3D4C5B7A8996A7B8C9D0E1F2");
    private Application app;
    private PosTerminal terminal;

    @Before public void setUp() throws Exception {
        // The lazy start keeps one set of servers for the whole class; the static field is null
        // again only after stopServers.
        if (servers == null) servers = PayServers.start();
        // Clears the static preferences an earlier test left, so each charge starts from none.
        PrefLibTV.prefLibTV = null;
        // The model must be set before SmartPosService.get and the charge, which both run against
        // it.
        ShadowBuild.setModel("P20L");
        app = RuntimeEnvironment.getApplication();
        // Grants the eight android.permission.CLOUDPOS_ permissions that the reader, PIN and EMV
        // paths check, for example CLOUDPOS_PINPAD.
        for (String p : new String[]{"SAFE_MODULE", "MSR", "SMARTCARD", "CONTACTLESS_CARD", "EMV", "PIN_ENCRYPT_DATA", "PIN_UPDATE_USER_KEY", "PINPAD"})
            shadowOf(app).grantPermissions("android.permission.CLOUDPOS_" + p);
        // Cast to PosTerminal so the tests can present cards and read its key groups, issuer
        // script and serial number.
        terminal = (PosTerminal) SmartPosService.get();
        terminal.reboot();
        PosTerminal.KeyGroup group = terminal.keyGroups[0];
        // The first key group gets a KSN, the IPEK derived from BDK and that KSN, and TMK as its
        // main key, so the bank server can decrypt what the terminal sends;
        // swipeWithoutTerminalKeyEndsBeforeTheBank clears the KSN again.
        group.ksn = BankCrypto.unhex("FFFF9876543210E00003");
        group.ipek = BankCrypto.ipek(BDK, group.ksn);
        group.mainKey = TMK;
    }

    /**
     * Closes the shared servers and resets the field, so a later class in the same JVM starts a
     * fresh set.
     */
    @AfterClass public static void stopServers() {
        if (servers != null) servers.close();
        servers = null;
    }

    /** The merchant charges on the P20L with the card already held to its reader. */
    private MposPaymentActivity charge(PosTerminal.Card card, long amount, String order) throws Exception {
        // The card is presented before the charge begins, so it is already on the reader when the
        // screen starts reading.
        terminal.presentCard(card);
        // Each charge gets a new PayRun, so result and closeError read only this payment; the loop
        // in blockedCardEndsInTransErrorWithoutPayment relies on that.
        run = new PayRun();
        // The returned udid is the key assertApproved and the other checks use to find the bank's
        // record; demo01 with PIN 123456 is the merchant login the servers accept.
        udid = new MposSdk("demo01", "123456").chargeAmount(run.app, order, amount, "tea", "store1", 1);
        return run.open();
    }

    private PayRun run;
    private String udid;

    /** The PIN-pad app, once started, answers with the cardholder's PIN under the terminal's PIN key. */
    private void enterPin(MposPaymentActivity screen, String pin, String pan) throws Exception {
        // The answer is sent only after the screen has started the PIN-pad activity, found by
        // polling the screen's next started intent.
        PayRun.until(() -> {
            Intent started = shadowOf(screen).getNextStartedActivity();
            return started != null && "com.cylalix.tysecuritypin.keyboard.main".equals(started.getAction());
        });
        // The PIN block for this pin and pan is triple-DES encrypted under work key 2 of the
        // terminal's key group and hex-encoded, as the PIN pad would return it.
        String block = BankCrypto.hex(BankCrypto.tdesEncrypt(terminal.group().workKeys[2], BankCrypto.pinBlock(pin, pan)));
        // Type -1 with a pinblock extra is the answer that lets the sale go on;
        // pinPadTimeoutEndsTheSwipeWithItsMessage sends type 22 instead.
        app.sendBroadcast(new Intent("com.cylalix.tysecuritypin.keyboard.result").putExtra("type", -1).putExtra("pinblock", block));
    }

    /** The screen ends APPROVED with the transaction the bank holds for this payment, from the P20L's reader serial. */
    private void assertApproved(String pan) throws Exception {
        // The screen and the bank must agree: the transactionId shown is the one the bank stored
        // for this udid.
        JSONObject result = run.result().getJSONObject("result");
        BankServer.Trans t = servers.bank("SACOMBANK").byUdid(udid);
        assertEquals("APPROVED", result.getString("status"));
        assertEquals(t.txId, result.getString("transactionId"));
        assertEquals(BankServer.APPROVED, t.status);
        assertEquals(pan, t.pan);
        // The expected reader serial is SP01 plus the last ten characters of the terminal's
        // serial; for a serial ABCDEFGHIJKL that gives SP01CDEFGHIJKL.
        assertEquals("SP01" + terminal.serialNumber.substring(terminal.serialNumber.length() - 10), t.serial);
    }

    /**
     * Chip data for the tap and contact tests; its first 20 hex characters, 5A08 plus the 16-digit
     * PAN that assertApproved checks, are what other tests drop with substring(20) to put a
     * different PAN in front.
     */
    private static final String VISA = "5A084761739001010119" + "5F340101" + "5F2403251231" + "9F2608" + "1A2B3C4D5E6F7081" + "9F270180";

    @Test public void swipedCardWithPinRoundIsApproved() throws Exception {
        // 150000 is below the 500000 signature minimum the servers give demo01, so only the PIN
        // step is needed.
        MposPaymentActivity screen = charge(PosTerminal.Card.magstripe(null, ";5413330089020011=25122011143804400000?", null), 150000, "S1");
        enterPin(screen, "1234", "5413330089020011");
        assertApproved("5413330089020011");
    }

    /** The terminal's EMV kernel threads alive now. */
    private static Set<Thread> kernels() {
        // getAllStackTraces lists live threads only, so the set holds the kernels still running.
        Set<Thread> alive = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("emv-kernel".equals(t.getName())) alive.add(t);
        return alive;
    }

    @Test public void chipCardGoesOnlineRunsTheIssuerScriptAndIsSigned() throws Exception {
        // Kernel threads already alive are noted first, so the final wait concerns only threads
        // this sale started.
        Set<Thread> before = kernels();
        // CVM list: signature (1E), always
        charge(PosTerminal.Card.chip(PosTerminal.CONTACT, VISA + "8E0A00000000000000001E03", "VISA CREDIT"), 750000, "C1");
        // 750000 is above demo01's 500000 signature minimum, so the sale waits for a signature
        // before it can end approved.
        run.sign();
        assertApproved("4761739001010119");
        // the issuer's answer reached the card: script 72 and issuer authentication data 91
        assertTrue(terminal.issuerScript, terminal.issuerScript.startsWith("72179F180400000001860E04DA9F580903A1B2C3D4E5F60708910A"));
        // The prefix fixes 54 of the 74 characters, so this length check requires exactly 20 more
        // after it.
        assertEquals(50 + 24, terminal.issuerScript.length());
        assertTrue(servers.bank("SACOMBANK").byUdid(udid).signature.length() > 0);
        // the kernel got the online result and ended
        PayRun.until(() -> before.containsAll(kernels()));
    }

    @Test public void tappedCardIsApproved() throws Exception {
        // A tap must also leave no kernel thread behind, checked against the same kind of
        // snapshot.
        Set<Thread> before = kernels();
        charge(PosTerminal.Card.chip(PosTerminal.CONTACTLESS, VISA, "VISA CREDIT"), 150000, "T1");
        assertApproved("4761739001010119");
        // The bank marks this record as contactless.
        assertTrue(servers.bank("SACOMBANK").byUdid(udid).nfc);
        PayRun.until(() -> before.containsAll(kernels()));
    }

    /** demo01 blocks the 356999 range: tapped and swiped, such a card ends on the merchant's error before the bank. */
    @Test public void blockedCardEndsInTransErrorWithoutPayment() throws Exception {
        // Both cards carry the PAN 3569990010095841, the tap card as a 5A field put in front of
        // the rest of VISA and the swipe in its track; each pass runs a full charge with its own
        // PayRun and udid.
        for (PosTerminal.Card card : new PosTerminal.Card[]{
                PosTerminal.Card.chip(PosTerminal.CONTACTLESS, "5A083569990010095841" + VISA.substring(20), "JCB CREDIT"),
                PosTerminal.Card.magstripe(null, ";3569990010095841=25122011143804400000?", null)}) {
            MposPaymentActivity screen = charge(card, 150000, "B1");
            // closeError gives the message the screen closed with, which must be the merchant's
            // refusal of the PAN.
            assertEquals(screen.getString(R.string.error_merchant_not_accept_pan), run.closeError());
            assertEquals("TRANS_ERROR", run.result().getJSONObject("result").getString("status"));
            // No record under this udid shows the charge never reached the bank.
            assertEquals(null, servers.bank("SACOMBANK").byUdid(udid));
        }
    }

    @Test public void pinPadTimeoutEndsTheSwipeWithItsMessage() throws Exception {
        MposPaymentActivity screen = charge(PosTerminal.Card.magstripe(null, ";5413330089020011=25122011143804400000?", null), 150000, "P1");
        PayRun.until(() -> {
            Intent started = shadowOf(screen).getNextStartedActivity();
            return started != null && "com.cylalix.tysecuritypin.keyboard.main".equals(started.getAction());
        });
        // Type 22 from the PIN pad, with no pinblock, ends the swipe with the PIN timeout message.
        app.sendBroadcast(new Intent("com.cylalix.tysecuritypin.keyboard.result").putExtra("type", 22));
        assertEquals(screen.getString(R.string.error_transaction_timeout_pin), run.closeError());
        assertEquals("TRANS_ERROR", run.result().getJSONObject("result").getString("status"));
    }

    /** The bank refuses a chip card: the screen ends with the bank's reason, reported to the reports server once. */
    @Test public void chipCardTheBankRefusesIsReportedOnce() throws Exception {
        // 9704360012345678 is a PAN the bank declines with 51, as PayServersTest also shows; here
        // it arrives on a contact chip.
        MposPaymentActivity screen = charge(PosTerminal.Card.chip(PosTerminal.CONTACT, "5A089704360012345678" + VISA.substring(20), "NAPAS"), 150000, "R2");
        assertEquals(LibError.getErrorMsg(51, screen), run.closeError());
        assertEquals(51, run.result().getJSONObject("result").getJSONObject("error").getInt("errorCode"));
        long settle = System.currentTimeMillis() + 3000;    // the kernel's own end of the transaction comes after the bank's answer
        PayRun.until(() -> System.currentTimeMillis() > settle);
        // After the three-second settle there must be exactly one failure report for this udid, so
        // the kernel's later end of the transaction adds none.
        assertEquals(1, servers.reports.stream().filter(r -> r.get("udid").getAsString().equals(udid)).count());
    }

    /** A terminal with no DUKPT key yet cannot build the swipe's request: the sale ends there, with nothing sent. */
    @Test public void swipeWithoutTerminalKeyEndsBeforeTheBank() throws Exception {
        terminal.keyGroups[0].ksn = null;
        MposPaymentActivity screen = charge(PosTerminal.Card.magstripe(null, ";5413330089020011=25122011143804400000?", null), 150000, "K1");
        assertEquals(screen.getString(R.string.error_try_again), run.closeError());
        assertEquals("TRANS_ERROR", run.result().getJSONObject("result").getString("status"));
    }

    /**
     * The same declined PAN as a swipe: the screen shows the bank's reason 51 and the bank keeps
     * no transaction under the udid.
     */
    @Test public void refusedCardEndsInTransError() throws Exception {
        MposPaymentActivity screen = charge(PosTerminal.Card.magstripe(null, ";9704360012345678=25122011143804400000?", null), 150000, "R1");
        assertEquals(LibError.getErrorMsg(51, screen), run.closeError());
        assertEquals("TRANS_ERROR", run.result().getJSONObject("result").getString("status"));
        assertEquals(null, servers.bank("SACOMBANK").byUdid(udid));
    }
}
