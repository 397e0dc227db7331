/*
 * Implements the CKIY device operations as a singleton that checks arguments and then forwards
 * each request to the UsbHelper singleton. Every single-device method follows the same order:
 * openDev on the path, one or more sendData calls tagged with a Constants command type, a cast of
 * the untyped reply, then closeConn. Because all traffic goes through one UsbHelper instance, sync
 * and reloadPIN close one device before opening the other, moving data from one key to the other
 * in memory. init passes the Android Context to UsbHelper, and findDev returns whatever path
 * UsbHelper reports.
 */
package com.example.hidsdk.kpi;

import android.content.Context;

import com.example.hidsdk.hidkpi.CKIY;
import com.example.hidsdk.utils.ByteUtil;
import com.example.hidsdk.utils.Constants;

import java.security.MessageDigest;

public class KIY implements CKIY {

    private byte[] m_hid;

    /**
     * Private, so the only instance is the one built by SingletonHolder.
     */
    private KIY() {
    }

    /**
     * The JVM initializes SingletonHolder once, on first access, so every caller gets the same
     * instance without explicit locking.
     */
    public static KIY getInstance() {
        return KIY.SingletonHolder.sInstance;
    }

    @Override
    public void init(Context context) {
        UsbHelper.getInstance().initUsbHelper(context);
    }

    /*
     *@return  单个 HID 设备 String
     * */
    @Override
    public String findDev() throws Exception {
        return UsbHelper.getInstance().findDev();
    }

