/*
 * Stand-in for the USB HID security key (vendor 0x22c2, product 0x1132), which is not here. It is
 * the device's side, written from the commands that the SDK sends, and calls none of the SDK's
 * classes: it collects 136-byte reports until a whole command is in, answers one 136-byte report
 * (status word, then data) and keeps the key's state. plug() adds a key to Robolectric's
 * UsbManager; ShadowKeyConnection carries the transfers to it.
 */
package com.example.hidsdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInKey {

    public static final byte A_KEY = 0x01;
    /** Type -1: the second key of a pair. */
    public static final byte PAIR_KEY = (byte) 0xff;

    private static final int REPORT_SIZE = 136;
    private static final byte[] MASK = {0x6f, 0x6e, 0x65, 0x6b, 0x65, 0x79, 0x76, 0x31};
    private static final X9ECParameters SECP256K1 = CustomNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SECP256K1);
    private static final int USER = 2, SO = 3;
    private static final Map<String, StandInKey> PLUGGED = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final UsbDevice device;
    private final byte[] deviceId = random(16);
    private final byte[] version = {0x01, 0x04, 0x4A, 0x53};
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private volatile boolean plugged = true;
    private boolean initialised;
    private byte[] rootKey;
    private byte[] userPin;
    private int selected = -1;
    private int session;
    private byte[] lastRandom = new byte[8];

    private StandInKey(UsbDevice device, byte type, String userPin) {
        this.device = device;
        this.userPin = pinForm(userPin.getBytes());
        for (int fid : new int[]{0x1E03, 0x1E04, 0x1E05, 0x1E09, 0x4E4E}) {
            files.put(fid, new byte[32]);
        }
        files.put(0x1E02, new byte[33]);
        files.get(0x1E03)[0] = type;
    }

    /** Plugs a new key in at path, of type A_KEY or PAIR_KEY, with or without the user's permission. */
    public static StandInKey plug(String path, byte type, String userPin, boolean permitted) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{in});
        UsbConfiguration configuration = new UsbConfiguration(1, "key", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder(path, 0x22c2, 0x1132, 0, 0, 0, "Stand-in", "Security key",
                "1.0", new UsbConfiguration[]{configuration}, path, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return path;
                    }
                });
        StandInKey key = new StandInKey(device, type, userPin);
        PLUGGED.put(path, key);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return key;
    }

    /** Pulls the key out: it leaves UsbManager's list and its transfers fail. */
    public void pull() {
        plugged = false;
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    static StandInKey at(String path) {
        StandInKey key = PLUGGED.get(path);
        return key != null && key.plugged ? key : null;
    }

    /** A report from the host; false when the key is gone. */
    synchronized boolean send(byte[] report, int length) {
        if (!plugged) {
            return false;
        }
        command.write(report, 0, length);
        byte[] received = command.toByteArray();
        if (received.length >= 8 && received.length >= 8 + word(received, 4)) {
            command.reset();
            byte[] reply = new byte[REPORT_SIZE];
            byte[] answer = answer(Arrays.copyOf(received, 8 + word(received, 4)));
            System.arraycopy(answer, 0, reply, 0, answer.length);
            replies.add(reply);
        }
        return true;
    }

    /** The key's next reply, or null when none comes within timeout milliseconds. */
    byte[] receive(int timeout) {
        try {
            return plugged ? replies.poll(timeout, TimeUnit.MILLISECONDS) : null;
        } catch (InterruptedException e) {
            return null;
        }
    }

    private byte[] answer(byte[] apdu) {
        int p1 = apdu[2] & 0xff;
        byte[] data = Arrays.copyOfRange(apdu, 8, apdu.length);
        try {
            switch ((apdu[0] & 0xff) << 8 | apdu[1] & 0xff) {
                case 0x00A4:
                    return select(p1, word(data, 0));
                case 0x00B0:
                    byte[] file = files.get(selected);
                    return file == null ? status(0x6986) : ok(Arrays.copyOf(file, word(apdu, 6)));
                case 0x00D6:
                    if (!files.containsKey(selected)) {
                        return status(0x6986);
                    }
                    files.put(selected, Arrays.copyOf(data, files.get(selected).length));
                    return ok();
                case 0x0084:
                    lastRandom = random(word(apdu, 6));
                    return ok(lastRandom);
                case 0x80CA:
                    return p1 == 0x01 ? ok(deviceId)
                            : p1 == 0x08 ? ok(new byte[]{(byte) (initialised ? 1 : 0)})
                            : p1 == 0x0A ? ok(version)
                            : p1 == 0x09 ? exportRootKey(data) : status(0x6A86);
                case 0x80DA:
                    return p1 == 0x53 ? initialise() : p1 == 0x54 ? importRootKey(data) : logout();
                case 0x8020:
                    return verifyPin(p1, data);
                case 0x805E:
                    return p1 == 0x01 ? changePin(data) : setPin(data);
                case 0x80FA:
                    return ok(soPin(data));
                case 0x8026:
                    return signSecp256k1(data);
                case 0x9028:
                    return verifySecp256k1(data);
                case 0x802A:
                    return rootKey == null ? status(0x6985) : ok(publicPoint(data).getEncoded(p1 == 0x01));
                case 0x902D:
                    return signEd25519(data);
                case 0x902E:
                    return verifyEd25519(data);
                case 0x802F:
                    return rootKey == null ? status(0x6985)
                            : ok(concat(new byte[1], ed25519Key(data).generatePublicKey().getEncoded()));
                default:
                    return status(0x6D00);
            }
        } catch (GeneralSecurityException e) {
            return status(0x6F00);
        }
    }

    private byte[] select(int p1, int fid) {
        if (p1 == 0x00 && (fid == 0x3F00 || fid == 0x00EE)) {
            selected = -1;
            return ok();
        }
        if (p1 == 0x02 && files.containsKey(fid)) {
            selected = fid;
            return ok();
        }
        return status(0x6A82);
    }

    private byte[] initialise() {
        if (files.get(0x1E03)[0] != A_KEY) {
            return status(0x6985);
        }
        rootKey = random(32);
        for (int fid : new int[]{0x1E04, 0x1E05, 0x1E09}) {
            files.put(fid, random(32));
        }
        initialised = true;
        return ok();
    }

    private byte[] logout() {
        session = 0;
        return ok();
    }

    /** The PIN's 15-byte form: each byte XOR its index XOR its index + 30, zero-padded. */
    private static byte[] pinForm(byte[] pin) {
        byte[] form = Arrays.copyOf(pin, 15);
        for (int i = 0; i < form.length; i++) {
            form[i] ^= i ^ (i + 30);
        }
        return form;
    }

    /** The 15 bytes under a cryptogram made with the last random XOR the mask. */
    private byte[] decryptPin(byte[] cryptogram) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(lastRandom, 8);
        for (int i = 0; i < key.length; i++) {
            key[i] ^= MASK[i];
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        return Arrays.copyOf(des.doFinal(cryptogram), 15);
    }

    private byte[] verifyPin(int p1, byte[] data) throws GeneralSecurityException {
        byte[] expected = p1 == USER ? userPin : p1 == SO ? Arrays.copyOf(soPin(deviceId), 15) : null;
        if (!Arrays.equals(decryptPin(Arrays.copyOfRange(data, 2, 18)), expected)) {
            return status(0x6982);
        }
        session = p1;
        return ok();
    }

    private byte[] changePin(byte[] data) throws GeneralSecurityException {
        if (!Arrays.equals(decryptPin(Arrays.copyOfRange(data, 2, 18)), userPin)) {
            return status(0x6982);
        }
        userPin = decryptPin(Arrays.copyOfRange(data, 20, 36));
        return ok();
    }

    private byte[] setPin(byte[] data) {
        if (session != SO) {
            return status(0x6982);
        }
        userPin = Arrays.copyOf(data, 15);
        return ok();
    }

    /** The SO PIN of the key with this device ID, as this key's 1E09 contents make it. */
    private byte[] soPin(byte[] id) throws GeneralSecurityException {
        return Arrays.copyOf(sha256(files.get(0x1E09), Arrays.copyOf(id, 16)), 16);
    }

    private byte[] exportRootKey(byte[] random) throws GeneralSecurityException {
        if (rootKey == null) {
            return status(0x6985);
        }
        byte[] plain = Arrays.copyOf(concat(rootKey, sha256(rootKey)), 128);
        return ok(aes(Cipher.ENCRYPT_MODE, sha256(files.get(0x1E09), random), plain));
    }

    private byte[] importRootKey(byte[] sealed) throws GeneralSecurityException {
        byte[] plain = aes(Cipher.DECRYPT_MODE, sha256(files.get(0x1E09), lastRandom), sealed);
        byte[] key = Arrays.copyOf(plain, 32);
        if (!Arrays.equals(Arrays.copyOfRange(plain, 32, 64), sha256(key))) {
            return status(0x6A80);
        }
        rootKey = key;
        initialised = true;
        return ok();
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(mode, new SecretKeySpec(key, "AES"));
        return aes.doFinal(data);
    }

    /** Data starts with a count byte and the path's ints; the path's seed comes from the root key. */
    private byte[] seed(byte[] data) throws GeneralSecurityException {
        return sha256(rootKey, Arrays.copyOfRange(data, 0, pathEnd(data)));
    }

    private static int pathEnd(byte[] data) {
        return 1 + (data[0] & 0xff) * 4;
    }

    private BigInteger privateScalar(byte[] data) throws GeneralSecurityException {
        return new BigInteger(1, seed(data)).mod(DOMAIN.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    private ECPoint publicPoint(byte[] data) throws GeneralSecurityException {
        return DOMAIN.getG().multiply(privateScalar(data)).normalize();
    }

    private byte[] signSecp256k1(byte[] data) throws GeneralSecurityException {
        if (session != USER || rootKey == null) {
            return status(0x6982);
        }
        BigInteger n = DOMAIN.getN();
        BigInteger d = privateScalar(data);
        byte[] hash = Arrays.copyOfRange(data, pathEnd(data), pathEnd(data) + 32);
        HMacDSAKCalculator nonces = new HMacDSAKCalculator(new SHA256Digest());
        nonces.init(n, d, hash);
        BigInteger k = nonces.nextK();
        ECPoint point = DOMAIN.getG().multiply(k).normalize();
        BigInteger r = point.getAffineXCoord().toBigInteger().mod(n);
        BigInteger s = k.modInverse(n).multiply(new BigInteger(1, hash).add(d.multiply(r))).mod(n);
        byte[] recoveryId = {(byte) (point.getAffineYCoord().toBigInteger().testBit(0) ? 1 : 0)};
        return ok(concat(concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s)), recoveryId));
    }

    private byte[] verifySecp256k1(byte[] data) throws GeneralSecurityException {
        if (rootKey == null) {
            return status(0x6985);
        }
        int at = pathEnd(data);
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, new ECPublicKeyParameters(publicPoint(data), DOMAIN));
        boolean valid = verifier.verifySignature(Arrays.copyOfRange(data, at, at + 32),
                new BigInteger(1, Arrays.copyOfRange(data, at + 32, at + 64)),
                new BigInteger(1, Arrays.copyOfRange(data, at + 64, at + 96)));
        return valid ? ok() : status(0x6A80);
    }

    private Ed25519PrivateKeyParameters ed25519Key(byte[] data) throws GeneralSecurityException {
        return new Ed25519PrivateKeyParameters(seed(data));
    }

    private byte[] signEd25519(byte[] data) throws GeneralSecurityException {
        if (session != USER || rootKey == null) {
            return status(0x6982);
        }
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, ed25519Key(data));
        byte[] digest = sha512(Arrays.copyOfRange(data, pathEnd(data), data.length));
        signer.update(digest, 0, digest.length);
        return ok(signer.generateSignature());
    }

    private byte[] verifyEd25519(byte[] data) throws GeneralSecurityException {
        if (rootKey == null) {
            return status(0x6985);
        }
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, ed25519Key(data).generatePublicKey());
        byte[] digest = sha512(Arrays.copyOfRange(data, pathEnd(data), data.length - 64));
        verifier.update(digest, 0, digest.length);
        return verifier.verifySignature(Arrays.copyOfRange(data, data.length - 64, data.length)) ? ok() : status(0x6A80);
    }

    private static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static byte[] sha512(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-512").digest(data);
    }

    private static int word(byte[] bytes, int at) {
        return (bytes[at] & 0xff) << 8 | bytes[at + 1] & 0xff;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    private static byte[] status(int word) {
        return new byte[]{(byte) (word >> 8), (byte) word};
    }

    private static byte[] ok(byte[]... data) {
        byte[] reply = status(0x9000);
        for (byte[] part : data) {
            reply = concat(reply, part);
        }
        return reply;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
