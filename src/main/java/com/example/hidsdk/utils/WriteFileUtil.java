/*
 * Builds the four byte commands that write caller data into a chosen file: select 3F00, select
 * 00EE, select the target file, then write from offset 0. writeFile1 must run first, because it
 * stores the file id and data that writeFile3 and writeFile4 read from this shared instance.
 * Before that, writeFile3 sends id 0000 and writeFile4 throws on the null data.
 */
package com.example.hidsdk.utils;

public class WriteFileUtil {
    private static final String TAG = WriteFileUtil.class.getSimpleName();
    private byte[] baseByte = new byte[136];
    private byte m_fid1;
    private byte m_fid2;
    /**
     * Held by reference, so changes the caller makes to the array before writeFile4 are written
     * too.
     */
    private byte[] m_data;

    private WriteFileUtil() {
        for (int i = 0; i < baseByte.length; i++) {
            baseByte[i] = 0;
        }
    }

    private static class SingletonHolder {
        private static final WriteFileUtil sInstance = new WriteFileUtil();
    }

    public static WriteFileUtil getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Returns the array itself, shared by every user of the singleton.
     */
    public byte[] getBaseByte() {
        return baseByte;
    }

    /**
     * The selected file is always 3F00; fid1 and fid2 are only stored here and used later by
     * writeFile3.
     */
    public byte[] writeFile1(byte fid1, byte fid2, byte[] data) {
        byte[] uchBuf = new byte[10];
        uchBuf[0] = (byte) 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = (byte) 0x00;
        uchBuf[3] = (byte) 0x00;

        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) 0x02;
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        uchBuf[8] = (byte) 0x3F;
        uchBuf[9] = (byte) 0x00;

        m_fid1 = fid1;
        m_fid2 = fid2;
        m_data = data;

        LogUtil.e(TAG, "writeFile1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    public byte[] writeFile2() {
        byte[] uchBuf = new byte[10];
        uchBuf[0] = (byte) 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = (byte) 0x00;
        uchBuf[3] = (byte) 0x00;

        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) 0x02;
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        uchBuf[8] = (byte) 0x00;
        uchBuf[9] = (byte) 0xEE;

        LogUtil.e(TAG, "writeFile2 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    public byte[] writeFile3() {
        byte[] uchBuf = new byte[10];
        uchBuf[0] = (byte) 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = (byte) 0x02;
        uchBuf[3] = (byte) 0x00;

        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) 0x02;
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        //待写入的文件FID
        uchBuf[8] = m_fid1;
        uchBuf[9] = m_fid2;
        LogUtil.e(TAG, "writeFile3 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * Byte 5 holds the data length in one byte. For example, 20 bytes of data give a 28-byte
     * command with 0x14 at byte 5.
     */
    public byte[] writeFile4() {
        byte[] uchBuf = new byte[8 + m_data.length];

        uchBuf[0] = (byte) 0x00;
        uchBuf[1] = (byte) 0xD6;
        uchBuf[2] = (byte) 0x00;
        uchBuf[3] = (byte) 0x00;

        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) m_data.length;
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        System.arraycopy(m_data, 0, uchBuf, 8, m_data.length);//待写入的数据

        LogUtil.e(TAG, "writeFile4 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }
}
