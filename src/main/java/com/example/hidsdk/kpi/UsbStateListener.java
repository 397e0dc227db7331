package com.example.hidsdk.kpi;

/**
 * Description：USB各种异常及状态事件通知。
 */
public interface UsbStateListener {

    /**
     * 没有找到USB设备
     */
    void onUsbUnFindDevice();

    /**
     * 未获取到USB权限
     */
    void onUsbUnFindPermission();

    /**
     * 未打开USB通道
     */
    void onUsbUnOpenConnChannel();

    /**
     * USB连接成功
     */
    void onUsbConnectSuccess();

    /**
     * USB连接失败
     */
    void onUsbConnectFailed();

    /**
     * 发送消息失败，或者无回复
     */
    void onSendDataFailed(int code);

}
