/*
 * Prepares PIN-change traffic. selectFile and getRandom build fixed-layout commands, and changePin
 * turns an 8-byte random value into a DES key, then builds the change command from the old and new
 * PINs encrypted with it. getUserPin3Len stands apart: it runs hash1 then Transhape1 to mask a PIN
 * into 15 bytes with two position-based XORs. desEcb is the single cipher step both PIN blocks
 * pass through, and on any checked crypto error it returns null instead of throwing. The singleton
 * keeps no per-call state.
 */
package com.example.hidsdk.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 修改pin码工具类
 */

public class ChangePinUtil {

    /**
     * TAG
     */
    private static final String TAG = ChangePinUtil.class.getSimpleName();

    /**
     * 基础配置
     */
    private byte[] baseByte = new byte[0x88];

    private ChangePinUtil() {
        //初始化基础配置
        for (int i = 0; i < getBaseByte().length; i++) {
            getBaseByte()[i] = 0x00;
        }
    }

    public static ChangePinUtil getInstance() {
        return ChangePinUtil.SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final ChangePinUtil sInstance = new ChangePinUtil();
    }

    /**
     * 获取基础配置
     *
     * @return
     */
    public byte[] getBaseByte() {
        // Returns the internal array itself, so a caller's writes are seen by every user of the
        // singleton.
        return baseByte;
    }

    /**
     * getUserPin3Len
     *
     * @param pinByte
     * @return
     */
    public byte[] getUserPin3Len(byte[] pinByte) {
        // The length is fixed at 15: longer PINs are cut and shorter ones zero-padded before
        // masking. Combined, byte i becomes pin[i] ^ i ^ (i + 30); for example '1' (0x31) at index
        // 0 gives 0x31 ^ 0 ^ 30 = 0x2F, and a padding byte at index 1 gives 0 ^ 1 ^ 31 = 0x1E.
        byte[] uchBuf2 = hash1(pinByte, 0xF);
        byte[] uchBuf3 = Transhape1(uchBuf2, 0xF);
        return uchBuf3;
    }

    /**
     * hash1
     *
     * @param pinByte
     * @param pinByteLen
     * @return
     */
    private byte[] hash1(byte[] pinByte, int pinByteLen) {
        LogUtil.e(TAG, "hash1 pinByteLen：" + pinByteLen);
        byte[] uchBuf = new byte[pinByteLen];
        for (int i = 0; i < (uchBuf.length); i++) {
            uchBuf[i] = 0x00;
        }
        //复制字符串指定范围
        System.arraycopy(pinByte, 0, uchBuf, 0, Math.min(pinByte.length, pinByteLen));
        //进行异或操作
        for (int i = 0; i < pinByteLen; i++) {
            // Each byte is XORed with its own index, and the compound assignment narrows the int
            // result back to a byte.
            uchBuf[i] ^= i;
        }
        return uchBuf;
    }

    /**
     * Transhape1
     *
     * @param puchIn
     * @param puchInLen
     * @return
     */
    public byte[] Transhape1(byte[] puchIn, int puchInLen) {
        LogUtil.e(TAG, "Transhape1 puchInLen：" + puchInLen);
        byte[] uchBuf = new byte[puchInLen];
        for (int i = 0; i < (uchBuf.length); i++) {
            uchBuf[i] = 0x00;
        }
        //复制字符串指定范围
        System.arraycopy(puchIn, 0, uchBuf, 0, puchIn.length);
        //进行异或操作
        for (int i = 0; i < puchInLen; i++) {
            // The mask for byte i is i + 30, which runs from 30 to 44 for the 15-byte call and so
            // always fits in a byte.
            uchBuf[i] ^= i + 30;
        }
        return uchBuf;
    }

