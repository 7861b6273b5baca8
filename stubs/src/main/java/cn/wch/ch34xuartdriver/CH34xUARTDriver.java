// Stand-in for the CH34x USB-UART adapter and its maker's driver jar, which no registry serves.
// It works over Android's UsbManager; the adapter's TX is wired back to its RX, so what is written
// comes back to ReadData.
package cn.wch.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

public class CH34xUARTDriver {
    /** WCH's USB vendor id. */
    private static final int VENDOR_ID = 0x1A86;
    /** How long ReadData waits for data, as a USB bulk read with a timeout does. */
    private static final long READ_TIMEOUT_MS = 20;

    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private UsbDeviceConnection connection;
    private final ByteArrayOutputStream loopback = new ByteArrayOutputStream();

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    public boolean UsbFeatureSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Finds and opens the adapter: -1 when none is attached or it can't be opened, -2 when
     * permission is missing (it is then asked for), 0 when open.
     */
    public int ResumeUsbList() {
        UsbDevice adapter = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID) {
                adapter = device;
            }
        }
        if (adapter == null) {
            return -1;
        }
        if (!usbManager.hasPermission(adapter)) {
            Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
            usbManager.requestPermission(adapter,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return -2;
        }
        if (connection == null) {
            connection = usbManager.openDevice(adapter);
        }
        return connection == null ? -1 : 0;
    }

    public boolean UartInit() {
        return connection != null;
    }

    /**
     * Every argument is ignored and nothing is configured, so the result depends only on an open
     * connection. WCH's driver sends these settings to the chip.
     */
    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return connection != null;
    }

    public int WriteData(byte[] buffer, int length) {
        if (connection == null) {
            return -1;
        }
        synchronized (loopback) {
            loopback.write(buffer, 0, length);
            loopback.notifyAll();
        }
        return length;
    }

    public int ReadData(byte[] buffer, int length) {
        synchronized (loopback) {
            if (loopback.size() == 0) {
                try {
                    loopback.wait(READ_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] pending = loopback.toByteArray();
            int count = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, 0, count);
            loopback.reset();
            loopback.write(pending, count, pending.length - count);
            return count;
        }
    }

    public void CloseDevice() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        synchronized (loopback) {
            loopback.reset();
        }
    }
}
