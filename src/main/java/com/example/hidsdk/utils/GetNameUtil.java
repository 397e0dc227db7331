/*
 * Builds fixed byte command frames and logs each one in hex before returning it as a new array.
 * Four are 10 bytes starting 0x00 0xA4, with byte 5 set to 0x02 to count the two-byte value at
 * indexes 8 and 9; the last is 8 bytes starting 0x00 0xB0. No state is kept between calls, so the
 * methods can run in any order.
 */
package com.example.hidsdk.utils;

public class GetNameUtil {

    private static final String TAG = GetNameUtil.class.getSimpleName();

    /**
     * Stays all zero here and is returned by reference, so every user of the singleton shares and
     * can change the same 136 bytes.
     */
    private byte[] baseByte = new byte[136];

    private GetNameUtil() {
        for (int i = 0; i < baseByte.length; i++) {
            baseByte[i] = 0x00;
        }
    }

    public static GetNameUtil getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Initialized on the first getInstance call; JVM class initialization makes sure the holder
     * creates one instance even if threads race.
     */
    private static class SingletonHolder {
        private static final GetNameUtil sInstance = new GetNameUtil();
    }

    public byte[] getBaseByte() {
        return baseByte;
    }

    /**
     * Example: fid1 0x3F and fid2 0x00 give 00 A4 00 00 00 02 00 00 3F 00.
     */
    public byte[] getName1(byte fid1, byte fid2) {
        byte[] uchBuf = new byte[10];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = fid1;
        uchBuf[9] = fid2;

        LogUtil.e(TAG, "getName1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    public byte[] getName2() {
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

        LogUtil.e(TAG, "getName2 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * Differs from getName2 in byte 2, which is 0x02 instead of 0x00, and ends with the fixed pair
     * 1E 02.
     */
    public byte[] getName3() {
        byte[] uchBuf = new byte[10];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = 0x02;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x02;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = 0x1E;
        uchBuf[9] = 0x02;

        LogUtil.e(TAG, "getName3 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    public byte[] getName4() {
        byte[] uchBuf = new byte[8];
        uchBuf[0] = 0x00;
        uchBuf[1] = (byte) 0xB0;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x00;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x21;

        LogUtil.e(TAG, "getName4 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }
}
