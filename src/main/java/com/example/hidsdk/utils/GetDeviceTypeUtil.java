/*
 * Builds four command buffers with no state between calls: three selects (by a caller-given file
 * ID, a fixed ID, then a fixed ID with byte 2 set to 0x02) and a 32-byte read. Call order
 * therefore matters only in the order the buffers are sent. getBaseByte maps byte 4 of the private
 * zero-initialized array to a one-byte status.
 */
package com.example.hidsdk.utils;

/**
 * 获取设备类型工具类
 */

public class GetDeviceTypeUtil {

    //TAG
    private static final String TAG = GetDeviceTypeUtil.class.getSimpleName();

    //基础配置
    private byte[] baseByte = new byte[0x88];

    private GetDeviceTypeUtil() {
        //初始化基础配置
        for (int i = 0; i < baseByte.length; i++) {
            baseByte[i] = 0x00;
        }
    }

    public static GetDeviceTypeUtil getInstance() {
        return GetDeviceTypeUtil.SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final GetDeviceTypeUtil sInstance = new GetDeviceTypeUtil();
    }

    /**
     * 获取基础配置
     *
     * @return
     */
    public byte getBaseByte() {
        byte errorByte = (byte) 0xff;
        // Returns 0xff only when byte 4 is 0xff; every other value gives 0x01.
        if (baseByte[0x04] == errorByte) {
            return (byte) 0xff;
        } else {
            return 0x01;
        }
    }

    /**
     * getDeviceType1
     *
     * @param fid1
     * @param fid2
     * @return
     */
    public byte[] getDeviceType1(byte fid1, byte fid2) {
        //定义指令缓存
        byte[] uchBuf = new byte[10];
        //设置PSAM_SELECT_FILE
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        // Bytes 8–9 take the caller's file ID; bytes 4–5 give the data length 2.
        uchBuf[8] = fid1;
        uchBuf[9] = fid2;
        LogUtil.e(TAG, "getDeviceType1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * getDeviceType2
     *
     * @return
     */
    public byte[] getDeviceType2() {
        //定义指令缓存
        byte[] uchBuf = new byte[10];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = 0x00;
        // Byte-for-byte equal to CalcSOPIN.calcSOPIN2 and GetHidUtil.getHid2.
        uchBuf[9] = (byte) 0xEE;
        LogUtil.e(TAG, "getDeviceType2 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * getDeviceType3
     *
     * @return
     */
    public byte[] getDeviceType3() {
        //定义指令缓存
        byte[] uchBuf = new byte[10];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xA4;
        // Byte 2 is 0x02 here, unlike the two earlier selects.
        uchBuf[2] = 0x02;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = 0x1E;
        // Only this last byte differs from GetHidUtil.getHid3 (0x03 here, 0x04 there).
        uchBuf[9] = 0x03;
        LogUtil.e(TAG, "getDeviceType3 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * getDeviceType4
     *
     * @return
     */
    public byte[] getDeviceType4() {
        //定义指令缓存
        byte[] uchBuf = new byte[8];
        uchBuf[0] = 0x00;
        // 0xB0 is the ISO 7816 READ BINARY instruction. Bytes 4–5 are zero because it carries no
        // data, and byte 7 asks for 0x20 = 32 bytes.
        uchBuf[1] = (byte) 0xB0;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x00;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x20;
        LogUtil.e(TAG, "getDeviceType4 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

}
