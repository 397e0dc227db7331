/*
 * Example: what an app does with the SDK, run under Robolectric (the Android host) against one
 * stand-in A key from stubs/. Run it with: mvn -q test -Dtest=HidSdkExample
 */

import com.example.hidsdk.hidkpi.CKIY;
import com.example.hidsdk.hidkpi.CKIYFactory;
import com.example.hidsdk.standin.StandInKey;
import com.example.hidsdk.utils.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

/**
 * Prints the result of each SDK call an app makes, in the order an app makes them, against one A
 * key plugged in with PIN 123456 and permission: find the key's path, read its version and ID,
 * initialise and name it, log in, then derive a secp256k1 public key at one key path, sign a
 * SHA-256 hash there and have the key verify that signature. Signing needs both the initialisation
 * and the login that come before it.
 */
@RunWith(RobolectricTestRunner.class)
public class HidSdkExample {

    @Test
    public void run() throws Exception {
        // The host's part: a key is plugged in, with its starting user PIN and the user's permission.
        StandInKey.plug("/dev/bus/usb/001/002", StandInKey.A_KEY, "123456", true);

        CKIY kiy = CKIYFactory.getKIYInstance();
        kiy.init(RuntimeEnvironment.getApplication());
        // With one key plugged, findDev gives just its path; with several it joins their paths
        // with ";".
        String path = kiy.findDev();
        System.out.println("findDev: " + path);
        System.out.println("getVersion: " + ByteUtil.bytesToHexString(kiy.getVersion(path)));
        // Mode 0 gives the raw 16-byte ID; mode 1 would give its SHA-256.
        System.out.println("getDeviceID: " + ByteUtil.bytesToHexString(kiy.getDeviceID(path, 0)));
        System.out.println("initDev: " + kiy.initDev(path));
        System.out.println("setName: " + kiy.setName(path, "My key"));
        System.out.println("getName: " + kiy.getName(path).trim());
        System.out.println("login: " + kiy.login(path, "123456"));

        int[] keyPath = {44, 60, 0, 0, 0};
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("hello".getBytes());
        System.out.println("getPubKey_ecdsa_secp256k1: "
                + ByteUtil.bytesToHexString(kiy.getPubKey_ecdsa_secp256k1(path, 0, keyPath)));
        byte[] signature = kiy.sign_ecdsa_secp256k1(path, keyPath, hash);
        System.out.println("sign_ecdsa_secp256k1: " + ByteUtil.bytesToHexString(signature));
        System.out.println("verify_ecdsa_secp256k1: " + kiy.verify_ecdsa_secp256k1(path, keyPath, hash, signature));
    }
}
