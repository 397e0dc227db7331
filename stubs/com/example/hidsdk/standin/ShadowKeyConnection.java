/*
 * Stand-in: a Robolectric shadow of UsbDeviceConnection (registered in robolectric.properties) that
 * carries the SDK's transfers to the StandInKey plugged in at the connection's device path.
 * Robolectric's own shadow discards controlTransfer's data and treats bulkTransfer as output.
 */
package com.example.hidsdk.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowKeyConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private StandInKey key() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return StandInKey.at(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always true; a real claim can fail.
        return true;
    }

    /** A HID SET_REPORT carries one report to the key. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        StandInKey key = key();
        boolean setReport = requestType == 0x21 && request == 0x09 && value == 0x300;
        // Only a SET_REPORT reaches the key; a real connection sends any request.
        return setReport && key != null && key.send(buffer, length) ? length : -1;
    }

    /** A read of the interrupt IN endpoint waits for the key's next reply. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        StandInKey key = key();
        byte[] reply = key == null ? null : key.receive(timeout);
        if (reply == null) {
            return -1;
        }
        System.arraycopy(reply, 0, buffer, 0, Math.min(length, reply.length));
        // Gives the reply's full length even when it is above length; a real transfer cannot.
        return reply.length;
    }
}
