/*
 * Checks the rules behind the jobs: argument checks, refusals for the wrong key type, an unpaired
 * or uninitialised key and a wrong PIN, and what the caller sees when a key is pulled mid-call,
 * lacks permission or is logged out. Argument checks use NO_KEY, so getting the expected message
 * rather than "Device not found!" shows the check ran before any key was opened.
 */
package com.example.hidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.example.hidsdk.standin.ShadowKeyConnection;
import com.example.hidsdk.standin.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends KeyTestBase {

    private static final String LENGTH = "Please check the parameter length!";
    private static final String EMPTY = "Parameter cannot be empty!";
    private static final String MODE = "Please check the parameter value!";

    @Test
    public void badArgumentsAreRefusedBeforeTheKeyIsOpened() throws Exception {
        byte[] hash = new byte[32];
        byte[] message = {1};
        assertRefused(LENGTH, () -> kiy.getVersion(""));
        assertRefused(LENGTH, () -> kiy.sync(NO_KEY, ""));
        // Null gives the empty message, while an empty name gives the length message.
        assertRefused(EMPTY, () -> kiy.setName(NO_KEY, null));
        assertRefused(EMPTY, () -> kiy.changePIN(NO_KEY, PIN, null));
        assertRefused(EMPTY, () -> kiy.sign_ecdsa_secp256k1(NO_KEY, null, hash));
        assertRefused(LENGTH, () -> kiy.setName(NO_KEY, ""));
        // PINs of 5 and 16 characters are refused; PINs of 6 and 10 characters are accepted in
        // other tests.
        assertRefused(LENGTH, () -> kiy.login(NO_KEY, "12345"));
        assertRefused(LENGTH, () -> kiy.login(NO_KEY, "1234567890123456"));
        assertRefused(LENGTH, () -> kiy.changePIN(NO_KEY, PIN, "12345"));
        assertRefused(LENGTH, () -> kiy.reloadPIN(NO_KEY, PATH_B, "1234567890123456"));
        // Key paths of 0 and 11 ints are refused; 5 ints are accepted elsewhere.
        assertRefused(LENGTH, () -> kiy.getPubKey_ecdsa_secp256k1(NO_KEY, 0, new int[0]));
        assertRefused(LENGTH, () -> kiy.getPubKey_ed25519(NO_KEY, new int[11], ED25519));
        assertRefused(LENGTH, () -> kiy.sign_ecdsa_secp256k1(NO_KEY, KEY_PATH, new byte[31]));
        // Verify refuses a 64-byte signature; sign gives 65 bytes.
        assertRefused(LENGTH, () -> kiy.verify_ecdsa_secp256k1(NO_KEY, KEY_PATH, hash, new byte[64]));
        // Ed25519 messages of 0 and 4097 bytes are refused; 300 bytes are accepted in JobsTest.
        assertRefused(LENGTH, () -> kiy.sign_ed25519(NO_KEY, KEY_PATH, new byte[0], ED25519));
        assertRefused(LENGTH, () -> kiy.sign_ed25519(NO_KEY, KEY_PATH, new byte[4097], ED25519));
        assertRefused(LENGTH, () -> kiy.verify_ed25519(NO_KEY, KEY_PATH, message, new byte[63], ED25519));
        // Any mode other than ED25519 is refused by value rather than by length.
        assertRefused(MODE, () -> kiy.sign_ed25519(NO_KEY, KEY_PATH, message, (byte) 0xF8));
        assertRefused(MODE, () -> kiy.verify_ed25519(NO_KEY, KEY_PATH, message, new byte[64], (byte) 0));
        assertRefused("Parameter exception!", () -> kiy.getPubKey_ecdsa_secp256k1(NO_KEY, 2, KEY_PATH));
        // Unlike getPubKey_ecdsa_secp256k1, an unknown mode here does not throw but gives the
        // single byte 0x00.
        assertArrayEquals(new byte[]{0x00}, kiy.getDeviceID(NO_KEY, 2));
    }

    @Test
    public void twoKeyCallsRefuseOnePathWrittenInTwoCases() {
        // The same path as PATH_A in upper case; the comparison ignores case.
        String same = "/DEV/BUS/USB/001/002";
        assertRefused("srcDevPath.equalsIgnoreCase(destDevPath)", () -> kiy.sync(PATH_A, same));
        assertRefused("srcDevPath.equalsIgnoreCase(destDevPath)", () -> kiy.reloadPIN(PATH_A, same, PIN));
    }

    @Test
    public void initDevRefusesATypeMinusOneKey() throws Exception {
        StandInKey.plug(PATH_B, StandInKey.PAIR_KEY, PIN, true);
        assertRefused("Please check the Key is A-Key!", () -> kiy.initDev(PATH_B));
        assertFalse(kiy.isDevInit(PATH_B));
    }

    @Test
    public void syncRefusesAnUninitialisedSource() throws Exception {
        plugA(PATH_A);
        StandInKey.plug(PATH_B, StandInKey.PAIR_KEY, PIN, true);
        assertRefused("Source dev is not initialization!", () -> kiy.sync(PATH_A, PATH_B));
        assertFalse(kiy.isDevInit(PATH_B));
    }

    @Test
    public void reloadPinRefusesKeysOfOneTypeOrOfTwoHids() throws Exception {
        plugA(PATH_A);
        plugA(PATH_B);
        // Two A keys are refused by type before any pairing check.
        assertRefused("Please check the both keys type!", () -> kiy.reloadPIN(PATH_A, PATH_B, "reloaded1"));
        // Plugging again at PATH_B replaces the A key there with a pair key.
        StandInKey.plug(PATH_B, StandInKey.PAIR_KEY, PIN, true);
        kiy.initDev(PATH_A);
        // The A key is initialised but the pair key was never synced from it, so the pair check
        // refuses, and the pair key's PIN stays unchanged.
        assertRefused("The both keys are not pair!", () -> kiy.reloadPIN(PATH_A, PATH_B, "reloaded1"));
        assertEquals(0, kiy.login(PATH_B, PIN));
    }

    @Test
    public void aRefusedPinGivesTheKeysStatus() throws Exception {
        plugA(PATH_A);
        // A wrong PIN comes back as REFUSED from both login and changePIN, returned rather than
        // thrown; two wrong tries still leave the right PIN accepted.
        assertEquals(REFUSED, kiy.login(PATH_A, "wrong-pin"));
        assertEquals(REFUSED, kiy.changePIN(PATH_A, "wrong-pin", "other-pin"));
        assertEquals(0, kiy.login(PATH_A, PIN));
    }

    @Test
    @Config(shadows = ShadowPulledAfterFirstReply.class)
    public void aKeyPulledPartWayThroughLoginGivesNoAcceptedPin() {
        ShadowPulledAfterFirstReply.key = plugA(PATH_A);
        // Losing the key after its first reply makes login throw, rather than return 0 or a
        // status.
        assertThrows(Exception.class, () -> kiy.login(PATH_A, "wrong-pin-1"));
    }

    /** Pulls its key out as soon as it has answered a packet, so a call's later packets find no key. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPulledAfterFirstReply extends ShadowKeyConnection {
        /**
         * Robolectric creates shadow instances itself, so the test hands the key over through a
         * static field.
         */
        static StandInKey key;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The first reply still arrives; after it, the key is gone for every later packet.
            int read = super.bulkTransfer(endpoint, buffer, length, timeout);
            key.pull();
            return read;
        }
    }

    @Test
    public void signingAfterLogoutGivesNoSignature() throws Exception {
        plugA(PATH_A);
        kiy.initDev(PATH_A);
        kiy.login(PATH_A, PIN);
        kiy.logout(PATH_A);
        // After logout, signing gives the single byte 0x00 rather than a signature or an
        // exception.
        assertArrayEquals(new byte[]{0x00}, kiy.sign_ecdsa_secp256k1(PATH_A, KEY_PATH, new byte[32]));
    }

    @Test
    public void openingAMissingKeyOrOneWithoutPermissionTellsTheListener() throws Exception {
        StandInKey.plug(PATH_B, StandInKey.A_KEY, PIN, false);
        listen();
        assertRefused("Device not found!", () -> kiy.getVersion(NO_KEY));
        assertRefused("No permission!", () -> kiy.getVersion(PATH_B));
        // Each failed open also tells the listener, in call order: NO_KEY as UnFindDevice, then
        // PATH_B, plugged without permission, as UnFindPermission.
        assertEquals(Arrays.asList("UnFindDevice", "UnFindPermission"), events);
    }
}
