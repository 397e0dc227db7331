package com.example.hidsdk.hidkpi;

import android.content.Context;

/**
 * Contract for a USB HID key addressed by the device path that findDev returns. init sets up the
 * shared UsbHelper that every other call relies on. The implementation opens the path, exchanges
 * data and closes it within each call, so callers never hold a connection. Arguments are checked
 * before the device is opened, and a bad argument ends the call with Exception. The limits are:
 * PINs 6 to 15 characters, names 1 to 32, key paths 1 to 10 ints. secp256k1 hashes must be exactly
 * 32 bytes and signatures 65. ed25519 messages must be 1 to 4096 bytes, signatures 64, and mode
 * exactly 0xF9. An empty device path is rejected the same way. The two-device calls sync and
 * reloadPIN refuse two paths that are equal when case is ignored. In those two calls, a device
 * answer of unexpected length makes the call return false rather than throw.
 */
public interface CKIY {

    /*
    * 初始化HidSdk
    * */
    void init(Context context);

    /**
     * 查询KEY存在的路径
     * @return 单个 HID 设备 String .例(如：/dev/bus/usb/002/001)
     * @throws Exception
     */
    String findDev() throws Exception;

    /**
     * 查看硬件固件版本
     * @param devPath 设备路径
     * @return byte[] 设备版本号(如：01 04 4A 53 31 31)
     * @throws Exception
     */
    byte[] getVersion(String devPath) throws Exception;

    /**
     * 查看硬件设备ID
     * @param devPath 设备路径
     * @param isHash 0代表取16字节长度的原始deviceID,1代表sha256(deviceID)
     * @return byte[] 设备ID(如：49 D1 8C 44 88 7F 20 43 E7 5F 33 5D 9C C5 D0 D5)
     * @throws Exception
     */
    byte[] getDeviceID(String devPath, int isHash) throws Exception;

    /**
     * 获取硬件类型
     * @param devPath 设备路径
     * @return byte 设备类型
     * @throws Exception
     */
    byte getDeviceType(String devPath) throws Exception;

    /**
     * 获取硬件HID-Host ID
     * @param devPath 设备路径
     * @return byte[] Host ID
     * @throws Exception
     */
    byte[] getHID(String devPath) throws Exception;

    /**
     * 查看硬件名称
     * @param devPath 设备路径
     * @return String 设备名
     * @throws Exception
     */
    String getName(String devPath) throws Exception;

    /**
     * 设置硬件名称
     * @param devPath 设备路径
     * @param name 设备名称（1~32个字符）
     * @return boolean 成功返回 true
     * @throws Exception
     */
    boolean setName(String devPath, String name) throws Exception;

    /**
     * 查询设备是否已经初始化
     * @param devPath 设备路径
     * @return boolean 已初始化返回 true
     * @throws Exception
     */
    boolean isDevInit(String devPath) throws Exception;

    /**
     * 初始化设备
     * @param devPath 设备路径，注意务必是A-KEY
     * @return boolean 成功返回 true
     * @throws Exception
     */
    boolean initDev(String devPath) throws Exception;

    /**
     * 验证 User PIN 值
     * @param devPath 设备路径
     * @param userPIN 用户PIN（6~15个字符）
     * @return int 设备返回的登录结果
     * @throws Exception
     */
    int login(String devPath, String userPIN) throws Exception;

    /**
     * 注销SO或者User
     * @param devPath 设备路径
     * @return boolean 注销成功返回true
     * @throws Exception
     */
    boolean logout(String devPath) throws Exception;

    /**
     * 修改 User PIN
     * @param devPath 设备路径
     * @param oldUserPIN 旧UserPIN（6~15个字符）
     * @param newUserPIN 新UserPIN（6~15个字符）
     * @return int 设备返回的修改结果
     * @throws Exception
     */
    int changePIN(String devPath, String oldUserPIN, String newUserPIN) throws Exception;

