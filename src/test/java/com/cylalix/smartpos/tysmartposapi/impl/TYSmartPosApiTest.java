/*
 * Exercises the device API that ITYSmartPosApi.get builds over the PosTerminal which
 * SmartPosService.get hands out, under Robolectric. setUp grants each CLOUDPOS permission the
 * tests touch and reboots the terminal. It then installs a dynamic-proxy listener that stores the
 * first argument of each ISmartPosListener callback in heard, keyed by method name. Tests drive
 * the terminal directly (presenting cards, setting its serial number, status or keys, binding a
 * printer service, sending PIN-pad broadcasts). They then check both the API's return values and
 * what reached the listener; tearDown releases the printer after each test.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;


import com.cylalix.smartpos.service.OnlineResult;
import com.cylalix.smartpos.service.PINResult;
import com.cylalix.smartpos.service.PosTerminal;
import com.cylalix.smartpos.service.SmartPosService;
import com.cylalix.smartpos.typrintermanager.PrinterDevice;
import com.cylalix.smartpos.tysmartposapi.ISmartPosListener;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.pinpad.PinResult;
import com.cylalix.smartpos.tysmartposapi.printer.PrinterListener;
import com.cylalix.smartpos.service.EMVTermConfig;
import com.cylalix.smartpos.service.EMVTransData;
import com.cylalix.smartpos.utils.GPMethods;
import com.cylalix.smartpos.utils.TlvUtils;
import com.galvevik.sdk.stubs.server.BankCrypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The device API from ITYSmartPosApi.get on the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TYSmartPosApiTest {

    /**
     * The DUKPT material loadDukpt writes; cardSearchFindsThePresentedCard decrypts the track with
     * BDK under this same KSN, so IPEK, KSN and BDK must be changed together.
     */
    private static final String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";
    private static final String KSN = "FFFF9876543210E00001";
    /** the base key the IPEK comes from, which the server reads the card data with */
    private static final byte[] BDK = GPMethods.str2bytes("0123456789ABCDEFFEDCBA9876543210");
    /**
     * setUp prefixes each name with "android.permission.CLOUDPOS_"; a call into an area whose
     * permission is missing throws SecurityException, as deviceInfoComesFromTheTerminal shows by
     * denying one.
     */
    private static final String[] PERMISSIONS = {"SAFE_MODULE", "MSR", "SMARTCARD", "CONTACTLESS_CARD", "EMV",
            "PIN_ENCRYPT_DATA", "PIN_UPDATE_USER_KEY", "PIN_UPDATE_MASTER_KEY", "PINPAD", "PRINTER"};

    private Application app;
    /**
     * The same terminal object the API talks to; tests read its public fields (serialNumber,
     * pinBlock, transportKey) to see what the API wrote or should return.
     */
    private PosTerminal terminal;
    private ITYSmartPosApi api;
    /** last argument of each ISmartPosListener callback */
    private final Map<String, Object> heard = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String p : PERMISSIONS)
            shadowOf(app).grantPermissions("android.permission.CLOUDPOS_" + p);
        // The reboot happens before ITYSmartPosApi.get, so the API is always built against the
        // terminal as the reboot leaves it.
        terminal = (PosTerminal) SmartPosService.get();
        terminal.reboot();
        api = ITYSmartPosApi.get(app);
        // Every listener method gets the same handler: args[0] is stored under the method's name,
        // and null becomes the string "null" because ConcurrentHashMap refuses null values;
        // returning null fits the void callbacks. Only the last value per callback survives.
        api.setListener((ISmartPosListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ISmartPosListener.class}, (proxy, method, args) -> {
                    heard.put(method.getName(), args[0] == null ? "null" : args[0]);
                    return null;
                }));
    }

    @After
    public void tearDown() {
        // Runs after each test, including the ones that never opened the printer.
        api.releasePrinter();
    }

    /**
     * Selects the group, writes the IPEK with eight '0' characters appended, then sets the KSN
     * through dukptUpdateKSN(3, ...); each step must report status 0 or the test stops here.
     */
    private void loadDukpt(int group) {
        assertEquals(0, api.selectKeyGroup(group));
        assertEquals(0, api.dukptUpdateIPEK(IPEK + "00000000"));
        assertEquals(0, api.dukptUpdateKSN(3, KSN).getStatusCode());
    }

    /**
     * Hex in, hex out over PosTerminal.crypt; the third flag is true exactly when an iv is passed,
     * and the fourth is always true, whereas encrypt below passes false for both.
     */
    private static String decrypt(String key, String hex, byte[] iv) {
        return GPMethods.bytesToHexString(PosTerminal.crypt(GPMethods.str2bytes(key), GPMethods.str2bytes(hex), iv != null, true, iv));
    }

    @Test
    public void deviceInfoComesFromTheTerminal() {
        // The serial number comes back both as the return value and through onGetDeviceSN on the
        // listener.
        assertEquals(terminal.serialNumber, api.getDeviceSN());
        assertEquals(terminal.serialNumber, heard.get("onGetDeviceSN"));
        OperationResult pn = api.getDevicePN();
        assertEquals(0, pn.getStatusCode());
        assertEquals(terminal.productNumber, pn.getData());
        assertEquals(terminal.posServiceVersion, api.getDeviceVersion().getPosServiceVersion());

        // A 15-character merchant number with an 8-character terminal number is stored and read
        // back; the 4-character merchant number on the next call is refused.
        assertEquals(0, api.updateMerchantAndTerminalNo("123456789012345", "87654321"));
        assertArrayEquals(new String[]{"123456789012345", "87654321"}, api.getMerchantAndTerminalNo());
        // the terminal's refusal comes back as its status word
        assertEquals(PosTerminal.SW_WRONG_DATA, api.updateMerchantAndTerminalNo("1234", "87654321"));

        // The try throws its own AssertionError if getDeviceSN returns, so a missing permission
        // check fails the test instead of passing silently.
        shadowOf(app).denyPermissions("android.permission.CLOUDPOS_SAFE_MODULE");
        try {
            api.getDeviceSN();
            throw new AssertionError("no permission check");
        } catch (SecurityException expected) {
            assertEquals("android.permission.CLOUDPOS_SAFE_MODULE", expected.getMessage());
        }
    }

    @Test
    public void cardSearchFindsThePresentedCard() throws Exception {
        // Group 2 holds the DUKPT key for the whole test, so the encrypted track below is under
        // IPEK/KSN.
        loadDukpt(2);
        String track2 = ";4761739001010119=25122011143804400000?";
        terminal.presentCard(PosTerminal.Card.magstripe(null, track2, null));
        assertEquals(0, api.startSearchCard(true, true, true, 40));

        // The card number is the track-2 digits before '=', and getEncTrack2 decrypts back to the
        // full track, sentinels included.
        CardInfo card = api.getMagCardData();
        assertEquals("4761739001010119", card.getCardNo());
        assertEquals("00", card.getResponseCode());
        assertEquals(track2, BankCrypto.decryptTrack(BDK, KSN, card.getEncTrack2()));
        // The mask keeps the first six and last four of the 16 digits: 476173 + six '*' + 0119.
        assertEquals("476173******0119", api.getMaskPan());
        // Read back after the swipe, the KSN still equals the one loaded.
        assertEquals(KSN, api.dukptUpdateKSN(4).getData());

        // Chip cards give other codes than the 0 a swipe gave: 16 for contact, 32 for contactless.
        terminal.presentCard(PosTerminal.Card.chip(PosTerminal.CONTACT, "5A084761739001010119"));
        assertEquals(16, api.startSearchCard(true, true, true, 40));
        terminal.presentCard(PosTerminal.Card.chip(PosTerminal.CONTACTLESS, "5A084761739001010119"));
        assertEquals(32, api.startSearchCard(true, true, true, 40));
        // a card the search does not ask for is not found; the stop ends the wait
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            api.stopSearchCard();
        }).start();
        // The third flag is false, so the contactless card still on the terminal is not found;
        // once the thread stops the search the call returns 64.
        assertEquals(64, api.startSearchCard(true, true, false, 40));
    }

    @Test
    public void emvProcessRunsTheKernelOnTheChipCard() throws Exception {
        loadDukpt(0);
        EMVTermConfig config = new EMVTermConfig();
        // Currency 704 here reappears as tag 5F2A "0704" in the online TLV.
        config.setTransCurrCode("704");
        config.setCountryCode("0704");
        config.setCapability("E0B8C8");
        config.setTermType(0x22);
        assertTrue(api.setTermConfig(config));
        // The value of 9F26 in this card data, 1A2B3C4D5E6F7081, is what getTlvList returns for
        // that tag during the online step.
        String cardTlv = "5A084761739001010119" + "5F2403251231" + "9F2608" + "1A2B3C4D5E6F7081" + "9F270180"
                + "8E0E00000000000000004203" + "1E031F03";
        terminal.presentCard(PosTerminal.Card.chip(PosTerminal.CONTACT, cardTlv, "VISA CREDIT", "VISA DEBIT"));

        // Read back in this order; the expected hex at the end lists 9F26 from the card, 9F02 as
        // the amount 150000 in six bytes (000000150000), 50 with length 0A for the 10 bytes of
        // "VISA DEBIT", and 5F2A as 0704.
        int[] tags = {0x9F26, 0x9F02, 0x50, 0x5F2A};
        // Filled on the callback thread: online holds the plain and the encrypted TLV read during
        // the online step; result and done let the test thread wait for onTransResult.
        String[] online = new String[2];
        int[] result = {-1};
        CountDownLatch done = new CountDownLatch(1);
        EMVTransData data = new EMVTransData();
        data.setAmount(150000L);
        data.setTransDate("20240131");
        data.setTransTime("101500");
        data.setSupportCVM(true);
        data.setFlow(0x01);
        data.setChannelType(0x00);
        api.emvProcess(data, new EMVTransListener() {
            public int onWaitAppSelect(List<String> apps, boolean first) {
                // Picks the application by label, so tag 50 later carries "VISA DEBIT" and not the
                // first entry.
                return apps.indexOf("VISA DEBIT");
            }
            public int onConfirmEC() {
                return 0;
            }
            public int onConfirmCardNo(String cardNo) {
                return 0;
            }
            public int onCertVerfiy(String type, String text) {
                return 0;
            }
            // An online PIN is accepted with this fixed block and an offline PIN is declined with
            // -1; the terminal keeps the block, which the later check on terminal.pinBlock
            // compares.
            public PINResult onCardHolderPwd(boolean isOnlinePin, int left) {
                PINResult pin = new PINResult();
                pin.setResultCode(isOnlinePin ? 0 : -1);
                pin.setPindata(GPMethods.str2bytes("0412AC89ABCDEF67"));
                return pin;
            }
            // Runs inside the transaction, so both TLV reads see the kernel's live data; the
            // encrypted read uses mode 3 and an all-zero 8-byte iv, and field 39 "00" is the
            // approval the kernel gets back.
            public OnlineResult onOnlineProc() {
                online[0] = GPMethods.bytesToHexString(api.getTlvList(tags));
                online[1] = api.getTlvListEncrypted(tags, 3, new byte[8]);
                OnlineResult answer = new OnlineResult();
                answer.setField39("00".getBytes());
                return answer;
            }
            public void onTransResult(int code, String desc) {
                result[0] = code;
                done.countDown();
            }
            public void onOffLinePinVerify(boolean ok) {
            }
            public void onOffLinePinLastTimeVerify(int left) {
            }
        });
        // Bounded wait: a kernel that never reports fails after 5 seconds instead of hanging the
        // run.
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertEquals(PosTerminal.EMV_APPROVED, result[0]);
        assertEquals("9F26081A2B3C4D5E6F7081" + "9F0206000000150000" + "500A" + GPMethods.bytesToHexString("VISA DEBIT".getBytes())
                + "5F2A020704", online[0]);
        // Decrypts with the DUKPT data key derived from BDK and KSN, zero iv; startsWith is used
        // because the ciphertext holds the TLV wrapped in tag 70 with bytes after it.
        assertTrue(decrypt(GPMethods.bytesToHexString(BankCrypto.dukptDataKey(BDK, GPMethods.str2bytes(KSN))), online[1], new byte[8]).startsWith(TlvUtils.packet("70", GPMethods.str2bytes(online[0]))));
        assertArrayEquals(GPMethods.str2bytes("0412AC89ABCDEF67"), terminal.pinBlock);
        // the online answer has finished the transaction: a late issuer response is refused
        assertEquals(1, api.tradeResponse("00", ""));
    }

    @Test
    public void termConfigGetsThePosServiceAgainWhenItWasNotThere() throws Exception {
        // Reflection clears the private posService field before each call; both the write and the
        // read still succeed and the read returns "704", so each call obtains the service again
        // when the field is null.
        Field service = TYSmartPosApi.class.getDeclaredField("posService");
        service.setAccessible(true);
        EMVTermConfig config = new EMVTermConfig();
        config.setTransCurrCode("704");
        service.set(api, null);
        assertTrue(api.setTermConfig(config));
        service.set(api, null);
        assertEquals("704", api.getTermConfig().getTransCurrCode());
    }

    @Test
    public void tlvListThatCannotBeEncryptedGivesNoCiphertext() {
        // group 9 holds no DUKPT key, so the device refuses the block
        assertEquals(0, api.selectKeyGroup(9));
        api.setTlv(0x9F02, GPMethods.str2bytes("000000150000"));
        // The refusal reaches the caller as null and the listener as "null", through the proxy's
        // null mapping.
        assertNull(api.getTlvListEncrypted(new int[]{0x9F02}, 3, new byte[8]));
        assertEquals("null", heard.get("onGetTlvListEncrypted"));
    }

    @Test
    public void pinPadStartedAgainAnswersOnceAndLeavesNoReceiver() {
        // Two starts in a row, then one result broadcast of type 21: the last PinResult code is -1
        // and no receiver for the result action stays registered.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        api.startPinPad(screen, 0);
        api.startPinPad(screen, 0);
        app.sendBroadcast(new Intent("com.cylalix.tysecuritypin.keyboard.result").putExtra("type", 21));
        // The broadcast is delivered only when the main looper runs, so the check of heard must
        // follow the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, ((PinResult) heard.get("onGetPinResult")).getResultCode());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.cylalix.tysecuritypin.keyboard.result")));
    }

    @Test
    public void startPinPadReturnsWhatThePinPadAppSends() {
        Bundle config = new Bundle();
        config.putString("cardNum", "4761739001010119");
        config.putString("amount", "150000");
        // The bundle's values travel as extras of the activity startPinPad launches; cardNum is
        // checked on that intent below.
        assertTrue(api.setPinPadConfig(config));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        api.startPinPad(screen, 0);

        // the PIN-pad app is started, then answers by broadcast: a key press, then the PIN block
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.cylalix.tysecuritypin.keyboard.main", started.getAction());
        assertEquals("4761739001010119", started.getStringExtra("cardNum"));
        app.sendBroadcast(new Intent("com.cylalix.tysecuritypin.keyboard.result").putExtra("type", 23).putExtra("count", 4));
        app.sendBroadcast(new Intent("com.cylalix.tysecuritypin.keyboard.result").putExtra("type", -1)
                .putExtra("pinblock", "0412AC89ABCDEF67"));
        shadowOf(Looper.getMainLooper()).idle();
        // Type 23 with count 4 reaches onKeyDown as 4; type -1 with a pinblock extra gives result
        // code 0 and that same block.
        assertEquals(4, heard.get("onKeyDown"));
        PinResult pin = (PinResult) heard.get("onGetPinResult");
        assertEquals(0, pin.getResultCode());
        assertEquals("0412AC89ABCDEF67", pin.getPinblock());

        // A second session after the first finished: type 22 gives result code -2, so the receiver
        // works again after a completed PIN entry.
        api.startPinPad(screen, 0);
        app.sendBroadcast(new Intent("com.cylalix.tysecuritypin.keyboard.result").putExtra("type", 22));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, ((PinResult) heard.get("onGetPinResult")).getResultCode());
    }

    @Test
    public void keysLoadUnderTheKeysAboveThem() {
        // The chain of keys: the transport key is loaded in clear, the main key encrypted under it
        // with a check value, and the work key encrypted under the main key.
        String transport = GPMethods.bytesToHexString(terminal.transportKey);
        String main = "11111111111111112222222222222222";
        String work = "404142434445464748494A4B4C4D4E4F";
        // The check value is the first 8 hex characters (4 bytes) of eight zero bytes encrypted
        // under the main key.
        String mainKcv = GPMethods.bytesToHexString(PosTerminal.crypt(GPMethods.str2bytes(main), new byte[8], false, false, null)).substring(0, 8);
        assertEquals(0, api.selectKeyGroup(1));
        assertEquals(0, api.updateTransKey(transport));
        assertEquals(0, api.updateMainKey(encrypt(transport, main), mainKcv));
        // The same encrypted work key with check value "12345600" is refused with SW_WRONG_DATA
        // and then accepted with "00000000".
        assertEquals(PosTerminal.SW_WRONG_DATA, api.updateWorkKey(0, encrypt(main, work), "12345600"));
        assertEquals(0, api.updateWorkKey(0, encrypt(main, work), "00000000"));

        // Encrypts 5 bytes with work key 0; the decrypt below uses the work key itself, showing
        // the terminal stored it unwrapped from the main key.
        OperationResult enc = api.encryptData(0, GPMethods.str2bytes("0123456789"), 0);
        assertEquals(0, enc.getStatusCode());
        // padded by the API to 8 bytes: D1, the padding length, then FF
        assertEquals("0123456789D101FF", decrypt(work, enc.getData(), null));
        // Group 1 was accepted with 0; group 25 returns 2.
        assertEquals(2, api.selectKeyGroup(25));
    }

    /**
     * Same crypt with both flags false and no iv: the form used to wrap each key under the one
     * above it and to compute the check value.
     */
    private static String encrypt(String key, String hex) {
        return GPMethods.bytesToHexString(PosTerminal.crypt(GPMethods.str2bytes(key), GPMethods.str2bytes(hex), false, false, null));
    }

    @Test
    public void printerPrintsTextAndBitmap() {
        // The printer service the API binds to; it records printed items, feeds and font sizes, so
        // the asserts read what reached the device.
        PrinterDevice printer = new PrinterDevice();
        Intent bind = new Intent().setPackage("com.cylalix.smartpos.typrintermanager")
                .setAction("com.cylalix.smartpos.typrintermanager.PRINT_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.cylalix.smartpos.typrintermanager", "PrintService"), printer);
        String[] error = new String[1];
        api.setPrinterListener(new PrinterListener() {
            public void onPrinterError(String code) {
                error[0] = code;
            }
            public void onPrinterOutOfPaper() {
                error[0] = "paper";
            }
            public void onPrinterStart(String type) {
            }
            public void onPrinterEnd(String type) {
            }
        });
        assertTrue(api.initPrinter());
        // initPrinter returns true at once, while onInitPrinter is only heard after the main
        // looper delivers the binding.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, heard.get("onInitPrinter"));

        Bundle format = new Bundle();
        format.putInt("size", 3);
        format.putInt("align", 1);
        format.putInt("cnFont", 2);
        assertTrue(api.setPrintParameters(format));
        // The text is not sent as text: it arrives as a 384-pixel-wide bitmap at printed[0],
        // whereas the logo at printed[1] is the very object passed in.
        assertEquals(0, api.printText("TOTAL 150,000 VND"));
        Bitmap logo = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        assertEquals(0, api.printBitmap(logo));
        assertEquals(0, api.feedPaper(5000));

        assertEquals(null, error[0]);
        assertEquals(2, printer.printed.size());
        assertEquals(384, ((Bitmap) printer.printed.get(0)).getWidth());
        assertSame(logo, printer.printed.get(1));
        assertEquals(List.of(5000), printer.feeds);
        assertEquals(2, printer.fontSizes[2]);

        // With device status 1 the next print returns 1, the listener gets onPrinterOutOfPaper,
        // and printed stays at two items.
        printer.status = 1;
        assertEquals(1, api.printBitmap(logo));
        assertEquals("paper", error[0]);
        assertEquals(2, printer.printed.size());
    }
}
