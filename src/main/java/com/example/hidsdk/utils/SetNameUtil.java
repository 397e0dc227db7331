/*
 * Builds the byte commands that select a path of files and write a 33-byte name into file 1E02,
 * meant to be sent in order setName1 to setName4. No state is kept between calls; each method
 * returns a new array, and the 0x00 0xA4 commands are SELECT in ISO 7816.
 */
package com.example.hidsdk.utils;

public class SetNameUtil {
    private static final String TAG = SetNameUtil.class.getSimpleName();
    private byte[] baseByte = new byte[136];

    private SetNameUtil() {
        for (int i = 0; i < baseByte.length; i++) {
            baseByte[i] = 0;
        }
    }

    private static class SingletonHolder {
        private static final SetNameUtil sInstance = new SetNameUtil();
    }

    public static SetNameUtil getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Returns the live array, so changes made by one caller show up for all users of the
     * singleton.
     */
    public byte[] getBaseByte() {
        return baseByte;
    }

    public byte[] setName1(byte fid1, byte fid2) {
        byte[] uchBuf = new byte[10];
        uchBuf[0] = (byte) 0x00;
        uchBuf[1] = (byte) 0xA4;
        uchBuf[2] = (byte) 0x00;
        uchBuf[3] = (byte) 0x00;

        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) 0x02;
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        uchBuf[8] = fid1;
        uchBuf[9] = fid2;

        LogUtil.e(TAG, "setName1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    public byte[] setName2() {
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

        LogUtil.e(TAG, "setName2 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }


    public byte[] setName3() {
        byte[] uchBuf = new byte[10];
        for (int i = 0; i < uchBuf.length; i++) {
            uchBuf[i] = 0;
        }

        uchBuf[0] = (byte) 0x00;
        uchBuf[1] = (byte) 0xA4;
        // P1 is 0x02 here rather than 0x00, the SELECT variant that picks file 1E02 relative to
        // the file selected before it.
        uchBuf[2] = (byte) 0x02;
        uchBuf[3] = (byte) 0x00;

        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) 0x02;
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        //1E02文件标识符
        uchBuf[8] = (byte) 0x1E;
        uchBuf[9] = (byte) 0x02;
        LogUtil.e(TAG, "setName3 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * Instruction 0xD6 with P1/P2 of zero writes from offset 0. The length byte is fixed at 0x21 =
     * 33, so nameByte must be at most 33 bytes, and a shorter name leaves zero bytes after it. A
     * longer one makes the copy throw.
     */
    public byte[] setName4(byte[] nameByte) {
        byte[] uchBuf = new byte[8 + 33];

        uchBuf[0] = (byte) 0x00;
        uchBuf[1] = (byte) 0xD6;
        uchBuf[2] = (byte) 0x00;
        uchBuf[3] = (byte) 0x00;

        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) 0x21;
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        System.arraycopy(nameByte, 0, uchBuf, 8, nameByte.length);//用户自定义文件名

        LogUtil.e(TAG, "setName4 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }
}
