/*
 * Holds two kinds of shared constants: int codes that tag each kind of data packet, and fixed
 * command byte arrays. The codes run consecutively upward from BASE_DEFAULT_TYPE, and numbered
 * variants follow their base operation. Every value is distinct, so a new code must not reuse one.
 * The command arrays use the same eight-byte header as the builder classes: four command bytes, a
 * two-byte data length, then bytes 6–7, which the read and random commands set to the number of
 * bytes asked for.
 */
package com.example.hidsdk.utils;

/**
 * 常量
 */

public class Constants {

    //发送的数据包类型
    public static final int BASE_DEFAULT_TYPE = 0x2710;   //基础默认
    public static final int OPEN_DEV_TYPE = 0x2711;       //打开设备
    public static final int CLOSE_DEV_TYPE = 0x2712;      //关闭设备
    public static final int GET_HID_TYPE = 0x2713;        //获取hid
    public static final int GET_HID_TYPE1 = 0x2714;       //获取hid1
    public static final int GET_HID_TYPE2 = 0x2715;       //获取hid2
    public static final int GET_HID_TYPE3 = 0x2716;       //获取hid3
    public static final int IS_DEV_INIT_TYPE = 0x2717;    //判断设备是否初始化
    public static final int INIT_DEV_TYPE = 0x2718;       //设备初始化
    public static final int LOGIN_TYPE = 0x2719;          //登陆
    public static final int LOGIN_TYPE1 = 0x271a;         //登陆1
    public static final int LOGIN_TYPE2 = 0x271b;         //登陆2
    public static final int LOGOUT_TYPE = 0x271c;         //登出
    public static final int CHANGE_PIN_TYPE = 0x271d;     //修改密码
    public static final int CHANGE_PIN_TYPE1 = 0x271e;    //修改密码1
    public static final int CHANGE_PIN_TYPE2 = 0x271f;    //修改密码2
    public static final int SIGN_TYPE = 0x2720;           //签名
    public static final int VERIFY_TYPE = 0x2721;         //验签
    public static final int GET_PUBKEY_TYPE = 0x2722;     //获取公钥
    public static final int GET_DEVICEID_TYPE = 0x2723;   //获取设备id
    public static final int GET_DEVICETYPE_TYPE = 0x2724; //获取设备类型
    public static final int GET_DEVICETYPE_TYPE1 = 0x2725; //获取设备类型1
    public static final int GET_DEVICETYPE_TYPE2 = 0x2726; //获取设备类型2
    public static final int GET_DEVICETYPE_TYPE3 = 0x2727; //获取设备类型3
    public static final int GET_NAME_TYPE = 0x2728;       //获取名称
    public static final int GET_NAME_TYPE1 = 0x2729;      //获取名称1
    public static final int GET_NAME_TYPE2 = 0x272a;      //获取名称2
    public static final int GET_NAME_TYPE3 = 0x272b;      //获取名称3
    public static final int SET_NAME_TYPE = 0x272c;       //设置名称
    public static final int SET_NAME_TYPE1 = 0x272d;      //设置名称1
    public static final int SET_NAME_TYPE2 = 0x272e;      //设置名称2
    public static final int SET_NAME_TYPE3 = 0x272f;      //设置名称3
    public static final int GET_VERSION_TYPE = 0x2730;    //获取版本
    public static final int SIGN_ED25519_TYPE = 0x2731;   //签名ed25519
    public static final int VERIFY_ED25519_TYPE = 0x2732; //验签ed25519
    public static final int GET_PUBKEY_ED25519_TYPE = 0x2733;   //获取公钥ed25519
    public static final int GET_RANDOM_TYPE = 0x2734;             //获取随机码
    public static final int EXPORT_ROOTKEY_TYPE = 0x2735;         //导出rootkey
    public static final int IMPORT_ROOTKEY_TYPE = 0x2736;         //导入rootkey
    public static final int WRITE_FILE_TYPE = 0x2737;             //写文件
    public static final int WRITE_FILE_TYPE1 = 0x2738;            //写文件1
    public static final int WRITE_FILE_TYPE2 = 0x2739;            //写文件2
    public static final int WRITE_FILE_TYPE3 = 0x273a;            //写文件3
    public static final int READ_FILE_TYPE = 0x273b;              //读文件
    public static final int READ_FILE_TYPE1 = 0x273c;             //读文件1
    public static final int READ_FILE_TYPE2 = 0x273d;             //读文件2
    public static final int READ_FILE_TYPE3 = 0x273e;             //读文件3
    /**
     * The sopin codes form a base value plus three numbered steps, like the other multi-step
     * groups above.
     */
    public static final int CALC_SOPIN_TYPE = 0x273f;             //计算sopin
    public static final int CALC_SOPIN_TYPE1 = 0x2740;            //计算sopin1
    public static final int CALC_SOPIN_TYPE2 = 0x2741;            //计算sopin2
    public static final int CALC_SOPIN_TYPE3 = 0x2742;            //计算sopin3
    public static final int RELOAD_PIN_TYPE = 0x2743;             //重置pin
    public static final int RELOAD_PIN_TYPE1 = 0x2744;            //重置pin1
    public static final int RELOAD_PIN_TYPE2 = 0x2745;            //重置pin2
    public static final int RELOAD_PIN_TYPE3 = 0x2746;            //重置pin3
    /**
     * Sits far above the consecutive run, so adding further consecutive codes will not collide
     * with it.
     */
    public static final int UNKNOW_TYPE = 0x1869f;        //未知

    /**
     * public static final fixes only the reference, and the array contents stay writable. Because
     * every caller shares these arrays, changing a byte changes it for all of them, so they must
     * be treated as read-only.
     */
    public static final byte[] GET_DEVICEID_COMMAND = {(byte) 0x80, (byte) 0xCA, 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x74};//获取设备 ID
    public static final byte[] IS_DEV_INIT_COMMAND = {(byte) 0x80, (byte) 0xCA, 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01};//判断设备是否初始化 ID
    /**
     * Every length byte is zero, so this command carries no data and asks for no reply bytes.
     */
    public static final byte[] INIT_DEV_COMMAND = {(byte) 0x80, (byte) 0xDA, 0x53, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};    //设备初始化命令
    /**
     * Zero-length arrays hold no command bytes. ChangePinUtil.changePin, for example, builds its
     * command from the PINs at call time instead.
     */
    public static final byte[] LOGIN_COMMAND = {};  //登陆命令
    /**
     * Identical to INIT_DEV_COMMAND except for byte 2 (0x00 here, 0x53 there).
     */
    public static final byte[] LOGOUT_COMMAND = {(byte) 0x80, (byte) 0xDA, 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}; //登出命令
    public static final byte[] CHANGE_PIN_COMMAND = {};  //修改PIN码命令
    public static final byte[] SIGN_COMMAND = {};  //设备签名命令
    public static final byte[] VERIFY_COMMAND = {};  //验签命令
    public static final byte[] GET_PUBKEY_COMMAND = {};  //获取公钥令
    public static final byte[] GET_VERSION_COMMAND = {(byte) 0x80, (byte) 0xCA, (byte) 0x0A, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x04}; //获取设备版本命令
    /**
     * Asks for 16 bytes in byte 7, whereas ChangePinUtil.getRandom asks for 8, so the two buffers
     * differ.
     */
    public static final byte[] GET_RANDOM_COMMAND = {(byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x10};    //获取随机码命令

}
