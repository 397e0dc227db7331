/*
 * Shared set-up for the Robolectric tests: before each test the SDK is initialised with the test
 * application, and after it UsbHelper's listener is cleared. Helpers plug keys, record listener
 * events by name, and check that a call throws an exception with an exact message.
 */
package com.example.hidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.example.hidsdk.hidkpi.CKIY;
import com.example.hidsdk.hidkpi.CKIYFactory;
import com.example.hidsdk.kpi.UsbHelper;
import com.example.hidsdk.kpi.UsbStateListener;
import com.example.hidsdk.standin.StandInKey;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the tests share: the SDK set up as an app sets it up, and stand-in keys plugged in. */
public abstract class KeyTestBase {

    protected static final String PATH_A = "/dev/bus/usb/001/002";
    /**
     * PATH_A and PATH_B differ so that sync and reloadPIN can be given two keys at once.
     */
    protected static final String PATH_B = "/dev/bus/usb/001/003";
    /** No key is plugged here: a call that opened it would fail with "Device not found!". */
    protected static final String NO_KEY = "/dev/bus/usb/009/009";
    protected static final String PIN = "123456";
    /**
     * Five ints, a key-path length the SDK accepts; 0 or 11 ints are refused.
     */
    protected static final int[] KEY_PATH = {44, 60, 0, 0, 7};
    /**
     * The only mode value the tests see accepted; 0xF8 and 0 are refused.
     */
    protected static final byte ED25519 = (byte) 0xF9;
    /**
     * What login and changePIN return, rather than throw, for a wrong PIN.
     */
    protected static final int REFUSED = 0x6982;

    protected final CKIY kiy = CKIYFactory.getKIYInstance();
    /** Every UsbStateListener event, by name. */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUpSdk() {
        kiy.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void dropListener() {
        // UsbHelper.getInstance() serves every test, so the listener is cleared to keep one test
        // from recording events into another's list.
        UsbHelper.getInstance().setmUsbListener(null);
    }

    protected StandInKey plugA(String path) {
        return StandInKey.plug(path, StandInKey.A_KEY, PIN, true);
    }

    /** An initialised A key at PATH_A, synced onto a type -1 key at PATH_B. */
    protected void plugPair() throws Exception {
        plugA(PATH_A);
        // Plugged with PIN 000000 and permission; initDev must come before sync, which refuses an
        // uninitialised source.
        StandInKey.plug(PATH_B, StandInKey.PAIR_KEY, "000000", true);
        assertTrue(kiy.initDev(PATH_A));
        assertTrue(kiy.sync(PATH_A, PATH_B));
    }

    protected void listen() {
        UsbHelper.getInstance().setmUsbListener(new UsbStateListener() {
            public void onUsbUnFindDevice() { events.add("UnFindDevice"); }
            public void onUsbUnFindPermission() { events.add("UnFindPermission"); }
            public void onUsbUnOpenConnChannel() { events.add("UnOpenConnChannel"); }
            public void onUsbConnectSuccess() { events.add("ConnectSuccess"); }
            public void onUsbConnectFailed() { events.add("ConnectFailed"); }
            public void onSendDataFailed(int code) { events.add("SendDataFailed " + code); }
        });
    }

    protected static void assertRefused(String message, Callable<?> call) {
        try {
            call.call();
            // fail throws AssertionError, an Error, which the catch below does not take, so a call
            // that returns normally fails the test.
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