    /**
     * 使用私钥为数据生成secp256k1椭圆算法签名
     * @param devPath 设备路径
     * @param path 签名使用的私钥路径
     * @param hash 要签名的数据（32字节）
     * @return byte[] 签名
     * @throws Exception
     */
    byte[] sign_ecdsa_secp256k1(String devPath, int[] path, byte[] hash) throws Exception;


    /**
     * 使用公钥校验数据的签名值，返回结果
     * @param devPath 设备路径
     * @param path 验签公钥所在路径
     * @param hash 签名中的原始的要计算的数据（32字节）
     * @param sign 签名的值（65字节）
     * @return boolean 结果
     * @throws Exception
     */
    boolean verify_ecdsa_secp256k1(String devPath, int[] path, byte[] hash, byte[] sign) throws Exception;

    /**
     * 读取公钥
     * @param devPath 设备路径
     * @param mode 0:仅返回X的长度，1:返回X||Y的长度
     * @param path 公钥所在路径
     * @return byte[] 根据模式的不同返回不同的格式的公钥
     * 0:直接返回公钥(00||x=00||a146b0ef81a66acc48bddfb46a929169256f96f2e32c3c452cc637fbb42f0bb9)
     * 1:直接返回公钥0x04||x||y
     * (x=a146b0ef81a66acc48bddfb46a929169256f96f2e32c3c452cc637fbb42f0bb9||y=ab31b2f213bf028eadc1a50d6b59dcbe3e9f61ca25ac6cf782d00568509fa217),
     */
    byte[] getPubKey_ecdsa_secp256k1(String devPath, int mode, int[] path) throws Exception;

    /**
     * 使用私钥为数据生成ED25519算法签名
     * @param devPath 设备路径
     * @param path 签名使用的私钥路径
     * @param msg 要签名的数据（1~4096字节）
     * @param mode 仅支持 Mode = 0xF9 对sha512后的数据签名
     * @return byte[] 返回64字节签名
     * @throws Exception
     */
    byte[] sign_ed25519(String devPath, int[] path, byte[] msg, byte mode) throws Exception;

    /**
     * 使用公钥校验数据的签名值，返回结果
     * @param devPath 设备路径
     * @param path 验签公钥所在路径
     * @param msg 签名中的原始的要计算的数据（1~4096字节）
     * @param sign 签名的值（64字节）
     * @param mode 仅支持 Mode = 0xF9 对sha512后的数据签名
     * @return boolean
     * @throws Exception
     */
    boolean verify_ed25519(String devPath, int[] path, byte[] msg, byte[] sign, byte mode) throws Exception;

    /**
     * 读取公钥
     * @param devPath 设备路径
     * @param path 公钥所在路径
     * @param mode 仅支持 Mode = 0xF9 对sha512后的数据签名
     * @return byte[] 公钥(如：D8A94690BC1B7802CC1D754A01BCFC6788D25CA28FB525DAF63329B4DFDB6404)
     * @throws Exception
     */
    byte[] getPubKey_ed25519(String devPath, int[] path, byte mode) throws Exception;

    /**
     * 主设备对从设备的同步
     * 要求：主设备已初始化，再进行SYNC操作。
     * @param srcDevPath source设备路径，即主设备路径
     * @param destDevPath destination设备路径，即从设备路径
     * @return boolean 成功返回true
     * @throws Exception
     */
    boolean sync(String srcDevPath, String destDevPath) throws Exception;

    /**
     * User PIN丢失之后不需要Formatdisk，进行的User PIN的重新设置
     * 要求：两个KEY的HID相同，且类型不同。
     * @param srcDevPath 源卡路径（A-Key/C-Key）
     * @param destDevPath 目标卡路径（A-Key/C-Key）
     * @param newUserPIN 新的User PIN码（6~15个字符）
     * @return boolean 设置成功返回true
     * @throws Exception
     */
    boolean reloadPIN(String srcDevPath, String destDevPath, String newUserPIN) throws Exception;

}