    /**
     * selectFile
     *
     * @param fid1
     * @param fid2
     * @return
     */
    public byte[] selectFile(byte fid1, byte fid2) {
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
        // Same select layout as CalcSOPIN.calcSOPIN1, with the two file-ID bytes supplied by the
        // caller.
        uchBuf[8] = fid1;
        uchBuf[9] = fid2;
        LogUtil.e(TAG, "selectFile uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * getRandom
     *
     * @return
     */
    public byte[] getRandom() {
        //定义指令缓存
        byte[] uchBuf = new byte[8];
        //设定发送 GET RANDOM、00 84 00 00 08 数据包
        uchBuf[0] = 0x00;
        // Bytes 4–5 announce no data, and byte 7 asks for 8 bytes, the key size that changePin
        // consumes.
        uchBuf[1] = (byte) 0x84;
        uchBuf[2] = 0x00;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        uchBuf[5] = 0x00;
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x08;
        LogUtil.e(TAG, "getRandom uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * changePin
     *
     * @param uchRand
     * @param oldPin
     * @param newPin
     * @return
     */
    public byte[] changePin(byte[] uchRand, byte[] oldPin, byte[] newPin) {
        //随机数与固定掩码异或，得到DES密钥
        uchRand[0] ^= 0x6f;
        uchRand[1] ^= 0x6e;
        uchRand[2] ^= 0x65;
        uchRand[3] ^= 0x6b;
        uchRand[4] ^= 0x65;
        uchRand[5] ^= 0x79;
        uchRand[6] ^= 0x76;
        uchRand[7] ^= 0x31;
        // Each PIN is zero-padded to 16 bytes, two DES blocks, because NoPadding accepts only
        // multiples of 8; a PIN over 16 bytes makes arraycopy throw.
        byte[] tempOldPin = new byte[16];
        for (int i = 0; i < 16; i++) {
            tempOldPin[i] = 0x00;
        }
        System.arraycopy(oldPin, 0, tempOldPin, 0, oldPin.length);
        byte[] desOldPin = desEcb(uchRand, tempOldPin);
        LogUtil.e(TAG, "changePin desOldPin：" + ByteUtil.bytesToHexString(desOldPin));
        byte[] tempNewPin = new byte[16];
        for (int i = 0; i < 16; i++) {
            tempNewPin[i] = 0x00;
        }
        System.arraycopy(newPin, 0, tempNewPin, 0, newPin.length);
        byte[] desNewPin = desEcb(uchRand, tempNewPin);
        LogUtil.e(TAG, "changePin desNewPin：" + ByteUtil.bytesToHexString(desNewPin));
        //定义指令缓存
        byte[] uchBuf = new byte[10 + desOldPin.length + 2 + desNewPin.length];
        uchBuf[0] = (byte) 0x80;
        uchBuf[1] = 0x5e;
        uchBuf[2] = 0x01;
        uchBuf[3] = 0x02;
        uchBuf[4] = 0x00;
        // Counts everything from index 8: two 16-byte blocks plus two tags and two length bytes,
        // which is 36 (0x24).
        uchBuf[5] = (byte) (desOldPin.length + desNewPin.length + 4);
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = (byte) 0x81;
        // This is the plaintext length, not the 16-byte ciphertext length, so a 6-byte PIN puts 6
        // here.
        uchBuf[9] = (byte) oldPin.length;
        System.arraycopy(desOldPin, 0, uchBuf, 10, desOldPin.length);
        uchBuf[10 + desOldPin.length] = (byte) 0x82;
        uchBuf[10 + desOldPin.length + 1] = (byte) newPin.length;
        System.arraycopy(desNewPin, 0, uchBuf, 10 + desOldPin.length + 2, desNewPin.length);
        LogUtil.e(TAG, "changePin uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * DES加密实现
     *
     * @param keys
     * @param data
     * @return
     */
    public byte[] desEcb(byte[] keys, byte[] data) {
        // Stays null if any caught exception fires, for example a key shorter than 8 bytes
        // (InvalidKeyException) or data not a multiple of 8 (IllegalBlockSizeException). changePin
        // would then throw NullPointerException at desOldPin.length.
        byte[] outData = null;
        try {
            // 创建一个DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(keys);
            // 创建一个密匙工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // 根据提供的密匙规范生成一个SecretKey对象
            SecretKey securekey = keyFactory.generateSecret(dks);
            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey);
            // 正式执行加密操作
            outData = cipher.doFinal(data);
            LogUtil.e(TAG, "desEcb outData：" + ByteUtil.bytesToHexString(outData));
        } catch (NoSuchAlgorithmException e) { // 捕获不存在异常
            e.printStackTrace();
        } catch (NoSuchPaddingException e) { // 捕获不存在异常
            e.printStackTrace();
        } catch (InvalidKeyException e) { // 捕获密匙非法异常
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {// 捕获非法块大小异常
            e.printStackTrace();
        } catch (BadPaddingException e) { // 捕获填充异常
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return outData;
    }


}
