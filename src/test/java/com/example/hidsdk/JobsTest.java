/*
 * Runs each SDK job once through CKIY as an app calls it, against StandInKey devices plugged in
 * per test, with init done by KeyTestBase before each test. Signatures are checked both by the key
 * and again with BouncyCastle, so a key that only agreed with itself would still fail. Calls that
 * could hang run on a separate thread with a 20-second limit, so that they fail the test instead.
 */
package com.example.hidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.hidsdk.kpi.UsbHelper;
import com.example.hidsdk.standin.StandInKey;
import com.example.hidsdk.utils.Constants;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** One test a job of ../shared/JOBS.md, through the SDK as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends KeyTestBase {

    @Test
    public void initRegistersThePermissionReceiver() {
        // The receiver is registered by init, which KeyTestBase runs before every test.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent("com.hid.hiddemo.USB_PERMISSION")));
    }

    @Test
    public void findDevJoinsEveryKeyPath() throws Exception {
        // With nothing plugged, findDev gives an empty string, not null.
        assertEquals("", kiy.findDev());
        plugA(PATH_A);
        StandInKey.plug(PATH_B, StandInKey.PAIR_KEY, PIN, false);
        // Compared as sets because the order of the ";"-joined paths is not fixed; PATH_B is
        // listed although it was plugged without permission.
        assertEquals(new HashSet<>(Arrays.asList(PATH_A, PATH_B)),
                new HashSet<>(Arrays.asList(kiy.findDev().split(";"))));
    }

    @Test
    public void getVersionGivesTheFourVersionBytes() throws Exception {
        plugA(PATH_A);
        assertArrayEquals(new byte[]{0x01, 0x04, 0x4A, 0x53}, kiy.getVersion(kiy.findDev()));
    }

    @Test
    public void getDeviceIdGivesTheIdOrItsHash() throws Exception {
        plugA(PATH_A);
        byte[] id = kiy.getDeviceID(PATH_A, 0);
        assertEquals(16, id.length);
        // Mode 1 gives the SHA-256 of mode 0's 16-byte ID, so 32 bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(id), kiy.getDeviceID(PATH_A, 1));
    }

    @Test
    public void getDeviceTypeTellsTheTwoKeysOfAPairApart() throws Exception {
        plugA(PATH_A);
        StandInKey.plug(PATH_B, StandInKey.PAIR_KEY, PIN, true);
        assertEquals(1, kiy.getDeviceType(PATH_A));
        // PAIR_KEY is the type byte 0xff, which getDeviceType gives as -1.
        assertEquals(-1, kiy.getDeviceType(PATH_B));
    }

    @Test
    public void getHidGivesTheHidThatInitialisationMade() throws Exception {
        plugA(PATH_A);
        // Before initDev the HID reads as 32 zero bytes; initDev makes it non-zero.
        assertArrayEquals(new byte[32], kiy.getHID(PATH_A));
        kiy.initDev(PATH_A);
        byte[] hid = kiy.getHID(PATH_A);
        assertEquals(32, hid.length);
        assertFalse(Arrays.equals(new byte[32], hid));
    }

    @Test
    public void aNameWrittenIsTheNameRead() throws Exception {
        plugA(PATH_A);
        assertTrue(kiy.setName(PATH_A, "Office key"));
        // Compared after trim, so any padding around the name read back does not matter.
        assertEquals("Office key", kiy.getName(PATH_A).trim());
    }

    @Test
    public void initDevInitialisesAnAKey() throws Exception {
        plugA(PATH_A);
        assertFalse(kiy.isDevInit(PATH_A));
        assertTrue(kiy.initDev(PATH_A));
        assertTrue(kiy.isDevInit(PATH_A));
    }

    @Test
    public void aChangedPinIsTheOneLoginAccepts() throws Exception {
        plugA(PATH_A);
        // login and changePIN report success as 0, logout as true.
        assertEquals(0, kiy.login(PATH_A, PIN));
        assertTrue(kiy.logout(PATH_A));
        assertEquals(0, kiy.changePIN(PATH_A, PIN, "new-pin-99"));
        assertEquals(0, kiy.login(PATH_A, "new-pin-99"));
        // Six characters, but 18 bytes: more than the key's 15-byte PIN field. On another thread,
        // so that a call that never returns fails the test instead of hanging it.
        String wide = "密码密码密码";
        ExecutorService caller = Executors.newSingleThreadExecutor();
        // One thread runs both calls in order, so the login sees the PIN that the change just set;
        // get throws TimeoutException after 20 seconds if a call hangs.
        assertEquals(0, (int) caller.submit(() -> kiy.changePIN(PATH_A, "new-pin-99", wide)).get(20, TimeUnit.SECONDS));
        assertEquals(0, (int) caller.submit(() -> kiy.login(PATH_A, wide)).get(20, TimeUnit.SECONDS));
    }

    @Test
    public void secp256k1SignaturesVerifyOnTheKeyAndOutside() throws Exception {
        plugA(PATH_A);
        kiy.initDev(PATH_A);
        kiy.login(PATH_A, PIN);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("pay 10".getBytes());
        byte[] signature = kiy.sign_ecdsa_secp256k1(PATH_A, KEY_PATH, hash);
        // r then s, 32 bytes each, as the outside check reads them, plus one more byte.
        assertEquals(65, signature.length);
        assertTrue(kiy.verify_ecdsa_secp256k1(PATH_A, KEY_PATH, hash, signature));
        byte[] changed = signature.clone();
        // One flipped bit inside r must make the key reject the signature.
        changed[5] ^= 1;
        assertFalse(kiy.verify_ecdsa_secp256k1(PATH_A, KEY_PATH, hash, changed));

        byte[] point = kiy.getPubKey_ecdsa_secp256k1(PATH_A, 0, KEY_PATH);
        X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");
        ECDSASigner verifier = new ECDSASigner();
        // The key's mode-0 point, decoded by BouncyCastle, checks the signature without going
        // through the SDK.
        verifier.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(point), new ECDomainParameters(curve)));
        // The sign argument 1 reads each half as unsigned, so a first byte of 0x80 or more does
        // not make r or s negative.
        assertTrue(verifier.verifySignature(hash, new BigInteger(1, Arrays.copyOf(signature, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))));
        // Mode 1 must be the 33-byte compressed encoding of the same point.
        assertArrayEquals(curve.getCurve().decodePoint(point).getEncoded(true),
                kiy.getPubKey_ecdsa_secp256k1(PATH_A, 1, KEY_PATH));
    }

    @Test
    public void ed25519SignaturesOfTheMessagesHashVerify() throws Exception {
        plugA(PATH_A);
        kiy.initDev(PATH_A);
        kiy.login(PATH_A, PIN);
        byte[] message = new byte[300];
        Arrays.fill(message, (byte) 'm');
        byte[] signature = kiy.sign_ed25519(PATH_A, KEY_PATH, message, ED25519);
        assertEquals(64, signature.length);
        assertTrue(kiy.verify_ed25519(PATH_A, KEY_PATH, message, signature, ED25519));
        // Changing the last byte must fail the check; it is set back before the outside check.
        message[299] = 'x';
        assertFalse(kiy.verify_ed25519(PATH_A, KEY_PATH, message, signature, ED25519));
        message[299] = 'm';

        byte[] publicKey = kiy.getPubKey_ed25519(PATH_A, KEY_PATH, ED25519);
        Ed25519Signer verifier = new Ed25519Signer();
        // Offset 1 skips the first byte of getPubKey_ed25519's result; the 32 key bytes follow it.
        verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 1));
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(message);
        // The key signs the SHA-512 of the message, not the message itself, so the outside
        // verifier is fed that 64-byte digest.
        verifier.update(digest, 0, digest.length);
        assertTrue(verifier.verifySignature(signature));
    }

    @Test
    public void syncGivesTheOtherKeyTheSameKeys() throws Exception {
        // plugPair initialises the A key and syncs it onto the pair key at PATH_B.
        plugPair();
        assertTrue(kiy.isDevInit(PATH_B));
        // Equal HIDs and equal public keys at KEY_PATH show that the sync copied the signing
        // material.
        assertArrayEquals(kiy.getHID(PATH_A), kiy.getHID(PATH_B));
        assertArrayEquals(kiy.getPubKey_ecdsa_secp256k1(PATH_A, 0, KEY_PATH),
                kiy.getPubKey_ecdsa_secp256k1(PATH_B, 0, KEY_PATH));
        assertArrayEquals(kiy.getPubKey_ed25519(PATH_A, KEY_PATH, ED25519),
                kiy.getPubKey_ed25519(PATH_B, KEY_PATH, ED25519));
    }

    @Test
    public void reloadPinSetsTheNewPinWithTheSourcesSoPin() throws Exception {
        plugPair();
        // The pair key started with PIN 000000; after the reload, login on it accepts the new PIN.
        assertTrue(kiy.reloadPIN(PATH_A, PATH_B, "reloaded1"));
        assertEquals(0, kiy.login(PATH_B, "reloaded1"));
    }

    @Test
    public void theListenerHearsASendThatFails() throws Exception {
        StandInKey key = plugA(PATH_A);
        listen();
        // Opening directly through UsbHelper gives the listener its ConnectSuccess.
        UsbHelper.getInstance().openDev(PATH_A);
        // Pulled after opening, so the connection exists but the next transfer fails.
        key.pull();
        // On its own thread, so that a send that never returns fails the test instead of hanging it.
        FutureTask<Object> send = new FutureTask<>(() -> UsbHelper.getInstance().sendData(Constants.GET_VERSION_TYPE));
        new Thread(send).start();
        // A failed send gives the single byte 0x00 instead of throwing.
        assertArrayEquals(new byte[]{0x00}, (byte[]) send.get(20, TimeUnit.SECONDS));
        UsbHelper.getInstance().closeConn();
        // Events arrive in call order, the failure carrying the command's type code.
        assertEquals(Arrays.asList("ConnectSuccess", "SendDataFailed " + Constants.GET_VERSION_TYPE), events);
    }

    @Test
    public void aBadArgumentEndsTheCallBeforeTheKeyIsOpened() {
        // 33 characters is over setName's length limit; the length message, rather than "Device
        // not found!", shows the check ran before NO_KEY was opened.
        assertRefused("Please check the parameter length!", () -> kiy.setName(NO_KEY, "x".repeat(33)));
    }
}
