// Stand-in for the vendor's SDUSBConnect (the palm-vein SDK's USB connection to the scanner):
// here it only asks Android's UsbManager whether a device is attached.
package com.solderex.palmvein.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * The USB side of the scanner, over {@link UsbManager}. Every getInstance call takes the context
 * it is given, so the UsbManager asked is always the current application's.
 */
public class SDUSBConnect {

    private static SDUSBConnect instance;

    private Context context;

    private SDUSBConnect() {
    }

    public static synchronized SDUSBConnect getInstance(Context context) {
        if (instance == null)
            instance = new SDUSBConnect();
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * @return true while UsbManager lists at least one attached device
     */
    public boolean isDeviceAttached() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager != null && !usbManager.getDeviceList().isEmpty();
    }
}
