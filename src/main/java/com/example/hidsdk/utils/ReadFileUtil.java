/*
 * Builds a sequence of byte command frames that share state. readFile1 records a two-byte file id
 * in the singleton and returns a fixed frame ending 3F 00. readFile2 and readFile4 return fixed
 * frames, and readFile3 places the recorded id at indexes 8 and 9. readFile1 must therefore run
 * before readFile3. Because the one instance is shared, another caller's readFile1 in between
 * changes the id that readFile3 sends.
 */
package com.example.hidsdk.utils;

public class ReadFileUtil {

    private static final String TAG = ReadFileUtil.class.getSimpleName();

    /**
     * Both fields stay 0 until readFile1 runs, so calling readFile3 earlier puts 00 00 in the id
     * bytes.
     */
    private byte m_fid1;
    private byte m_fid2;
    private byte[] baseByte = new byte[136];

    private ReadFileUtil() {
        for (int i = 0; i < baseByte.length; i++) {
            baseByte[i] = 0x00;
        }
    }

    public static ReadFileUtil getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final ReadFileUtil sInstance = new ReadFileUtil();
    }

    public byte[] getBaseByte() {
        return baseByte;
    }

    /**
     * The fid arguments are not placed in this frame; they are only kept for readFile3.
     */
    public byte[] readFile1(byte fid1, byte fid2) {
        byte[] uchBuf = new byte[10];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = 0x3F;
        uchBuf[9] = 0x00;

        m_fid1 = fid1;
        m_fid2 = fid2;

        LogUtil.e(TAG, "readFile1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    public byte[] readFile2() {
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

        LogUtil.e(TAG, "readFile2 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * Byte 2 is 0x02 here, unlike the 0x00 in readFile1 and readFile2.
     */
    public byte[] readFile3() {
        byte[] uchBuf = new byte[10];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = 0x02;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = m_fid1;
        uchBuf[9] = m_fid2;

        LogUtil.e(TAG, "readFile3 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * Only 8 bytes, with no data after the header; byte 7 is 0x20.
     */
    public byte[] readFile4() {
        byte[] uchBuf = new byte[8];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xB0;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x00;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x20;

        LogUtil.e(TAG, "readFile4 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }
}
