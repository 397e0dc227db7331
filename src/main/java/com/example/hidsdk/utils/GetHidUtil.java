/*
 * Builds four command buffers with no state between calls: a select by caller-given file ID, a
 * select of a fixed ID, a select of a second fixed ID with byte 2 set to 0x02, and a 32-byte READ
 * BINARY. The layout matches GetDeviceTypeUtil step for step, differing only in the last file-ID
 * byte of the third select. getBaseByte exposes the private configuration array.
 */
package com.example.hidsdk.utils;

/**
 * 获取hid工具类
 */

public class GetHidUtil {

    //TAG
    private static final String TAG = GetHidUtil.class.getSimpleName();

    //基础配置
    private byte[] baseByte = new byte[0x88];

    private GetHidUtil() {
        //初始化基础配置
        for (int i = 0; i < getBaseByte().length; i++) {
            getBaseByte()[i] = 0x00;
        }
    }

    public static GetHidUtil getInstance() {
        return GetHidUtil.SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final GetHidUtil sInstance = new GetHidUtil();
    }

    /**
     * 获取基础配置
     *
     * @return
     */
    public byte[] getBaseByte() {
        // Returns the internal array itself, so a caller's writes change state shared by every
        // user of the singleton.
        return baseByte;
    }

    /**
     * getHid1
     *
     * @param fid1
     * @param fid2
     * @return
     */
    public byte[] getHid1(byte fid1, byte fid2) {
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
        uchBuf[8] = fid1;
        // The caller supplies both file-ID bytes; bytes 4–5 give the data length 2.
        uchBuf[9] = fid2;
        LogUtil.e(TAG, "getHid1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * getHid2
     *
     * @return
     */
    public byte[] getHid2() {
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
        uchBuf[9] = (byte) 0xEE;
        LogUtil.e(TAG, "getHid2 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * getHid3
     *
     * @return
     */
    public byte[] getHid3() {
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
        // Only this byte differs from GetDeviceTypeUtil.getDeviceType3 (0x04 here, 0x03 there).
        uchBuf[9] = 0x04;
        LogUtil.e(TAG, "getHid3 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * getHid4
     *
     * @return
     */
    public byte[] getHid4() {
        //定义指令缓存
        byte[] uchBuf = new byte[8];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xB0;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x00;
        uchBuf[6] = 0x00;
        // Asks for 0x20 = 32 bytes; bytes 4–5 are zero because the read sends no data.
        uchBuf[7] = 0x20;
        LogUtil.e(TAG, "getHid4 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

}
