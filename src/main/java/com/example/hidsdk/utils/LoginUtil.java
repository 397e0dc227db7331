/*
 * Supplies the password transforms and byte frames for a challenge-based login. getUserPin3Len
 * scrambles a password into 15 bytes by running hash1 and then Transhape1. selectFile and
 * getRandom build fixed frames. virifyLogin XORs an 8-byte random with a constant key, uses the
 * result as a DES key to encrypt the zero-padded password, and wraps the 16 encrypted bytes in a
 * 26-byte frame.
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

public class LoginUtil {

    private static final String TAG = LoginUtil.class.getSimpleName();

    /* 与随机数异或的密钥 */
    private static final byte[] RAND_XOR_KEY = {0x34, 0x65, 0x3C, 0x2a, 0x11, 0x7F, 0x5E, 0x7E};

    /**
     * Returned by reference through getBaseByte, so all callers share these 136 bytes.
     */
    private byte[] baseByte = new byte[136];

    private LoginUtil() {
        for (int i = 0; i < baseByte.length; i++) {
            baseByte[i] = 0x00;
        }
    }

    public static LoginUtil getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final LoginUtil sInstance = new LoginUtil();
    }

    public byte[] getBaseByte() {
        return baseByte;
    }

    /**
     * Byte i of the result is pwd[i] ^ i ^ (i + 30), and missing bytes count as zero. For example,
     * the password 31 32 33 gives 2F 2C 11 22 and continues through index 14. Input longer than 15
     * bytes is cut off by hash1.
     */
    public byte[] getUserPin3Len(byte[] pwdByte) {
        byte[] uchBuf2;
        byte[] uchBuf3;

        uchBuf2 = hash1(pwdByte, 0x0F);
        uchBuf3 = Transhape1(uchBuf2, 0x0F);

        return uchBuf3;
    }

    /**
     * hash1  对输入的字节按下标进行按位异或操作, 不足补0
     */
    private byte[] hash1(byte[] pwdByte, int pwdByteLen) {
        LogUtil.e(TAG, "hash1 pwdByteLen：" + pwdByteLen);

        int i;
        byte[] uchBuf = new byte[pwdByteLen];
        for (i = 0; i < uchBuf.length; i++) {
            uchBuf[i] = 0x00;
        }
        // Copies at most pwdByteLen bytes. The XOR below also runs over the zero padding, which
        // turns the zero at index i into i.
        System.arraycopy(pwdByte, 0, uchBuf, 0, Math.min(pwdByte.length, pwdByteLen));

        /* ******************************************* */
        /* 开始根据默认算法对输入的字符串进行按位异或操作 */
        /* ******************************************* */
        for (i = 0; i < pwdByteLen; i++) {
            uchBuf[i] ^= i;
        }

        return uchBuf;
    }

    /**
     * Transhape  根据默认算法对输入的字符串进行按位异或操作, 不足补0
     */
    public byte[] Transhape1(byte[] puchIn, int puchInLen) {
        LogUtil.e(TAG, "Transhape1 puchInLen：" + puchInLen);

        int i;
        byte[] uchBuf = new byte[puchInLen];
        for (i = 0; i < uchBuf.length; i++) {
            uchBuf[i] = 0x00;
        }
        // Unlike hash1, this copies the whole input, so a puchIn longer than puchInLen makes
        // arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(puchIn, 0, uchBuf, 0, puchIn.length);

        /* ******************************************* */
        /* 开始根据默认算法对输入的字符串进行按位异或操作 */
        /* ******************************************* */
        for (i = 0; i < puchInLen; i++) {
            // The compound assignment narrows back to byte. With a length of 15 the mask runs from
            // 30 (0x1E) to 44 (0x2C).
            uchBuf[i] ^= i + 30;
        }

        return uchBuf;
    }

    public byte[] selectFile(byte fid1, byte fid2) {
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

        LogUtil.e(TAG, "selectFile uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    public byte[] getRandom() {
        byte[] uchBuf = new byte[8];
        uchBuf[0] = 0x00;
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

    public byte[] virifyLogin(byte[] uchRand, byte[] pwd) {
        // The XOR below changes uchRand in place, so the caller's array holds the masked key
        // afterwards. uchRand needs at least 8 bytes, and DESKeySpec reads only its first 8.
        LogUtil.e(TAG, "virifyLogin uchRand：" + ByteUtil.bytesToHexString(uchRand));

        /* ************************************* */
        /* 用密钥与随机数分组进行异或运算 */
        /* ************************************* */
        uchRand[0] ^= RAND_XOR_KEY[0];
        uchRand[1] ^= RAND_XOR_KEY[1];
        uchRand[2] ^= RAND_XOR_KEY[2];
        uchRand[3] ^= RAND_XOR_KEY[3];
        uchRand[4] ^= RAND_XOR_KEY[4];
        uchRand[5] ^= RAND_XOR_KEY[5];
        uchRand[6] ^= RAND_XOR_KEY[6];
        uchRand[7] ^= RAND_XOR_KEY[7];

        byte[] newpwd = new byte[16];
        for (int i = 0; i < newpwd.length; i++) {
            newpwd[i] = 0x00;
        }
        // Pads to 16 bytes, two DES blocks, because the cipher uses NoPadding and needs a multiple
        // of 8. A password longer than 16 bytes makes arraycopy throw.
        System.arraycopy(pwd, 0, newpwd, 0, pwd.length);

        byte[] uchBuf;
        byte[] des = desEcb(uchRand, newpwd);
        LogUtil.e(TAG, "virifyLogin desBytes：" + ByteUtil.bytesToHexString(des));

        uchBuf = new byte[16 + 10];
        uchBuf[0] = (byte) 0x80;
        uchBuf[1] = (byte) 0x20;
        uchBuf[2] = 0x02;
        uchBuf[3] = 0x00;
        uchBuf[4] = 0x00;
        // Counts the bytes after index 7: the 2 bytes at indexes 8 and 9 plus 16 encrypted bytes,
        // which gives 18 (0x12).
        uchBuf[5] = (byte) (newpwd.length + 2);
        uchBuf[6] = 0x00;
        uchBuf[7] = 0x00;
        uchBuf[8] = (byte) 0x81;
        uchBuf[9] = 0x0F;
        System.arraycopy(des, 0, uchBuf, 10, newpwd.length);

        LogUtil.e(TAG, "virifyLogin uchBuf：" + ByteUtil.bytesToHexString(uchBuf));

        return uchBuf;
    }

    /**
     * Encrypts data with single DES in ECB mode without padding, keyed by the first 8 bytes of
     * keys, so data must be a multiple of 8 bytes long. If any of the caught exceptions occurs,
     * the stack trace is printed and the method returns null.
     */
    public byte[] desEcb(byte[] keys, byte[] data) {
        byte[] outData = null;
        try {
            DESKeySpec dks = new DESKeySpec(keys);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, securekey);
            outData = cipher.doFinal(data);
            LogUtil.e(TAG, "desEcb outData：" + ByteUtil.bytesToHexString(outData));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return outData;
    }
}
