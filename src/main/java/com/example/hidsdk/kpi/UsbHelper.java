/*
 * Drives one USB HID device through a single shared UsbHelper: it finds devices by fixed vendor
 * and product IDs, opens them and claims their first interface, then runs request and reply
 * exchanges. Callers go through initUsbHelper, optionally setmUsbListener, then findDev, then
 * openDev with one returned path, then any number of sendData calls, then closeConn. sendData
 * builds the command for a type and hands it to sendRecUsbData. That method writes the command in
 * 136-byte control-transfer packets and reads one reply packet on a pool thread, while sendData
 * busy-waits on isWaitingFlag until that thread finishes. Multi-step operations such as login run
 * as a chain of intermediate types, each step sent from the receive thread of the step before,
 * with partial results kept in shared byte-array fields. Only one sendData may run at a time, and
 * the caller's thread blocks until the chain ends.
 */
package com.example.hidsdk.kpi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.example.hidsdk.utils.ByteUtil;
import com.example.hidsdk.utils.CalcSOPIN;
import com.example.hidsdk.utils.ChangePinUtil;
import com.example.hidsdk.utils.Constants;
import com.example.hidsdk.utils.GetDeviceTypeUtil;
import com.example.hidsdk.utils.GetHidUtil;
import com.example.hidsdk.utils.GetNameUtil;
import com.example.hidsdk.utils.LogUtil;
import com.example.hidsdk.utils.LoginUtil;
import com.example.hidsdk.utils.ReadFileUtil;
import com.example.hidsdk.utils.ReloadPINUtil;
import com.example.hidsdk.utils.SetNameUtil;
import com.example.hidsdk.utils.ThreadPoolManager;
import com.example.hidsdk.utils.WriteFileUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds one USB connection and one in-flight exchange at a time; all state lives in instance
 * fields shared between the caller's thread and the receive tasks started by sendRecUsbData.
 */
public class UsbHelper {
    private final static String TAG = UsbHelper.class.getSimpleName();

    /**
     * One action string serves both the IntentFilter registered in requestUsbPermission and the
     * PendingIntent passed to UsbManager.requestPermission, so the permission broadcast comes back
     * to mReceiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.hid.hiddemo.USB_PERMISSION";
    /**
     * Only findDev and openDev use this pair; connection accepts any pair, so other devices can be
     * opened by calling it directly.
     */
    private final static int VENDOR_ID = 0x22c2; // 默认使用到厂商和产品ID
    private final static int PRODUCT_ID = 0x1132;

    private final static int GROUP_SIZE = 136; // android端发送数据，每GROUP_SIZE个字节为一包
    /**
     * Both timeouts are in milliseconds. TIMEOUT applies to each outgoing packet and REC_TIMEOUT
     * to each single reply read, so a four-step chain can wait through four reply timeouts.
     */
    private final static int TIMEOUT = 3000; // 发送超时间
    private final static int REC_TIMEOUT = 10000; // 接收超时间


    /**
     * Optional: each callback site checks for null, so with no listener, failures are reported
     * only through logs, exceptions and return values.
     */
    private UsbStateListener mUsbListener;
    private Context mContext;

    private UsbManager mUsbManager; // 获取系统USB设备管理器
    private UsbDevice mUsbDevice;
    /**
     * Set by connection and cleared by closeConn; every receive task reads replies from it, and
     * sendData refuses to start while it is null.
     */
    private UsbEndpoint epIntEndpointIn = null;
    /**
     * Non-null only after a successful open and claim; connection nulls it again when the claim
     * fails, and closeConn closes and nulls it.
     */
    private UsbDeviceConnection mUsbConn = null;
    private PendingIntent intent;

    /**
     * Records the type passed to the latest sendData; it is used only in log lines and in
     * onSendDataFailed, while each receive task works from its own type argument.
     */
    private int mCurrentType = Constants.UNKNOW_TYPE;
    /**
     * Busy guard: sendData clears it before sending and sets it back when the wait ends or an
     * exception is caught; connection and closeConn reset it to true so a stale value cannot block
     * the next call.
     */
    private boolean isCurrentSendRecCompleted = true;


    // Thread
    private volatile boolean isWaitingFlag = false;

    // Data
    private byte[] recvOutData;
    /**
     * Per-operation inputs and step results kept across a chain: sendData fills the PIN and name
     * bytes on the caller's thread, and receive tasks store 8-byte step replies here and read them
     * back when building the next step.
     */
    private byte[] nameByte;
    private byte[] loginData1, loginData2;
    private byte[] pinByte;
    private byte[] changePinData1, changePinData2;
    private byte[] newPinByte;
    private byte[] reloadPIN2Data;


    /**
     * Private so the holder's instance is the only one; creating it also sets up the thread pool
     * that runs every receive task.
     */
    private UsbHelper() {
        initUpdateRunnable();
    }

    /**
     * Holder idiom: the JVM builds sInstance when getInstance first touches this class, and class
     * initialisation makes that happen once even under concurrent first calls.
     */
    private static class SingletonHolder {
        private static final UsbHelper sInstance = new UsbHelper();
    }

    public static UsbHelper getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Must run before findDev, openDev or connection, since those read mContext to get the
     * UsbManager and to build the permission PendingIntent.
     */
    public void initUsbHelper(Context context) {
        mContext = context;
        requestUsbPermission();
    }

    /**
     * set usb state listener
     *
     * @param listener
     */
    public void setmUsbListener(UsbStateListener listener) {
        this.mUsbListener = listener;
    }

    /**
     * Registered only for ACTION_USB_PERMISSION by requestUsbPermission; it logs the broadcast,
     * and on the other branch tells the listener that permission is missing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                LogUtil.e(TAG, "获取权限成功");
            } else {
                LogUtil.e(TAG, "获取权限失败");

                if (mUsbListener != null) {
                    mUsbListener.onUsbUnFindPermission();
                }
            }
        }
    };


    /**
     * request usb permmission
     */
    public void requestUsbPermission() {
        LogUtil.e(TAG, "requestUsbPermission222222222222");
        // Request code 0 with the same action matches any earlier PendingIntent of this kind, so
        // repeated calls refer to the same pending broadcast.
        intent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                        ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE);

