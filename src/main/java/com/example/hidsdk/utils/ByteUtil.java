/*
 * Static byte conversions: bytes to lowercase hex for printing, ints to big-endian bytes, and one
 * byte to its unsigned value.
 */
package com.example.hidsdk.utils;

/**
 * 字节转换工具类
 */

public class ByteUtil {

    /**
     * 字节数组转为十六进制字符串（小写，每字节两位）
     *
     * @param src
     * @return
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder builder = new StringBuilder();
        for (byte b : src) {
            // Masking gives an int from 0 to 255, so (byte) 0xF9 becomes 249 and prints as f9.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * int数组转为字节数组，每个int占4字节，高字节在前
     *
     * @param src
     * @return
     */
    public static byte[] intArrayToByteArray(int[] src) {
        byte[] uchBuf = new byte[src.length * 4];
        for (int i = 0; i < src.length; i++) {
            // Four bytes per int, high byte first: {0x0102} gives 00 00 01 02, each cast keeping
            // only the low 8 bits of the shifted value.
            uchBuf[i * 4] = (byte) (src[i] >> 24);
            uchBuf[i * 4 + 1] = (byte) (src[i] >> 16);
            uchBuf[i * 4 + 2] = (byte) (src[i] >> 8);
            uchBuf[i * 4 + 3] = (byte) src[i];
        }
        return uchBuf;
    }

    /**
     * 字节转为无符号int
     *
     * @param b
     * @return
     */
    public static int byte2Int(byte b) {
        return b & 0xFF;
    }
}