    @Override
    public byte[] getVersion(String devPath) throws Exception {
        // An empty path is rejected before any USB work. A null path throws NullPointerException
        // from length() instead of this message.
        if (devPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }
        // The connection opened here is the one sendData and closeConn act on, so these three
        // calls must stay in this order.
        UsbHelper.getInstance().openDev(devPath);
        // sendData returns a plain Object whose runtime type depends on the command. If the reply
        // is not a byte[], the cast throws ClassCastException.
        byte[] version = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_VERSION_TYPE);
        UsbHelper.getInstance().closeConn();
        return version;
    }

    @Override
    public byte[] getDeviceID(String devPath, int isHash) throws Exception {

        if (devPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }

        // isHash selects the format: 0 gives the raw ID from the device, 1 gives its SHA-256
        // digest, which is always 32 bytes.
        if (isHash == 0) {
            UsbHelper.getInstance().openDev(devPath);
            byte[] deviceID = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_DEVICEID_TYPE);
            UsbHelper.getInstance().closeConn();
            return deviceID;
        } else if (isHash == 1) {
            UsbHelper.getInstance().openDev(devPath);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] deviceID = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_DEVICEID_TYPE);
            // Digests exactly the bytes the device returned. For a 16-byte ID the result is still
            // 32 bytes.
            sha256.update(deviceID);
            byte[] devHash = sha256.digest();
            UsbHelper.getInstance().closeConn();
            return devHash;
        }
        // Any other isHash value, for example 2, returns the single byte 0x00 without opening the
        // device.
        return new byte[]{0x00};
    }

    @Override
    public byte getDeviceType(String devPath) throws Exception {
        if (devPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        // The reply must be a boxed Byte for this cast to unbox. Any other type throws
        // ClassCastException.
        byte devType = (byte) UsbHelper.getInstance().sendData(Constants.GET_DEVICETYPE_TYPE);
        UsbHelper.getInstance().closeConn();
        return devType;
    }

    @Override
    public byte[] getHID(String devPath) throws Exception {
        if (devPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        byte[] hid = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_HID_TYPE);
        UsbHelper.getInstance().closeConn();
        return hid;
    }

    @Override
    public String getName(String devPath) throws Exception {
        if (devPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        String name = (String) UsbHelper.getInstance().sendData(Constants.GET_NAME_TYPE);
        UsbHelper.getInstance().closeConn();
        return name;
    }

    @Override
    public boolean setName(String devPath, String name) throws Exception {
        // Null is checked first, so a null name gets its own message instead of a
        // NullPointerException from length().
        if (name == null) {
            throw new Exception("Parameter cannot be empty!");
        }

        // The name must be 1 to 32 chars as counted by String.length (UTF-16 units). A
        // 33-character name is rejected before the device is opened.
        if (devPath.length() < 1 || name.length() < 1 || name.length() > 32) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        // The name travels as an extra sendData argument after the command type.
        boolean result = (boolean) UsbHelper.getInstance().sendData(Constants.SET_NAME_TYPE, name);
        UsbHelper.getInstance().closeConn();
        return result;
    }

    @Override
    public boolean isDevInit(String devPath) throws Exception {
        if (devPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        boolean result = (boolean) UsbHelper.getInstance().sendData(Constants.IS_DEV_INIT_TYPE);
        UsbHelper.getInstance().closeConn();
        return result;
    }

    @Override
    public boolean initDev(String devPath) throws Exception {
        if (devPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }

        UsbHelper.getInstance().openDev(devPath);
        boolean result;
        // The type is read on the same open connection, before the init command is sent.
        byte devType = (byte) UsbHelper.getInstance().sendData(Constants.GET_DEVICETYPE_TYPE);
        // A type of -1 is refused. The connection is closed before throwing so it is not left
        // open.
        if(devType == -1){
            UsbHelper.getInstance().closeConn();
            throw new Exception("Please check the Key is A-Key!");
        }
        // Reuses the connection opened above, so the type check and the init command reach the
        // same device.
        result = (boolean) UsbHelper.getInstance().sendData(Constants.INIT_DEV_TYPE);
        UsbHelper.getInstance().closeConn();
        return result;
    }

    @Override
    public int login(String devPath, String userPIN) throws Exception {
        if (userPIN == null) {
            throw new Exception("Parameter cannot be empty!");
        }

        // PIN length must be 6 to 15. For example, "12345" (5 chars) fails here and the device is
        // never contacted.
        if (devPath.length() < 1 || userPIN.length() < 6 || userPIN.length() > 15) {
            throw new Exception("Please check the parameter length!");
        }

        UsbHelper.getInstance().openDev(devPath);
        // The int the device reports is passed back unchanged. This method does not interpret it.
        int result = (int) UsbHelper.getInstance().sendData(Constants.LOGIN_TYPE, userPIN);
        UsbHelper.getInstance().closeConn();
        return result;
    }

    @Override
    public boolean logout(String devPath) throws Exception {
        if (devPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        boolean result = (boolean) UsbHelper.getInstance().sendData(Constants.LOGOUT_TYPE);
        UsbHelper.getInstance().closeConn();
        return result;
    }

    @Override
    public int changePIN(String devPath, String oldUserPIN, String newUserPIN) throws Exception {
        if (oldUserPIN == null || newUserPIN == null) {
            throw new Exception("Parameter cannot be empty!");
        }

        // Both PINs must meet the same 6 to 15 character rule, checked only after both are known
        // to be non-null.
        if (devPath.length() < 1 || oldUserPIN.length() < 6 || oldUserPIN.length() > 15 || newUserPIN.length() < 6 || newUserPIN.length() > 15) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        int result = (int) UsbHelper.getInstance().sendData(Constants.CHANGE_PIN_TYPE, oldUserPIN, newUserPIN);
        UsbHelper.getInstance().closeConn();
        return result;
    }

    @Override
    public byte[] sign_ecdsa_secp256k1(String devPath, int[] path, byte[] hash) throws Exception {
        if (path == null || hash == null) {
            throw new Exception("Parameter cannot be empty!");
        }
        // The key path must hold 1 to 10 elements, and the hash must be exactly 32 bytes. A
        // 31-byte hash is rejected.
        if (devPath.length() < 1 || path.length < 1 || path.length > 10 || hash.length != 32) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        byte[] sign = (byte[]) UsbHelper.getInstance().sendData(Constants.SIGN_TYPE, path, hash);
        UsbHelper.getInstance().closeConn();
        return sign;
    }

    @Override
    public boolean verify_ecdsa_secp256k1(String devPath, int[] path, byte[] hash, byte[] sign) throws Exception {
        if (path == null || hash == null || sign == null) {
            throw new Exception("Parameter cannot be empty!");
        }
        // Same path and hash rules as signing, plus a signature of exactly 65 bytes.
        if (devPath.length() < 1 || path.length < 1 || path.length > 10 || hash.length != 32 || sign.length != 65) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        boolean result = (boolean) UsbHelper.getInstance().sendData(Constants.VERIFY_TYPE, path, hash, sign);
        UsbHelper.getInstance().closeConn();
        return result;
    }

    @Override
    public byte[] getPubKey_ecdsa_secp256k1(String devPath, int mode, int[] path) throws Exception {
        if (path == null) {
            throw new Exception("Parameter cannot be empty!");
        }
        // Only modes 0 and 1 pass. This check runs before the length checks, so mode 2 with an
        // empty devPath reports "Parameter exception!".
        if(mode != 0x00 && mode != 0x01){
            throw new Exception("Parameter exception!");
        }
        if (devPath.length() < 1 || path.length < 1 || path.length > 10) {
            throw new Exception("Please check the parameter length!");
        }
        UsbHelper.getInstance().openDev(devPath);
        // mode is autoboxed to Integer and sent ahead of path.
        byte[] pubkey = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_PUBKEY_TYPE, mode, path);
        UsbHelper.getInstance().closeConn();
        return pubkey;
    }

    @Override
    public byte[] sign_ed25519(String devPath, int[] path, byte[] msg, byte mode) throws Exception {
        if (path == null || msg == null) {
            throw new Exception("Parameter cannot be empty!");
        }
        // The message must be 1 to 4096 bytes. An empty array or a 4097-byte array is rejected.
        if (devPath.length() < 1 || path.length < 1 || path.length > 10 || msg.length < 1 || msg.length > 4096) {
            throw new Exception("Please check the parameter length!");
        }
        // Java bytes are signed, so 0xf9 is compared as (byte)0xf9, which is -7. The mode check
        // runs after the length checks.
        if(mode != (byte)0xf9){
            throw new Exception("Please check the parameter value!");
        }
        UsbHelper.getInstance().openDev(devPath);
        // Arguments follow the order path, msg, mode.
        byte[] sign = (byte[]) UsbHelper.getInstance().sendData(Constants.SIGN_ED25519_TYPE, path, msg, mode);
        UsbHelper.getInstance().closeConn();
        return sign;
    }

    @Override
    public boolean verify_ed25519(String devPath, int[] path, byte[] msg, byte[] sign, byte mode) throws Exception {
        if (path == null || msg == null || sign == null) {
            throw new Exception("Parameter cannot be empty!");
        }
        // Besides the signing rules, the signature must be exactly 64 bytes.
        if (devPath.length() < 1 || path.length < 1 || path.length > 10 || msg.length < 1 || msg.length > 4096 || sign.length != 64) {
            throw new Exception("Please check the parameter length!");
        }
        if(mode != (byte)0xf9){
            throw new Exception("Please check the parameter value!");
        }
        UsbHelper.getInstance().openDev(devPath);
        boolean result = (boolean) UsbHelper.getInstance().sendData(Constants.VERIFY_ED25519_TYPE, path, msg, sign, mode);
        UsbHelper.getInstance().closeConn();
        return result;
    }

    @Override
    public byte[] getPubKey_ed25519(String devPath, int[] path, byte mode) throws Exception {
        if (path == null) {
            throw new Exception("Parameter cannot be empty!");
        }
        // Here too, lengths are checked before the mode, so a bad path length is reported ahead of
        // a bad mode.
        if (devPath.length() < 1 || path.length < 1 || path.length > 10) {
            throw new Exception("Please check the parameter length!");
        }
        if(mode != (byte)0xf9){
            throw new Exception("Please check the parameter value!");
        }
        UsbHelper.getInstance().openDev(devPath);
        byte[] pubkey = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_PUBKEY_ED25519_TYPE, path, mode);
        UsbHelper.getInstance().closeConn();
        return pubkey;
    }

    @Override
    public boolean sync(String srcDevPath, String destDevPath) throws Exception {

        // Both paths must be non-empty before they are compared.
        if (srcDevPath.length() < 1 || destDevPath.length() < 1) {
            throw new Exception("Please check the parameter length!");
        }

        // The comparison ignores case, so paths that differ only in letter case count as the same
        // device and are refused.
        if (srcDevPath.equalsIgnoreCase(destDevPath)) {
            throw new Exception("srcDevPath.equalsIgnoreCase(destDevPath)");
        }

        boolean ret;
        byte[] byteHID;
        byte[] byteMSK;
        byte[] byteGMSK;
        byte[] byteRand;
        byte[] byteRootKey;


        // The source is opened first and must report itself initialized. Otherwise the connection
        // is closed and an exception is thrown.
        UsbHelper.getInstance().openDev(srcDevPath);
        boolean isDevInit = (boolean) UsbHelper.getInstance().sendData(Constants.IS_DEV_INIT_TYPE);
        if(!isDevInit){
            UsbHelper.getInstance().closeConn();
            throw new Exception("Source dev is not initialization!");
        }


        // Unlike the checks above, a HID that is not 32 bytes returns false instead of throwing.
        byteHID = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_HID_TYPE);
        if (byteHID.length != 32) {
            UsbHelper.getInstance().closeConn();
            return false;
        }

        // 从源设备读取密钥文件
        byteMSK = (byte[]) UsbHelper.getInstance().sendData(Constants.READ_FILE_TYPE, (byte) 30, (byte) 5);
        if (byteMSK.length != 32) {
            UsbHelper.getInstance().closeConn();
            return false;
        }

        // Each file read from the source (arguments 30,5 and 30,9) must return exactly 32 bytes,
        // or sync returns false.
        byteGMSK = (byte[]) UsbHelper.getInstance().sendData(Constants.READ_FILE_TYPE, (byte) 30, (byte) 9);
        if (byteGMSK.length != 32) {
            UsbHelper.getInstance().closeConn();
            return false;
        }
        // The source connection is closed before the destination is opened, because both go
        // through the same UsbHelper.
        UsbHelper.getInstance().closeConn();

        // 写入目标设备
        UsbHelper.getInstance().openDev(destDevPath);
        // Writes go to the destination in a fixed order: HID to (30,4), then the value from
        // (30,5), then the value from (30,9). The first failed write returns false, and writes
        // that already succeeded are not undone here.
        ret = (boolean) UsbHelper.getInstance().sendData(Constants.WRITE_FILE_TYPE, (byte) 30, (byte) 4, byteHID);
        if (!ret) {
            UsbHelper.getInstance().closeConn();
            return false;
        }

        ret = (boolean) UsbHelper.getInstance().sendData(Constants.WRITE_FILE_TYPE, (byte) 30, (byte) 5, byteMSK);
        if (!ret) {
            UsbHelper.getInstance().closeConn();
            return false;
        }

        ret = (boolean) UsbHelper.getInstance().sendData(Constants.WRITE_FILE_TYPE, (byte) 30, (byte) 9, byteGMSK);
        if (!ret) {
            UsbHelper.getInstance().closeConn();
            return false;
        }

        // A 16-byte random value is taken from the destination and carried to the source for the
        // export step.
        byteRand = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_RANDOM_TYPE);
        if (byteRand.length != 16) {
            UsbHelper.getInstance().closeConn();
            return false;
        }
        UsbHelper.getInstance().closeConn();

        UsbHelper.getInstance().openDev(srcDevPath);
        // The source exports the root key using the destination's random value. Any reply other
        // than 128 bytes stops the sync.
        byteRootKey = (byte[]) UsbHelper.getInstance().sendData(Constants.EXPORT_ROOTKEY_TYPE, byteRand);
        if (byteRootKey.length != 128) {
            UsbHelper.getInstance().closeConn();
            return false;
        }
        UsbHelper.getInstance().closeConn();

        UsbHelper.getInstance().openDev(destDevPath);
        // The destination's import result becomes the return value of sync.
        ret = (boolean) UsbHelper.getInstance().sendData(Constants.IMPORT_ROOTKEY_TYPE, byteRootKey);
        UsbHelper.getInstance().closeConn();

        return ret;
    }

    @Override
    public boolean reloadPIN(String srcDevPath, String destDevPath, String newUserPIN) throws Exception {

        // Unlike the other PIN methods, newUserPIN is not null-checked first. The new PIN must be
        // 6 to 15 characters.
        if (srcDevPath.length() < 1 || destDevPath.length() < 1 || newUserPIN.length() < 6 || newUserPIN.length() > 15) {
            throw new Exception("Please check the parameter length!");
        }

        if (srcDevPath.equalsIgnoreCase(destDevPath)) {
            throw new Exception("srcDevPath.equalsIgnoreCase(destDevPath)");
        }

        boolean ret;
        byte[] srcHID;
        byte[] destHID;
        byte[] devID;
        byte[] soPIN_16;
        byte srcDevType;
        byte destDevType;

        UsbHelper.getInstance().openDev(srcDevPath);
        // Type and HID are both read from the source on one connection, before the destination is
        // touched.
        srcDevType = (byte) UsbHelper.getInstance().sendData(Constants.GET_DEVICETYPE_TYPE);
        srcHID = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_HID_TYPE);
        if (srcHID.length != 32) {
            UsbHelper.getInstance().closeConn();
            return false;
        }
        UsbHelper.getInstance().closeConn();


        UsbHelper.getInstance().openDev(destDevPath);
        // The destination supplies its type, its HID and its 16-byte device ID, which is later
        // sent to the source.
        destDevType = (byte) UsbHelper.getInstance().sendData(Constants.GET_DEVICETYPE_TYPE);
        destHID = (byte[]) UsbHelper.getInstance().sendData(Constants.GET_HID_TYPE);
        if (destHID.length != 32) {
            UsbHelper.getInstance().closeConn();
            return false;
        }

        devID = (byte[])UsbHelper.getInstance().sendData(Constants.GET_DEVICEID_TYPE);
        if (devID.length != 16) {
            UsbHelper.getInstance().closeConn();
            return false;
        }
        UsbHelper.getInstance().closeConn();

        // 两个KEY的类型必须一个为 -1、一个不为 -1
        if( (srcDevType == -1 && destDevType != -1) || (srcDevType != -1 && destDevType == -1) ){
            // HIDs are compared as hex strings, ignoring case. Keys of the proper types whose HIDs
            // differ throw instead of returning false.
            if(!ByteUtil.bytesToHexString(srcHID).equalsIgnoreCase(ByteUtil.bytesToHexString(destHID))){
                throw new Exception("The both keys are not pair!");
            }

            UsbHelper.getInstance().openDev(srcDevPath);
            // The source computes the SO PIN from the destination's device ID and must return
            // exactly 16 bytes.
            soPIN_16 = (byte[])UsbHelper.getInstance().sendData(Constants.CALC_SOPIN_TYPE ,devID);
            if (soPIN_16.length != 16) {
                UsbHelper.getInstance().closeConn();
                return false;
            }
            UsbHelper.getInstance().closeConn();

            UsbHelper.getInstance().openDev(destDevPath);
            byte[] soPIN_15 = new byte[15];

            // Only the first 15 of the 16 returned bytes are kept. For example, bytes 0 to 14 are
            // copied and byte 15 is dropped.
            System.arraycopy(soPIN_16, 0, soPIN_15, 0, 15);
            // The reload command gets the 15-byte value and the new PIN. Its result is kept, and
            // the logout reply sent after it is not checked.
            ret = (boolean) UsbHelper.getInstance().sendData(Constants.RELOAD_PIN_TYPE ,soPIN_15,newUserPIN);

            //注销SO账户
            UsbHelper.getInstance().sendData(Constants.LOGOUT_TYPE);

            UsbHelper.getInstance().closeConn();
            return ret;
        }else {
            // This branch is reached when both types are -1 or neither is.
            throw new Exception("Please check the both keys type!");
        }

    }

    /**
     * Holds the single KIY instance. It is built when this class is first loaded, which happens on
     * the first getInstance call.
     */
    private static class SingletonHolder {
        private static final KIY sInstance = new KIY();
    }
}
