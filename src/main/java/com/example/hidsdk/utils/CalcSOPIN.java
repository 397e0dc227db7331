/*
 * Builds, one call at a time, the four command buffers of the SO PIN sequence: three select-file
 * commands from calcSOPIN1 to calcSOPIN3, then calcSOPIN4, which carries the device ID. calcSOPIN1
 * stores the device ID in the shared singleton and calcSOPIN4 reads it back. The calls must
 * therefore run in that order, and another caller's calcSOPIN1 in between replaces the ID that
 * calcSOPIN4 sends. Each method only builds and logs bytes; none sends them.
 */
package com.example.hidsdk.utils;

/**
 * 计算SO PIN工具类
 */

public class CalcSOPIN {

    //TAG
    private static final String TAG = CalcSOPIN.class.getSimpleName();

    //基础配置
    private byte[] baseByte = new byte[0x88];
    /**
     * Set by calcSOPIN1 and null until then, so calcSOPIN4 called first throws
     * NullPointerException.
     */
    private byte[] m_deviceID;

    private CalcSOPIN() {
        //初始化基础配置
        for (int i = 0; i < getBaseByte().length; i++) {
            getBaseByte()[i] = 0x00;
        }
    }

    public static CalcSOPIN getInstance() {
        return CalcSOPIN.SingletonHolder.sInstance;
    }

    /**
     * The JVM initializes this holder class, and with it the single instance, once, on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final CalcSOPIN sInstance = new CalcSOPIN();
    }

    /**
     * 获取基础配置
     *
     * @return
     */
    public byte[] getBaseByte() {
        // Returns the internal array itself, so a caller's writes change state seen by every user
        // of the singleton.
        return baseByte;
    }

    /**
     * 计算sopin1
     *
     * @param deviceID
     * @return
     */
    public byte[] calcSOPIN1(byte[] deviceID) {
        //定义指令缓存
        byte[] uchBuf = new byte[10];
        //设置PSAM_SELECT_FILE
        uchBuf[0] = 0x00;
        // Bytes 0–3 are the command bytes, bytes 4–5 count the data bytes from index 8 on (here 2,
        // the file ID in bytes 8–9), and bytes 6–7 stay zero.
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = 0x3F;
        uchBuf[9] = 0x00;
        //保存设备ID，供calcSOPIN4使用
        this.m_deviceID = deviceID;
        LogUtil.e(TAG, "calcSOPIN1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * 计算sopin2
     *
     * @return
     */
    public byte[] calcSOPIN2() {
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
        LogUtil.e(TAG, "calcSOPIN2 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * 计算sopin3
     *
     * @return
     */
    public byte[] calcSOPIN3() {
        //初始化缓存
        byte uchBuf[] = new byte[10];
        for (int i = 0; i < (uchBuf.length); i++) {
            uchBuf[i] = 0x00;
        }
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xA4;
        // Unlike the two earlier selects, byte 2 is 0x02 here.
        uchBuf[2] = 0x02;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = 0x4e;
        uchBuf[9] = 0x4e;
        LogUtil.e(TAG, "calcSOPIN3 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * 计算sopin4
     *
     * @return
     */
    public byte[] calcSOPIN4() {
        //定义指令缓存
        byte[] uchBuf = new byte[41];
        // The buffer is a fixed 41 bytes, an 8-byte header plus room for 33 ID bytes. A shorter ID
        // leaves trailing zeros that are still part of the buffer, and a longer one makes
        // arraycopy throw IndexOutOfBoundsException. For example, a 16-byte ID puts 0x10 in bytes
        // 5 and 7, fills bytes 8–23 and leaves 24–40 zero.
        uchBuf[0] = (byte) 0x80;
        uchBuf[1] = (byte) 0xFA;
        uchBuf[2] = 0x00;
        uchBuf[3] = (byte) 0xD0;
        uchBuf[4] = 0x00;
        uchBuf[5] = (byte) m_deviceID.length;
        uchBuf[6] = 0x00;
        uchBuf[7] = (byte) m_deviceID.length;
        System.arraycopy(m_deviceID, 0, uchBuf, 8, m_deviceID.length);
        LogUtil.e(TAG, "calcSOPIN4 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

}
