/*
 * Builds, one step at a time, the byte commands that set a new PIN on a device using soPIN, and
 * computes the cryptographic values those commands carry. reloadPIN1 saves soPIN and the new PIN
 * in this shared instance and returns a select of file 3F00. reloadPIN2 asks the device for eight
 * challenge bytes. reloadPIN3 turns that challenge into a DES key and returns a command with soPIN
 * encrypted under it, and reloadPIN4 returns a command with the transformed new PIN and a
 * four-byte MAC keyed by soPIN. Calls must follow that order, because reloadPIN3 and reloadPIN4
 * read the fields set by reloadPIN1.
 */
package com.example.hidsdk.utils;

import java.security.InvalidAlgorithmParameterException;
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
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReloadPINUtil {
    private static final String TAG = ReloadPINUtil.class.getSimpleName();
    /**
     * Null until reloadPIN1 runs. reloadPIN3 encrypts it as data and reloadPIN4 derives the MAC
     * keys from it, so it must hold 8 to 16 bytes.
     */
    private byte[] m_soPIN;
    /**
     * Read by reloadPIN4 through getBytes(), so its encoding follows the platform default charset.
     */
    private String m_newPIN;
    private byte[] baseByte = new byte[136];

    private ReloadPINUtil() {
        for (int i = 0; i < baseByte.length; i++) {
            baseByte[i] = 0;
        }
    }

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation guarantees that even concurrent first calls get one instance.
     */
    private static class SingletonHolder {
        private static final ReloadPINUtil sInstance = new ReloadPINUtil();
    }

    public static ReloadPINUtil getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Returns the array itself, not a copy, so anything written into it is seen by every holder of
     * the singleton.
     */
    public byte[] getBaseByte() {
        return baseByte;
    }

    /**
     * Bytes 0 to 3 are class, instruction (0xA4, SELECT in ISO 7816), P1 and P2, and byte 5 counts
     * the data bytes after the eight-byte header, here the two bytes of file id 3F00. Only
     * references are stored, so a caller who later changes its soPIN array changes what reloadPIN3
     * and reloadPIN4 use.
     */
    public byte[] reloadPIN1(byte[] soPIN, String newPIN) {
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

        m_soPIN = soPIN;
        m_newPIN = newPIN;
        LogUtil.e(TAG, "reloadPIN1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * Instruction 0x84 is GET CHALLENGE, and the final 0x08 requests the eight bytes that
     * reloadPIN3 needs for a full DES key.
     */
    public byte[] reloadPIN2() {
        byte[] uchBuf = new byte[8];
        uchBuf[0] = (byte) 0x00;
        uchBuf[1] = (byte) 0x84;
        uchBuf[2] = (byte) 0x00;
        uchBuf[3] = (byte) 0x00;
        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) 0x00;
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x08;

        LogUtil.e(TAG, "reloadPIN2 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * uchRand must hold at least eight bytes and is changed in place, so the caller's challenge
     * array no longer holds the raw challenge afterwards.
     */
    public byte[] reloadPIN3(byte[] uchRand) {
        LogUtil.e(TAG, "reloadPIN3 uchRand：" + ByteUtil.bytesToHexString(uchRand));
        // XORing each challenge byte with a fixed character makes the DES key, and DESKeySpec
        // reads only the first eight bytes.
        uchRand[0] ^= (byte) 'o';
        uchRand[1] ^= (byte) 'n';
        uchRand[2] ^= (byte) 'e';
        uchRand[3] ^= (byte) 'k';
        uchRand[4] ^= (byte) 'e';
        uchRand[5] ^= (byte) 'y';
        uchRand[6] ^= (byte) 'v';
        uchRand[7] ^= (byte) '1';
        LogUtil.e(TAG, "reloadPIN3 random：" + ByteUtil.bytesToHexString(uchRand));


        // With NoPadding, DES needs a multiple of eight bytes, so soPIN is zero-padded to 16. An
        // 8-byte soPIN becomes two blocks, the second all zeros, and a soPIN longer than 16 bytes
        // makes the copy throw.
        byte[] newPwd = new byte[16];
        for (int i = 0; i < newPwd.length; i++) {
            newPwd[i] = 0;
        }
        System.arraycopy(m_soPIN, 0, newPwd, 0, m_soPIN.length);

        // If desEcb fails it returns null, and the copy into uchBuf then throws
        // NullPointerException.
        byte[] desBytes = desEcb(uchRand, newPwd);
        LogUtil.e(TAG, "reloadPIN3 desBytes：" + ByteUtil.bytesToHexString(desBytes));

        byte[] uchBuf = new byte[26];
        uchBuf[0] = (byte) 0x80;
        uchBuf[1] = (byte) 0x20;
        uchBuf[2] = (byte) 0x03;
        uchBuf[3] = (byte) 0x00;

        uchBuf[4] = (byte) 0x00;
        // The count is 16 + 2 = 18: the two tag bytes 0x81 0x0F plus 16 cipher bytes, which makes
        // the buffer 8 + 18 = 26 bytes.
        uchBuf[5] = (byte) (newPwd.length + 2);
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        uchBuf[8] = (byte) 0x81;
        uchBuf[9] = (byte) 0x0F;

        System.arraycopy(desBytes, 0, uchBuf, 10, newPwd.length);

        LogUtil.e(TAG, "reloadPIN3 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    public byte[] reloadPIN4() {
        // The PIN is cut or zero-padded to 15 bytes, so uchBuf is always 23 bytes. Byte 5 is 15 +
        // 4 = 19 because it already counts the four MAC bytes that getCommandWithMAC appends,
        // which gives a 27-byte command.
        byte[] newPIN = getUserPIN(m_newPIN.getBytes());
        byte[] uchBuf = new byte[8 + newPIN.length];
        uchBuf[0] = (byte) 0x80;
        uchBuf[1] = (byte) 0x5E;
        uchBuf[2] = (byte) 0x00;
        uchBuf[3] = (byte) 0x02;

        uchBuf[4] = (byte) 0x00;
        uchBuf[5] = (byte) (newPIN.length + 4);
        uchBuf[6] = (byte) 0x00;
        uchBuf[7] = (byte) 0x00;

        System.arraycopy(newPIN, 0, uchBuf, 8, newPIN.length);

        // The 23 bytes here plus the 0x80 marker exactly fill the 24-byte MAC buffer, so a longer
        // header or PIN would not fit.
        return getCommandWithMAC(m_soPIN, uchBuf);
    }

    /**
     * Encrypts with single DES in ECB mode and no padding. data must be a multiple of eight bytes
     * and keys at least eight bytes. Any failure prints the stack trace and returns null.
     */
    public byte[] desEcb(byte[] keys, byte[] data) {
        LogUtil.e(TAG, "desEcb keys：" + ByteUtil.bytesToHexString(keys));
        try {
            DESKeySpec dks = new DESKeySpec(keys);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, securekey);
            byte[] outData = cipher.doFinal(data);
            LogUtil.e(TAG, "desEcb outData：" + ByteUtil.bytesToHexString(outData));
            return outData;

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
        return null;
    }

    /**
     * The length of 15 is the same in both stages, so the result is always 15 bytes whatever the
     * input length.
     */
    public byte[] getUserPIN(byte[] pwdByte) {
        byte[] uchBuf2 = hash1(pwdByte, 15);
        LogUtil.e(TAG, "getUserPIN uchBuf2：" + ByteUtil.bytesToHexString(uchBuf2));
        byte[] uchBuf3 = Transhape1(uchBuf2, 15);
        LogUtil.e(TAG, "getUserPIN pwdByte：" + ByteUtil.bytesToHexString(uchBuf3));
        return uchBuf3;
    }

    /**
     * Copies at most pwdByteLen bytes, zero-fills the rest, and XORs byte i with i. For "12" and a
     * length of 15, the result starts 0x31, 0x33, then 0x02 through 0x0E from the XORed zeros.
     */
    private byte[] hash1(byte[] pwdByte, int pwdByteLen) {
        LogUtil.e(TAG, "hash1 pwdByteLen：" + pwdByteLen);
        byte[] uchBuf = new byte[pwdByteLen];
        for (int i = 0; i < uchBuf.length; i++) {
            uchBuf[i] = 0;
        }
        System.arraycopy(pwdByte, 0, uchBuf, 0, Math.min(pwdByte.length, pwdByteLen));
        for (int i = 0; i < pwdByteLen; i++) {
            uchBuf[i] ^= (byte) i;
        }
        LogUtil.e(TAG, "hash1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * XORs byte i with i + 30. puchIn may not be longer than puchInLen or the copy throws.
     * Continuing the example, 0x31 becomes 0x31 ^ 0x1E = 0x2F.
     */
    public byte[] Transhape1(byte[] puchIn, int puchInLen) {
        LogUtil.e(TAG, "Transhape1 puchIn：" + ByteUtil.bytesToHexString(puchIn));
        LogUtil.e(TAG, "Transhape1 puchInLen：" + puchInLen);
        byte[] uchBuf = new byte[puchInLen];
        for (int i = 0; i < uchBuf.length; i++) {
            uchBuf[i] = 0;
        }
        System.arraycopy(puchIn, 0, uchBuf, 0, puchIn.length);
        for (int i = 0; i < puchInLen; i++) {
            uchBuf[i] ^= (byte) (i + 30);
        }
        LogUtil.e(TAG, "Transhape1 uchBuf：" + ByteUtil.bytesToHexString(uchBuf));
        return uchBuf;
    }

    /**
     * Returns data followed by four MAC bytes, or null if any cipher step fails. data may be at
     * most 23 bytes so that the 0x80 marker fits in 24, and soPIN needs at least eight bytes for
     * the DES key.
     */
    public byte[] getCommandWithMAC(byte[] soPIN, byte[] data) {
        try {
            byte[] command = new byte[data.length + 4];
            System.arraycopy(data, 0, command, 0, data.length);

            //8字节密钥
            byte[] keys8 = new byte[8];
            for (int i = 0; i < keys8.length; i++) {
                keys8[i] = 0;
            }
            System.arraycopy(soPIN, 0, keys8, 0, keys8.length);

            //24字节密钥
            byte[] keys16 = new byte[24];
            for (int i = 0; i < keys16.length; i++) {
                keys16[i] = 0;
            }
            // With a 16-byte soPIN, the key becomes K1 K2 K1: both halves, then the first eight
            // bytes again at offset 16, which two-key triple DES expects.
            System.arraycopy(soPIN, 0, keys16, 0, soPIN.length);
            System.arraycopy(soPIN, 0, keys16, 16, 8);
            //初始化向量：8字节
            byte[] ivByte8 = new byte[8];
            for (int i = 0; i < ivByte8.length; i++) {
                ivByte8[i] = 0;
            }

            byte[] data24 = new byte[24];
            for (int i = 0; i < data24.length; i++) {
                data24[i] = 0;
            }

            System.arraycopy(data, 0, data24, 0, data.length);
            // The 0x80 marker and the zero fill give three full blocks for any data of up to 23
            // bytes.
            data24[data.length] = (byte) 0x80;

            // The first two blocks go to data8 and the last block to data16, despite their names.
            byte[] data8 = new byte[16];
            System.arraycopy(data24, 0, data8, 0, data8.length);


            byte[] data16 = new byte[8];
            System.arraycopy(data24, data8.length, data16, 0, data16.length);

            LogUtil.e(TAG, "getMAC data24：" + ByteUtil.bytesToHexString(data24));

            DESKeySpec dks8 = new DESKeySpec(keys8);
            SecretKeyFactory keyFactory8 = SecretKeyFactory.getInstance("DES");
            SecretKey securekey8 = keyFactory8.generateSecret(dks8);
            Cipher cipher8 = Cipher.getInstance("DES/CBC/NoPadding");
            IvParameterSpec iv8 = new IvParameterSpec(ivByte8);
            cipher8.init(Cipher.ENCRYPT_MODE, securekey8, iv8);
            // DES-CBC with a zero IV over the first two blocks. Because CBC chains, the second
            // output block depends on both blocks.
            byte[] outData8 = cipher8.doFinal(data8);
            LogUtil.e(TAG, "desCBC8 outData：" + ByteUtil.bytesToHexString(outData8));

            DESedeKeySpec dks16 = new DESedeKeySpec(keys16);
            SecretKeyFactory keyFactory16 = SecretKeyFactory.getInstance("DESede");
            SecretKey securekey16 = keyFactory16.generateSecret(dks16);
            Cipher cipher16 = Cipher.getInstance("DESede/CBC/NoPadding");

            byte[] ivByte16 = new byte[8];
            // Using the last DES block as the IV carries the CBC chain into a final triple-DES
            // step over the third block.
            System.arraycopy(outData8, 8, ivByte16, 0, ivByte16.length);
            IvParameterSpec iv16 = new IvParameterSpec(ivByte16);

            cipher16.init(Cipher.ENCRYPT_MODE, securekey16, iv16);
            byte[] outData16 = cipher16.doFinal(data16);
            LogUtil.e(TAG, "desCBC16 outData：" + ByteUtil.bytesToHexString(outData16));

            // Only the first four bytes of the final block become the MAC.
            System.arraycopy(outData16, 0, command, data.length, 4);

            LogUtil.e(TAG, "getCommandWithMAC command：" + ByteUtil.bytesToHexString(command));
            return command;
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
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