        LogUtil.e(TAG, "requestUsbPermission33333333333333333");
// 注册广播权限请求接收器
        mContext.registerReceiver(mReceiver, new IntentFilter(
                ACTION_USB_PERMISSION));
        LogUtil.e(TAG, "requestUsbPermission4444444444444444444444");
    }


    /**
     * connection
     *
     * @param vendorId
     * @param productId
     * @param devPath
     * @return
     * @throws Exception
     */
    public boolean connection(int vendorId, int productId, String devPath) throws Exception {
        // Clears any stale busy flag first, so an earlier exchange that never finished cannot make
        // the next sendData throw Prohibit concurrent calls!.
        isCurrentSendRecCompleted = true;

        // The device must match the vendor ID, the product ID and the exact device path; any
        // mismatch reports onUsbUnFindDevice and throws.
        mUsbDevice = getUsbDevice(vendorId, productId, devPath);
        if (mUsbDevice == null) {
            LogUtil.e(TAG, "未找到目标设备，请确保供应商ID" + vendorId + "和产品ID" + productId + "是否配置正确");
            if (mUsbListener != null) {
                mUsbListener.onUsbUnFindDevice();
            }
            throw new Exception("Device not found!");
        }

        // 只使用第一个接口
        UsbInterface usbInterface = null;
        if (mUsbDevice.getInterfaceCount() > 0) {
            usbInterface = mUsbDevice.getInterface(0);
        }
        // 寻找中断式端点
        for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
            UsbEndpoint ep = usbInterface.getEndpoint(index);
            // Each interrupt-type endpoint of interface 0 is checked, and the last one in index
            // order is kept; receive tasks later read replies from it.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                epIntEndpointIn = ep;
                LogUtil.e(TAG, "find the InterruptEndpointIn:index:" + index + ","
                        + epIntEndpointIn.getEndpointNumber());
            }
        }
        // When permission is already granted the device opens directly; otherwise the permission
        // request below comes first.
        if (mUsbManager.hasPermission(mUsbDevice)) {
            mUsbConn = mUsbManager.openDevice(mUsbDevice);
        } else {
            intent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                            ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_IMMUTABLE);

            // requestPermission returns at once and the user's answer arrives later as the
            // broadcast, so on a first call hasPermission normally still reports false here, the
            // method throws, and the caller opens again after the grant.
            mUsbManager.requestPermission(mUsbDevice, intent);
            if (!mUsbManager.hasPermission(mUsbDevice)) {
                LogUtil.e(TAG, "没有权限");
                if (mUsbListener != null) {
                    mUsbListener.onUsbUnFindPermission();
                }
                throw new Exception("No permission!");
            }
            mUsbConn = mUsbManager.openDevice(mUsbDevice);
        }
        // openDevice gives null when the device cannot be opened, and that is reported as a
        // connection failure.
        if (mUsbConn == null) {
            LogUtil.e(TAG, "不能连接到设备");
            if (mUsbListener != null) {
                mUsbListener.onUsbConnectFailed();
            }
            throw new Exception("Unable to connect to device!");
        } else {
            // force=true lets Android detach a kernel driver bound to the interface before
            // claiming it; success goes to the listener only after this claim.
            boolean rel = mUsbConn.claimInterface(usbInterface, true);
            if (rel == true) {
                if (mUsbConn != null) {
                    LogUtil.i(TAG, "open设备成功！");
                }
                if (mUsbListener != null) {
                    mUsbListener.onUsbConnectSuccess();
                }
                // The serial number is read only for the log line.
                String mySerial = mUsbConn.getSerial();
                LogUtil.i(TAG, "设备serial number：" + mySerial);
            } else {
                LogUtil.i(TAG, "无法打开连接通道。");
                if (mUsbListener != null) {
                    mUsbListener.onUsbConnectFailed();
                }
                // The connection is closed and dropped, so sendData sees no half-open state and
                // refuses until a new open succeeds.
                mUsbConn.close();
                mUsbConn = null;
                throw new Exception("Unable to open connection channel!");
            }
        }
        return true;
    }

    /**
     * get usbdevice
     *
     * @param vendorId
     * @param productId
     * @param devPath
     * @return
     */
    private UsbDevice getUsbDevice(int vendorId, int productId, String devPath) {
        // Created lazily on first use, so initUsbHelper must already have set mContext.
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) mContext
                    .getSystemService(Context.USB_SERVICE);
        }
        // 获得手机里所有的USB设配
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            LogUtil.i(TAG, "vendorID--" + device.getVendorId() + "ProductId--"
                    + device.getProductId());

            // devPath must be non-null; compareTo returning 0 means the two strings are equal.
            // Only the first match is returned, and null means no attached device fits all three
            // keys.
            if (device.getVendorId() == vendorId
                    && device.getProductId() == productId
                    && devPath.compareTo(device.getDeviceName()) == 0) {
                return device;
            }
        }
        return null;
    }

    /**
     * find the device
     */
    public String findDev() throws Exception {
        // Collects the device names of all attached devices that carry the default IDs, joined by
        // ';' in the map's iteration order; an empty string means none. For two matches named A
        // and B the result is A;B, and each part can be passed to openDev.
        String devPath = "";

        if (mUsbManager == null) {
            mUsbManager = (UsbManager) mContext
                    .getSystemService(Context.USB_SERVICE);
        }
        // 获得手机里所有的USB设配
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            LogUtil.i(TAG, "vendorID--" + device.getVendorId() + "ProductId--"
                    + device.getProductId() + "DevicePath--"
                    + device.getDeviceName());

            if (device.getVendorId() == VENDOR_ID
                    && device.getProductId() == PRODUCT_ID) {
                // The separator goes only before the second and later names, so the result has no
                // leading or trailing ';'.
                if (!devPath.isEmpty()) {
                    devPath = devPath + ";";
                }
                devPath = devPath + device.getDeviceName();
            }
        }
        return devPath;
    }

    /**
     * 打开指定设备
     *
     * @param devName 设备名称
     */
    public boolean openDev(String devName) throws Exception {
        // Opens one path returned by findDev with the default IDs; it returns true or throws, and
        // never returns false.
        return connection(VENDOR_ID, PRODUCT_ID, devName);
    }

    /**
     * closeConn
     *
     * @return
     */
    public boolean closeConn() throws Exception {
        // With nothing open, the call only resets the busy flag; it always returns true.
        if (mUsbConn != null) {
            mUsbConn.close();

            mUsbConn = null;
        }

        if (epIntEndpointIn != null) {
            epIntEndpointIn = null;
        }
        isCurrentSendRecCompleted = true;
        return true;
    }

    /**
     * Public, but the constructor runs it as well; it only asks ThreadPoolManager to set up its
     * pool.
     */
    public void initUpdateRunnable() {
        ThreadPoolManager.getInstance().initThreadPool();
    }

    /**
     * 将协议包拼装成 GROUP_SIZE 字节
     *
     * @param instruct port send data
     * @return assemble data
     */
    private byte[] sendAssembleData(byte[] instruct) {
        // Pads a short packet with zeros up to GROUP_SIZE; sendRecUsbData only passes slices of at
        // most GROUP_SIZE bytes. A 28-byte slice becomes those 28 bytes followed by 108 zeros.
        byte[] assembleData = new byte[GROUP_SIZE];

        for (int i = 0; i < assembleData.length; i++) {
            if (i < instruct.length) { // 协议包数据
                assembleData[i] = instruct[i];
            } else {
                assembleData[i] = 0;
            }
        }
        return assembleData;
    }

    /**
     * The convenience overloads fill the unused slots of the nine-argument form with empty
     * strings, null arrays, pubType -1 and zero bytes. Slots are reused: hash also carries a
     * message, the reload or SO input, and file data; hashType also carries the first file id;
     * oldPin also carries the name for SET_NAME_TYPE.
     */
    public Object sendData(int type) throws Exception {
        return sendData(type, "", "", null, null, null, -1, (byte) 0x00, (byte) 0x00);
    }

    public Object sendData(int type, String pin) throws Exception {
        return sendData(type, pin, "", null, null, null, -1, (byte) 0x00, (byte) 0x00);
    }

    public Object sendData(int type, byte[] hash) throws Exception {
        return sendData(type, "", "", null, hash, null, -1, (byte) 0x00, (byte) 0x00);
    }

    public Object sendData(int type, byte[] hash, String newPin) throws Exception {
        return sendData(type, "", newPin, null, hash, null, -1, (byte) 0x00, (byte) 0x00);
    }

    public Object sendData(int type, String oldPin, String newPin) throws Exception {
        return sendData(type, oldPin, newPin, null, null, null, -1, (byte) 0x00, (byte) 0x00);
    }

    public Object sendData(int type, int[] address, byte[] hash) throws Exception {
        return sendData(type, "", "", address, hash, null, -1, (byte) 0x00, (byte) 0x00);
    }

    public Object sendData(int type, int[] address, byte[] hash, byte[] sig) throws Exception {
        return sendData(type, "", "", address, hash, sig, -1, (byte) 0x00, (byte) 0x00);
    }

    public Object sendData(int type, int pubType, int[] address) throws Exception {
        return sendData(type, "", "", address, null, null, pubType, (byte) 0x00, (byte) 0x00);
    }

    public Object sendData(int type, int[] address, byte[] msg, byte hashType) throws Exception {
        return sendData(type, "", "", address, msg, null, -1, hashType, (byte) 0x00);
    }

    public Object sendData(int type, int[] address, byte[] msg, byte[] sig, byte hashType) throws Exception {
        return sendData(type, "", "", address, msg, sig, -1, hashType, (byte) 0x00);
    }

    public Object sendData(int type, int[] address, byte hashType) throws Exception {
        return sendData(type, "", "", address, null, null, -1, hashType, (byte) 0x00);
    }

    public Object sendData(int type, byte fid1, byte fid2) throws Exception {
        return sendData(type, "", "", null, null, null, -1, fid1, fid2);
    }

    public Object sendData(int type, byte fid1, byte fid2, byte[] data) throws Exception {
        return sendData(type, "", "", null, data, null, -1, fid1, fid2);
    }

    /**
     * Builds the command for type, starts it with sendRecUsbData, blocks until the receive side
     * clears isWaitingFlag, then turns recvOutData into a result whose Java type depends on type.
     * It returns Boolean for status checks, an Integer status for login and PIN change, a Byte for
     * device type, a String for the name, byte[] for payloads, and null for an unknown type. The
     * SIGN, VERIFY and key cases read address, hash and sig, so those must be non-null for them.
     */
    public Object sendData(int type, String oldPin, String newPin, int[] address, byte[] hash, byte[] sig
            , int pubType, byte hashType, byte fid2) throws Exception {
        try {
            // Refuses a second call while an earlier one is still waiting for its reply.
            if (isCurrentSendRecCompleted == false) {
                throw new Exception("Prohibit concurrent calls!");
            }

            if (mUsbConn == null) {
                throw new Exception("USB connection is abnormal, try to open again!");
            }

            if (epIntEndpointIn == null) {
                throw new Exception("USB connection is abnormal, try to open again!");
            }

            // From here this call owns the exchange; recvOutData is cleared so that the result
            // read after the wait comes only from this call's replies.
            isCurrentSendRecCompleted = false;

            isWaitingFlag = true;

            // An unmatched type keeps this empty array, so no packet is sent and the call only
            // waits for one reply read.
            byte[] data = new byte[0];
            boolean isNameEnd = false;
            recvOutData = null;

            // Builds only the first packet; for chained types, the helper classes and the receive
            // tasks supply the later ones.
            switch (type) {
                case Constants.GET_HID_TYPE: // 获取HID
                    data = GetHidUtil.getInstance().getHid1((byte) 0x3F, (byte) 0x00);
                    break;
                case Constants.IS_DEV_INIT_TYPE:
                    data = Constants.IS_DEV_INIT_COMMAND;
                    break;
                case Constants.INIT_DEV_TYPE:
                    data = Constants.INIT_DEV_COMMAND;
                    break;
                case Constants.LOGIN_TYPE: // 登录
                    loginData1 = null;
                    loginData2 = null;
                    pinByte = null;
                    // The PIN bytes are kept in a field because the LOGIN_TYPE2 step of the login
                    // chain reads them. getBytes uses the platform default charset.
                    pinByte = oldPin.getBytes();
                    data = LoginUtil.getInstance().selectFile((byte) 0x3F, (byte) 0x00);
                    break;
                case Constants.LOGOUT_TYPE:
                    data = Constants.LOGOUT_COMMAND;
                    break;
                case Constants.CHANGE_PIN_TYPE: // 修改密码
                    changePinData1 = null;
                    changePinData2 = null;
                    pinByte = null;
                    // Both PINs are kept for the CHANGE_PIN_TYPE2 step of the change-PIN chain.
                    pinByte = oldPin.getBytes();
                    newPinByte = null;
                    newPinByte = newPin.getBytes();
                    data = ChangePinUtil.getInstance().selectFile((byte) 0x3F, (byte) 0x00);
                    break;
                case Constants.RELOAD_PIN_TYPE: // 重置PIN
                    data = ReloadPINUtil.getInstance().reloadPIN1(hash, newPin);
                    break;
                case Constants.SIGN_TYPE:
                    // SIGN_TYPE layout: an 8-byte header, then a count byte, then the address ints
                    // as address.length*4 bytes, then the hash. With 5 address ints and a 32-byte
                    // hash the array is 9+20+32 = 61 bytes.
                    data = new byte[9 + address.length * 4 + hash.length];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) 0x26;
                    data[2] = (byte) 0x00;
                    data[3] = (byte) 0x00;
                    data[4] = (byte) 0x00;
                    // Byte 5 counts everything from index 8 on, that is the count byte plus the
                    // address and hash bytes: 1+20+32 = 53 in the example above. The cast keeps
                    // only the low 8 bits, so a sum above 255 wraps.
                    data[5] = (byte) (1 + address.length * 4 + hash.length);
                    data[6] = (byte) 0x00;
                    data[7] = (byte) 0x41;
                    // The count is a number of ints, not bytes, and the copy below takes
                    // address.length*4 bytes from intArrayToByteArray, so that conversion must
                    // give at least four bytes per int.
                    data[8] = (byte) (address.length & 0xFF);
                    System.arraycopy(ByteUtil.intArrayToByteArray(address), 0, data, 9, address.length * 4);
                    System.arraycopy(hash, 0, data, 9 + address.length * 4, hash.length);
                    break;
                case Constants.VERIFY_TYPE:
                    // Same layout as SIGN_TYPE with the signature appended after the hash; byte 5
                    // again counts from index 8 and keeps only the low 8 bits.
                    data = new byte[9 + address.length * 4 + hash.length + sig.length];
                    data[0] = (byte) 0x90;
                    data[1] = (byte) 0x28;
                    data[2] = (byte) 0x00;
                    data[3] = (byte) 0x00;
                    data[4] = (byte) 0x00;
                    data[5] = (byte) (1 + address.length * 4 + hash.length + sig.length);
                    data[6] = (byte) 0x00;
                    data[7] = (byte) 0x00;
                    data[8] = (byte) (address.length & 0xFF);
                    System.arraycopy(ByteUtil.intArrayToByteArray(address), 0, data, 9, address.length * 4);
                    System.arraycopy(hash, 0, data, 9 + address.length * 4, hash.length);
                    System.arraycopy(sig, 0, data, 9 + address.length * 4 + hash.length, sig.length);
                    break;
                case Constants.GET_PUBKEY_TYPE:
                    data = new byte[9 + address.length * 4];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) 0x2A;
                    // pubType sets bytes 2 and 7; any value other than 0 or 1 leaves both at zero,
                    // and the return switch then hands back the whole reply.
                    if (pubType == 0) {
                        data[2] = (byte) 0x00;
                    } else if (pubType == 1) {
                        data[2] = (byte) 0x01;
                    }
                    data[3] = (byte) 0x00;
                    data[4] = (byte) 0x00;
                    data[5] = (byte) (1 + address.length * 4);
                    data[6] = (byte) 0x00;
                    if (pubType == 0) {
                        data[7] = (byte) 0x41;
                    } else if (pubType == 1) {
                        data[7] = (byte) 0x21;
                    }
                    data[8] = (byte) (address.length & 0xFF);
                    System.arraycopy(ByteUtil.intArrayToByteArray(address), 0, data, 9, address.length * 4);
                    break;
                case Constants.GET_DEVICEID_TYPE:
                    data = Constants.GET_DEVICEID_COMMAND;
                    break;
                case Constants.GET_DEVICETYPE_TYPE: // 获取设备类型
                    data = GetDeviceTypeUtil.getInstance().getDeviceType1((byte) 0x3F, (byte) 0x00);
                    break;
                case Constants.GET_VERSION_TYPE:
                    data = Constants.GET_VERSION_COMMAND;
                    break;
                case Constants.GET_NAME_TYPE: // 获取名称
                    data = GetNameUtil.getInstance().getName1((byte) 0x3F, (byte) 0x00);
                    break;
                case Constants.SET_NAME_TYPE: // 设置名称
                    nameByte = null;
                    // The name travels in oldPin and is kept for the final SET_NAME_TYPE3 step.
                    nameByte = oldPin.getBytes();
                    data = SetNameUtil.getInstance().setName1((byte) 0x3F, (byte) 0x00);
                    break;
                case Constants.GET_RANDOM_TYPE:
                    data = Constants.GET_RANDOM_COMMAND;
                    break;
                case Constants.CALC_SOPIN_TYPE: // 计算SO
                    data = CalcSOPIN.getInstance().calcSOPIN1(hash);
                    break;
                case Constants.SIGN_ED25519_TYPE:
                    data = new byte[9 + address.length * 4 + hash.length];
                    data[0] = (byte) 0x90;
                    data[1] = (byte) 0x2D;
                    data[2] = (byte) 0x00;
                    data[3] = hashType;
                    // Unlike the one-byte forms, bytes 4 and 5 hold the length high byte first.
                    // Shift binds more loosely than +, so the whole sum is shifted: with 5 address
                    // ints and a 300-byte message the sum is 1+20+300 = 321 = 0x0141, giving 0x01
                    // then 0x41.
                    data[4] = (byte) ((1 + address.length * 4 + hash.length >> 8) & 0xFF);
                    data[5] = (byte) ((1 + address.length * 4 + hash.length) & 0xFF);
                    data[6] = (byte) 0x00;
                    data[7] = (byte) 0x40;
                    data[8] = (byte) (address.length & 0xFF);
                    System.arraycopy(ByteUtil.intArrayToByteArray(address), 0, data, 9, address.length * 4);
                    System.arraycopy(hash, 0, data, 9 + address.length * 4, hash.length);
                    break;
                case Constants.VERIFY_ED25519_TYPE:
                    data = new byte[9 + address.length * 4 + hash.length + sig.length];
                    data[0] = (byte) 0x90;
                    data[1] = (byte) 0x2E;
                    data[2] = (byte) 0x00;
                    data[3] = hashType;
                    data[4] = (byte) ((1 + address.length * 4 + hash.length + sig.length >> 8) & 0xFF);
                    data[5] = (byte) ((1 + address.length * 4 + hash.length + sig.length) & 0xFF);
                    data[6] = (byte) 0x00;
                    data[7] = (byte) 0x00;
                    data[8] = (byte) (address.length & 0xFF);
                    System.arraycopy(ByteUtil.intArrayToByteArray(address), 0, data, 9, address.length * 4);
                    System.arraycopy(hash, 0, data, 9 + address.length * 4, hash.length);
                    System.arraycopy(sig, 0, data, 9 + address.length * 4 + hash.length, sig.length);
                    break;
                case Constants.GET_PUBKEY_ED25519_TYPE:
                    // Same shape as GET_PUBKEY_TYPE, but hashType goes in byte 3 and byte 7 is
                    // fixed.
                    data = new byte[9 + address.length * 4];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) 0x2F;
                    data[2] = (byte) 0x00;
                    data[3] = hashType;
                    data[4] = (byte) 0x00;
                    data[5] = (byte) (1 + address.length * 4);
                    data[6] = (byte) 0x00;
                    data[7] = (byte) 0x21;
                    data[8] = (byte) (address.length & 0xFF);
                    System.arraycopy(ByteUtil.intArrayToByteArray(address), 0, data, 9, address.length * 4);
                    break;
                case Constants.EXPORT_ROOTKEY_TYPE: // 导出根密钥
                    // Here the body starts at index 8 with no count byte, so byte 5 is
                    // hash.length, cut to its low 8 bits.
                    data = new byte[8 + hash.length];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) 0xCA;
                    data[2] = (byte) 0x09;
                    data[3] = (byte) 0x00;
                    data[4] = (byte) 0x00;
                    data[5] = (byte) hash.length;
                    data[6] = (byte) 0x00;
                    data[7] = (byte) 0x80;
                    System.arraycopy(hash, 0, data, 8, hash.length);
                    break;
                case Constants.IMPORT_ROOTKEY_TYPE:
                    data = new byte[8 + hash.length];
                    data[0] = (byte) 0x80;
                    data[1] = (byte) 0xDA;
                    data[2] = (byte) 0x54;
                    data[3] = (byte) 0x00;
                    data[4] = (byte) 0x00;
                    data[5] = (byte) hash.length;
                    data[6] = (byte) 0x00;
                    data[7] = (byte) 0x00;
                    System.arraycopy(hash, 0, data, 8, hash.length);
                    break;
                case Constants.READ_FILE_TYPE: // 读文件
                    // For file commands the two file-id bytes arrive in hashType and fid2, as
                    // passed by the (type, fid1, fid2) overloads.
                    data = ReadFileUtil.getInstance().readFile1(hashType, fid2);
                    break;
                case Constants.WRITE_FILE_TYPE: // 写文件
                    data = WriteFileUtil.getInstance().writeFile1(hashType, fid2, hash);
                    break;
            }

            // Set before sending, so failure callbacks and logs across the whole chain report the
            // caller's type.
            isWaitingFlag = true;
            mCurrentType = type;

            // Chained types start under their first intermediate type. The receive tasks walk the
            // chain and finish under the original type, and that final reply is the one the return
            // switch reads. Single-step types are sent under their own type.
            if (type == Constants.LOGIN_TYPE) { // 登录3请求包分开发
                sendRecUsbData(data, Constants.LOGIN_TYPE1);
            } else if (type == Constants.CHANGE_PIN_TYPE) { // 修改密码3请求包分开发
                sendRecUsbData(data, Constants.CHANGE_PIN_TYPE1);
            } else if (type == Constants.GET_HID_TYPE) { // 获取HID3请求包返开发
                sendRecUsbData(data, Constants.GET_HID_TYPE1);
            } else if (type == Constants.GET_DEVICETYPE_TYPE) { // 获取设备3请求包发开发
                sendRecUsbData(data, Constants.GET_DEVICETYPE_TYPE1);
            } else if (type == Constants.GET_NAME_TYPE) { // 获取名称3请求包发开发
                sendRecUsbData(data, Constants.GET_NAME_TYPE1);
            } else if (type == Constants.SET_NAME_TYPE) { // 设置名称3请求包发开发
                sendRecUsbData(data, Constants.SET_NAME_TYPE1);
            } else if (type == Constants.READ_FILE_TYPE) { // 读文件3请求包发开发
                sendRecUsbData(data, Constants.READ_FILE_TYPE1);
            } else if (type == Constants.WRITE_FILE_TYPE) { // 写文件请求包发开发
                sendRecUsbData(data, Constants.WRITE_FILE_TYPE1);
            } else if (type == Constants.CALC_SOPIN_TYPE) { // 计算SO对称密钥请求包发开发
                sendRecUsbData(data, Constants.CALC_SOPIN_TYPE1);
            } else if (type == Constants.RELOAD_PIN_TYPE) { // 重置PIN请求包发开发
                sendRecUsbData(data, Constants.RELOAD_PIN_TYPE1);
            } else {
                sendRecUsbData(data, type);
            }

            // 等待接收线程完成
            while (isWaitingFlag) {
                // Polls every 10 ms; isWaitingFlag is volatile, so the receive task's clear is
                // seen here. Only the receive side or a send failure ends this wait, and an
                // interrupt is just logged while polling goes on.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Cleared before decoding, so the busy flag is already free whether decoding returns
            // or throws.
            isCurrentSendRecCompleted = true;

            switch (type) {
                case Constants.LOGOUT_TYPE:
                    // Status-only results render the stored two bytes as hex and compare them with
                    // 9000; that string has no letters, so the letter case of the hex does not
                    // matter.
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return true;
                    } else {
                        return false;
                    }
                case Constants.IS_DEV_INIT_TYPE:
                    // Only the first payload byte is compared with 0x01. INIT_DEV_TYPE stores 0x01
                    // itself when its status is 9000.
                    if (recvOutData != null && recvOutData[0] == 0x01) {
                        return true;
                    } else {
                        return false;
                    }
                case Constants.INIT_DEV_TYPE:
                    if (recvOutData != null && recvOutData[0] == 0x01) {
                        return true;
                    } else {
                        return false;
                    }
                case Constants.GET_DEVICEID_TYPE:

                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.GET_DEVICETYPE_TYPE:
                    if (recvOutData != null) {
                        // Returns only the first of the 32 stored payload bytes, boxed as a Byte;
                        // with no reply it returns 0.
                        return recvOutData[0];
                    } else {
                        return (byte) 0x00;
                    }
                case Constants.LOGIN_TYPE:
                    // Success gives 0; any other status becomes an int with the first byte high.
                    // For the two bytes 0x63 0x10 that is 99*256+16 = 25360.
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return 0;
                    } else {
                        return ByteUtil.byte2Int(recvOutData[0]) * 256 + ByteUtil.byte2Int(recvOutData[1]);
                    }
                // Decoded the same way as LOGIN_TYPE: 0 on 9000, otherwise the two status bytes as
                // one int.
                case Constants.CHANGE_PIN_TYPE:
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return 0;
                    } else {
                        return ByteUtil.byte2Int(recvOutData[0]) * 256 + ByteUtil.byte2Int(recvOutData[1]);
                    }
                case Constants.RELOAD_PIN_TYPE:
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return true;
                    } else {
                        return false;
                    }
                case Constants.GET_HID_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.GET_VERSION_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.SIGN_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.VERIFY_TYPE:
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return true;
                    } else {
                        return false;
                    }
                case Constants.GET_PUBKEY_TYPE:
                    if (recvOutData != null) {
                        // pubType 1 keeps only the first 0x21 = 33 of the 65 stored bytes; pubType
                        // 0 returns all 65.
                        if (pubType == 0) {
                            return recvOutData;
                        } else if (pubType == 1) {
                            data[7] = (byte) 0x21;

                            byte[] recvOutDataTemp = new byte[0x21];
                            System.arraycopy(recvOutData, 0, recvOutDataTemp, 0, recvOutDataTemp.length);
                            return recvOutDataTemp;
                        }
                        break;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.GET_RANDOM_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.CALC_SOPIN_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.SIGN_ED25519_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.VERIFY_ED25519_TYPE:
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return true;
                    } else {
                        return false;
                    }
                case Constants.GET_PUBKEY_ED25519_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.EXPORT_ROOTKEY_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.IMPORT_ROOTKEY_TYPE:
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return true;
                    } else {
                        return false;
                    }
                case Constants.READ_FILE_TYPE:
                    if (recvOutData != null) {
                        return recvOutData;
                    } else {
                        return new byte[]{0x00};
                    }
                case Constants.WRITE_FILE_TYPE:
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return true;
                    } else {
                        return false;
                    }
                case Constants.GET_NAME_TYPE:
                    if (recvOutData != null) {
                        // Keeps the bytes up to the first zero and zeroes every later byte of the
                        // 33, then decodes with the platform charset. For 'A','B',0,'x',... the
                        // result is AB followed by 31 NUL characters, since the zeros stay in the
                        // string.
                        for (int i = 0; i < 0x21; i++) {
                            if (isNameEnd) {
                                recvOutData[i] = 0;
                            } else if (recvOutData[i] == 0) {
                                isNameEnd = true;
                            }
                        }
                        return new String(recvOutData);
                    } else {
                        return new String(new byte[]{0x00});
                    }
                case Constants.SET_NAME_TYPE:
                    if (recvOutData != null && "9000".equals(ByteUtil.bytesToHexString(recvOutData))) {
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return null;
            }
            // Reached only from GET_PUBKEY_TYPE with a pubType other than 0 or 1 and a non-null
            // reply, and it returns the whole stored reply.
            if (recvOutData != null) {
                return recvOutData;
            } else {
                return new byte[]{0x00};
            }
        } catch (Exception e) {
            // Any failure frees the busy flag and is rethrown as a plain Exception that carries
            // only the original message.
            e.printStackTrace();
            isCurrentSendRecCompleted = true;
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 发送数据至通道，发送线程，接收线程
     *
     * @param buffer    发送byte
     */
    private void sendRecUsbData(byte[] buffer, int type) {
        // Sends one step and arranges its reply. The buffer goes out synchronously on the calling
        // thread, then one receive task is queued that stores the reply under type and either
        // starts the next step of a chain or clears isWaitingFlag. For chained steps after the
        // first, the calling thread is the previous step's receive task.
        LogUtil.e(TAG, "发送指令： type: "+mCurrentType);
        LogUtil.e(TAG, "发送指令： length: "+buffer.length);

        // Ceiling division: a 300-byte buffer gives 2 + 1 = 3 packets of 136, 136 and 28 bytes,
        // and the 28-byte tail is padded to 136. A 136-byte buffer gives exactly 1 packet; an
        // empty buffer gives 0, so nothing is sent and only the reply read runs.
        int groupLen = buffer.length / GROUP_SIZE
                + (buffer.length % GROUP_SIZE > 0 ? 1 : 0); // 分包发送

        for (int i = 0; i < groupLen; i++) {
            int temp = buffer.length % GROUP_SIZE;
            int size = GROUP_SIZE;
            byte[] tempByte;
            if ((groupLen - 1) == i && temp != 0) { // 最后一包不得整除时取余数长度
                size = buffer.length % GROUP_SIZE;
            }
            tempByte = new byte[size];
            System.arraycopy(buffer, i * GROUP_SIZE, tempByte, 0, tempByte.length);

            if (tempByte.length < GROUP_SIZE) { // 数据长度不够，拼装成GROUP_SIZE个字节
                tempByte = sendAssembleData(tempByte);
            }
            LogUtil.e(TAG, "拼装后发送指令： length: "+tempByte.length);

            // Checked before each packet; a missing connection ends the wait at once with no
            // result, so sendData decodes a null reply.
            if (mUsbConn == null) {
                if (mUsbListener != null) {
                    mUsbListener.onUsbUnOpenConnChannel();
                    mUsbListener.onSendDataFailed(mCurrentType);
                }
                recvOutData = null;
                isWaitingFlag = false;
                return;
            }

            // Each packet goes out as a control transfer with these fixed request fields and index
            // 0; a negative return means the transfer failed.
            int rc = mUsbConn.controlTransfer(0x21, 0x09, 0x300, 0,
                    tempByte, tempByte.length, TIMEOUT);
            // A failed packet aborts the rest of the step: later packets are not sent, no receive
            // task is queued, and clearing isWaitingFlag lets sendData return its empty-result
            // value.
            if (rc < 0) {
                if (mUsbListener != null) {
                    mUsbListener.onSendDataFailed(mCurrentType);
                }
                LogUtil.i(TAG, "发送失败");
                recvOutData = null;
                isWaitingFlag = false;
                return;
            }
            LogUtil.i(TAG, "发送成功");
        }

        // 启动接收线程
        ThreadPoolManager.getInstance().executeRunable(new Runnable() {

            @Override
            public void run() {
                // Every branch below clears flag, so this loop reads exactly one packet per step.
                boolean flag = true;
                byte[] tag = new byte[2];
                byte[] outData = new byte[GROUP_SIZE];

                while (flag) {
                    // Reads up to 136 bytes from the endpoint chosen in connection and waits at
                    // most REC_TIMEOUT; a negative count, such as after a timeout, leaves no
                    // result.
                    int recRc = mUsbConn.bulkTransfer(epIntEndpointIn, outData, outData.length, REC_TIMEOUT);
                    if (recRc < 0) {
                        recvOutData = null;
                        flag = false;
                    } else {
                        LogUtil.i(TAG, "接收成功");
                        LogUtil.i(TAG, "接收数据 length: " + recRc);

                        // The first two bytes of each reply are the status; any payload follows at
                        // offset 2.
                        System.arraycopy(outData, 0, tag, 0, 2);
                        LogUtil.i(TAG, "tag: " + ByteUtil.bytesToHexString(tag).toUpperCase());

                        // Only a 9000 status stores a payload; every other status goes to the else
                        // branch.
                        if ("9000".equals(ByteUtil.bytesToHexString(tag))) {
                            // Payload lengths are fixed per type and copied from offset 2. The
                            // largest is 128 bytes (EXPORT_ROOTKEY_TYPE), and 2 + 128 = 130 fits in
                            // one 136-byte packet.
                            switch (type) {

                                // Stores a single payload byte, which sendData later compares with
                                // 0x01.
                                case Constants.IS_DEV_INIT_TYPE:
                                    recvOutData = new byte[1];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    break;
                                case Constants.INIT_DEV_TYPE:
                                    // No payload is read; success alone is recorded as 0x01.
                                    recvOutData = new byte[1];
                                    recvOutData[0] = 0x01;
                                    break;
                                case Constants.GET_DEVICEID_TYPE:
                                    recvOutData = new byte[0x10];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "获取设备ID结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;
                                // Intermediate step results go into their own fields and leave
                                // recvOutData untouched, so the fallback after this switch fills
                                // recvOutData with the tag if it is still null.
                                case Constants.LOGIN_TYPE1:
                                    loginData1 = new byte[8];
                                    System.arraycopy(outData, 2, loginData1, 0, loginData1.length);
                                    break;
                                case Constants.LOGIN_TYPE2:
                                    loginData2 = new byte[8];
                                    System.arraycopy(outData, 2, loginData2, 0, loginData2.length);
                                    break;
                                // The final login step stores only the two status bytes, which
                                // sendData turns into 0.
                                case Constants.LOGIN_TYPE:
                                    recvOutData = tag;
                                    LogUtil.i(TAG, "登录结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;
                                case Constants.CHANGE_PIN_TYPE1:
                                    changePinData1 = new byte[8];
                                    System.arraycopy(outData, 2, changePinData1, 0, changePinData1.length);
                                    break;
                                case Constants.CHANGE_PIN_TYPE2:
                                    changePinData2 = new byte[8];
                                    System.arraycopy(outData, 2, changePinData2, 0, changePinData2.length);
                                    break;
                                case Constants.CHANGE_PIN_TYPE:
                                    recvOutData = tag;
                                    LogUtil.i(TAG, "修改密码结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;
                                case Constants.GET_VERSION_TYPE:
                                    recvOutData = new byte[4];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "获取KIY版本号结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;
                                case Constants.SIGN_TYPE:
                                    recvOutData = new byte[65];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    break;
                                case Constants.GET_PUBKEY_TYPE:
                                    recvOutData = new byte[65];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    break;
                                case Constants.GET_HID_TYPE:
                                    recvOutData = new byte[0x20];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "获取HID结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;

                                case Constants.GET_DEVICETYPE_TYPE:
                                    recvOutData = new byte[0x20];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "获取设备结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;

                                case Constants.GET_NAME_TYPE:
                                    recvOutData = new byte[0x21];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "获取名称：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;
                                case Constants.SET_NAME_TYPE:
                                    recvOutData = tag;
                                    LogUtil.i(TAG, "设置名称结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;
                                case Constants.READ_FILE_TYPE:
                                    recvOutData = new byte[0x20];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "读文件结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;
                                case Constants.CALC_SOPIN_TYPE:
                                    recvOutData = new byte[0x10];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "计算SO结果：length: " + recvOutData.length);
                                    break;
                                case Constants.SIGN_ED25519_TYPE:
                                    recvOutData = new byte[64];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    break;
                                case Constants.RELOAD_PIN_TYPE2:
                                    reloadPIN2Data = new byte[8];
                                    System.arraycopy(outData, 2, reloadPIN2Data, 0, reloadPIN2Data.length);
                                    break;
                                case Constants.GET_PUBKEY_ED25519_TYPE:
                                    recvOutData = new byte[0x21];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    break;
                                case Constants.EXPORT_ROOTKEY_TYPE:
                                    recvOutData = new byte[128];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "导出根密钥结果：length: " + recvOutData.length);
                                    break;
                                case Constants.GET_RANDOM_TYPE:
                                    recvOutData = new byte[0x10];
                                    System.arraycopy(outData, 2, recvOutData, 0, recvOutData.length);
                                    LogUtil.i(TAG, "获取随机数结果：" + ByteUtil.bytesToHexString(outData).toUpperCase());
                                    break;
                            }
                            // recvOutData is cleared only at the start of sendData. In a chain,
                            // this therefore fires on the first successful step whose case stores
                            // nothing, and later steps whose case stores nothing keep that earlier
                            // tag.
                            if (recvOutData == null) {
                                recvOutData = tag;
                            }
                        } else {
                            // 多包指令及其中转指令失败时返回状态码
                            if (type == Constants.LOGIN_TYPE
                                    || type == Constants.LOGIN_TYPE1
                                    || type == Constants.LOGIN_TYPE2
                                    || type == Constants.CHANGE_PIN_TYPE
                                    || type == Constants.CHANGE_PIN_TYPE1
                                    || type == Constants.CHANGE_PIN_TYPE2) {
                                // These ranges rely on the numeric order of the Constants values:
                                // a chain's intermediate types must lie between the bounds named
                                // here for their failing status to be kept.
                                recvOutData = tag;
                            } else if (type >= Constants.GET_HID_TYPE && type <= Constants.GET_HID_TYPE3) {
                                recvOutData = tag;
                            } else if (type >= Constants.GET_DEVICETYPE_TYPE && type <= Constants.SET_NAME_TYPE3) {
                                recvOutData = tag;
                            } else if (type >= Constants.WRITE_FILE_TYPE && type <= Constants.RELOAD_PIN_TYPE3) {
                                recvOutData = tag;
                            } else {
                                // Any other failing type leaves no result, so status checks in
                                // sendData return false and payload types return their empty
                                // value.
                                recvOutData = null;
                            }
                        }

                        flag = false;
                    }
                }

                // This chains the steps of a multi-packet operation. Each intermediate type sends
                // the next request from this receive thread and waits again. The last step is
                // tagged with the original type, so the chain ends there. For example, login sent
                // as LOGIN_TYPE runs LOGIN_TYPE1, then LOGIN_TYPE2, then LOGIN_TYPE, and the
                // LOGIN_TYPE reply falls to the else branch below.
                if (type == Constants.LOGIN_TYPE1) { // 登录中转指令
                    // The next step is sent whatever status or read failure the current step had;
                    // a chain stops early only when a send fails inside sendRecUsbData.
                    sendRecUsbData(LoginUtil.getInstance().getRandom(), Constants.LOGIN_TYPE2);
                } else if (type == Constants.LOGIN_TYPE2) {
                    // loginData2 is the 8-byte payload stored from the LOGIN_TYPE2 reply just
                    // above, and sendData set pinByte; if that reply was not 9000, loginData2 is
                    // still null from sendData's reset.
                    sendRecUsbData(LoginUtil.getInstance().virifyLogin(
                            loginData2, LoginUtil.getInstance().getUserPin3Len(pinByte)),
                            Constants.LOGIN_TYPE);
                } else if (type == Constants.CHANGE_PIN_TYPE1) {
                    sendRecUsbData(ChangePinUtil.getInstance().getRandom(), Constants.CHANGE_PIN_TYPE2);
                } else if (type == Constants.CHANGE_PIN_TYPE2) {
                    // Builds the final change request from changePinData2, taken from the
                    // CHANGE_PIN_TYPE2 reply, and from both PINs saved by sendData.
                    sendRecUsbData(ChangePinUtil.getInstance().changePin(changePinData2,
                                    ChangePinUtil.getInstance().getUserPin3Len(pinByte), ChangePinUtil.getInstance().getUserPin3Len(newPinByte)),
                            Constants.CHANGE_PIN_TYPE);
                } else if (type == Constants.GET_HID_TYPE1) {
                    sendRecUsbData(GetHidUtil.getInstance().getHid2(), Constants.GET_HID_TYPE2);
                } else if (type == Constants.GET_HID_TYPE2) {
                    sendRecUsbData(GetHidUtil.getInstance().getHid3(), Constants.GET_HID_TYPE3);
                } else if (type == Constants.GET_HID_TYPE3) {
                    sendRecUsbData(GetHidUtil.getInstance().getHid4(), Constants.GET_HID_TYPE);
                } else if (type == Constants.GET_DEVICETYPE_TYPE1) {
                    sendRecUsbData(GetDeviceTypeUtil.getInstance().getDeviceType2(), Constants.GET_DEVICETYPE_TYPE2);
                } else if (type == Constants.GET_DEVICETYPE_TYPE2) {
                    sendRecUsbData(GetDeviceTypeUtil.getInstance().getDeviceType3(), Constants.GET_DEVICETYPE_TYPE3);
                } else if (type == Constants.GET_DEVICETYPE_TYPE3) {
                    sendRecUsbData(GetDeviceTypeUtil.getInstance().getDeviceType4(), Constants.GET_DEVICETYPE_TYPE);
                } else if (type == Constants.GET_NAME_TYPE1) {
                    sendRecUsbData(GetNameUtil.getInstance().getName2(), Constants.GET_NAME_TYPE2);
                } else if (type == Constants.GET_NAME_TYPE2) {
                    sendRecUsbData(GetNameUtil.getInstance().getName3(), Constants.GET_NAME_TYPE3);
                } else if (type == Constants.GET_NAME_TYPE3) {
                    sendRecUsbData(GetNameUtil.getInstance().getName4(), Constants.GET_NAME_TYPE);
                } else if (type == Constants.SET_NAME_TYPE1) {
                    sendRecUsbData(SetNameUtil.getInstance().setName2(), Constants.SET_NAME_TYPE2);
                } else if (type == Constants.SET_NAME_TYPE2) {
                    sendRecUsbData(SetNameUtil.getInstance().setName3(), Constants.SET_NAME_TYPE3);
                } else if (type == Constants.SET_NAME_TYPE3) {
                    // nameByte, saved by sendData from the oldPin argument, is used only here, in
                    // the last step.
                    sendRecUsbData(SetNameUtil.getInstance().setName4(nameByte), Constants.SET_NAME_TYPE);
                } else if (type == Constants.READ_FILE_TYPE1) {
                    sendRecUsbData(ReadFileUtil.getInstance().readFile2(), Constants.READ_FILE_TYPE2);
                } else if (type == Constants.READ_FILE_TYPE2) {
                    sendRecUsbData(ReadFileUtil.getInstance().readFile3(), Constants.READ_FILE_TYPE3);
                } else if (type == Constants.READ_FILE_TYPE3) {
                    sendRecUsbData(ReadFileUtil.getInstance().readFile4(), Constants.READ_FILE_TYPE);
                } else if (type == Constants.WRITE_FILE_TYPE1) {
                    sendRecUsbData(WriteFileUtil.getInstance().writeFile2(), Constants.WRITE_FILE_TYPE2);
                } else if (type == Constants.WRITE_FILE_TYPE2) {
                    sendRecUsbData(WriteFileUtil.getInstance().writeFile3(), Constants.WRITE_FILE_TYPE3);
                } else if (type == Constants.WRITE_FILE_TYPE3) {
                    sendRecUsbData(WriteFileUtil.getInstance().writeFile4(), Constants.WRITE_FILE_TYPE);
                } else if (type == Constants.CALC_SOPIN_TYPE1) {
                    sendRecUsbData(CalcSOPIN.getInstance().calcSOPIN2(), Constants.CALC_SOPIN_TYPE2);
                } else if (type == Constants.CALC_SOPIN_TYPE2) {
                    sendRecUsbData(CalcSOPIN.getInstance().calcSOPIN3(), Constants.CALC_SOPIN_TYPE3);
                } else if (type == Constants.CALC_SOPIN_TYPE3) {
                    sendRecUsbData(CalcSOPIN.getInstance().calcSOPIN4(), Constants.CALC_SOPIN_TYPE);
                } else if (type == Constants.RELOAD_PIN_TYPE1) {
                    sendRecUsbData(ReloadPINUtil.getInstance().reloadPIN2(), Constants.RELOAD_PIN_TYPE2);
                } else if (type == Constants.RELOAD_PIN_TYPE2) {
                    // reloadPIN2Data comes from the RELOAD_PIN_TYPE2 reply; the HID, device-type,
                    // name, file and SO chains pass no stored reply between steps.
                    sendRecUsbData(ReloadPINUtil.getInstance().reloadPIN3(reloadPIN2Data), Constants.RELOAD_PIN_TYPE3);
                } else if (type == Constants.RELOAD_PIN_TYPE3) {
                    sendRecUsbData(ReloadPINUtil.getInstance().reloadPIN4(), Constants.RELOAD_PIN_TYPE);
                } else {
                    // Reached for single-step types and for each chain's final, original type. The
                    // flag is volatile and written after recvOutData, so once sendData sees the
                    // cleared flag it reads this step's result.
                    isWaitingFlag = false;
                }
            }
        });
    }
}
