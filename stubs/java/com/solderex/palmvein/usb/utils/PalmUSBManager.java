// Stand-in for the vendor's PalmUSBManager (the palm-vein SDK's USB permission helper): watches
// USB attach/detach broadcasts and asks UsbManager for permission to use attached devices.
package com.solderex.palmvein.usb.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * USB permission helper. Status values given to
 * {@link PalmUSBManagerListener#onCheckPermission(int)}:
 * <ul>
 *     <li>0: every attached device already has permission;</li>
 *     <li>1: the user granted a requested permission;</li>
 *     <li>2: permission was requested for the devices missing it (the answer comes later as 1 or
 *     -2);</li>
 *     <li>-1: no USB device is attached;</li>
 *     <li>-2: the user denied a requested permission.</li>
 * </ul>
 */
public class PalmUSBManager {

    private static final int STATUS_GRANTED = 0;
    private static final int STATUS_GRANTED_BY_USER = 1;
    private static final int STATUS_REQUESTED = 2;
    private static final int STATUS_NO_DEVICE = -1;
    private static final int STATUS_DENIED = -2;

    /**
     * Action of the permission answer broadcast, sent through this class's PendingIntent.
     */
    private static final String ACTION_USB_PERMISSION = "com.solderex.palmvein.USB_PERMISSION";

    private final Context context;
    private final PalmUSBManagerListener listener;

    /**
     * Attach and detach broadcasts come from the system, so this receiver is exported.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onUSBArrived();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                listener.onUSBRemoved();
            }
        }
    };

    /**
     * The permission answer comes through this app's own PendingIntent, so this receiver is not
     * exported.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                listener.onCheckPermission(granted ? STATUS_GRANTED_BY_USER : STATUS_DENIED);
            }
        }
    };

    /**
     * Registers for USB attach/detach broadcasts and for the permission answers.
     */
    public PalmUSBManager(Context context, PalmUSBManagerListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_EXPORTED);
            this.context.registerReceiver(permissionReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(usbReceiver, usbFilter);
            this.context.registerReceiver(permissionReceiver, permissionFilter);
        }
    }

    /**
     * Checks the attached devices and requests permission for each one without it; the status
     * goes to onCheckPermission (0, 2 or -1 here; a requested answer arrives later as 1 or -2).
     */
    public void initUSBPermission() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList().isEmpty()) {
            listener.onCheckPermission(STATUS_NO_DEVICE);
            return;
        }
        boolean requested = false;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device)) {
                // Mutable so the system can add the device and the answer; the package makes the
                // intent explicit, which a mutable PendingIntent needs from Android 14.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
                requested = true;
            }
        }
        listener.onCheckPermission(requested ? STATUS_REQUESTED : STATUS_GRANTED);
    }
}
