package com.brilario

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.solderex.palmvein.usb.utils.PalmUSBManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The app's USB permission flag: its permission receiver, requestUSBPermission, and the
 * PalmUSBManager callbacks (status, arrival, removal) as Robolectric's UsbManager drives them.
 */
@RunWith(RobolectricTestRunner::class)
class UsbPermissionTest {

    private val app get() = TestSupport.app
    private val usbManager get() = app.getSystemService(Context.USB_SERVICE) as UsbManager

    /** BrilaRioApplication's private flag; it has no accessor. */
    private var hasPermission: Boolean
        get() = ReflectionHelpers.getField(app, "hasUSBPermission")
        set(value) = ReflectionHelpers.setField(app, "hasUSBPermission", value)

    /** Attaches a USB device at [path], with or without this app's permission. */
    private fun attach(permitted: Boolean, path: String = "/dev/bus/usb/001/002"): UsbDevice {
        // UsbDevice.Builder is hidden in the SDK but public in Robolectric's android-all.
        val device = UsbDevice.Builder(
            path, 0x2fe3, 0x0100, 0, 0, 0, "Solderex", "Palm vein scanner", "1.0", emptyArray(),
            "SDPV0000000000001", false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
        return device
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether a permission request made the PendingIntent for [action] (Robolectric's UsbManager keeps no requests). */
    private fun requested(action: String, pkg: String? = null) = PendingIntent.getBroadcast(
        app, 0, Intent(action).setPackage(pkg), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    ) != null

    @Test
    fun grantSetsTheFlagAndDenialLeavesIt() {
        val scanner = attach(permitted = false)
        val answer = { granted: Boolean ->
            broadcast(Intent(APP_ACTION).putExtra(UsbManager.EXTRA_DEVICE, scanner)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        }
        answer(false)
        assertFalse(hasPermission)
        answer(true)
        assertTrue(hasPermission)
        answer(false)
        assertTrue(hasPermission)
    }

    @Test
    fun requestAsksForADeviceWithoutPermissionAndTakesAPermittedOneAsGranted() {
        val scanner = attach(permitted = false)
        hasPermission = true
        app.requestUSBPermission()
        // The SDK asks too and reports "requested" (2), which clears the flag until an answer.
        assertFalse(hasPermission)
        assertTrue(requested(SDK_ACTION, app.packageName))
        assertTrue(requested(APP_ACTION))

        shadowOf(usbManager).addOrUpdateUsbDevice(scanner, true)
        app.requestUSBPermission()
        assertTrue(hasPermission)
    }

    @Test
    fun palmUsbManagerReportsStatusArrivalAndRemoval() {
        val scanner = attach(permitted = true)
        ReflectionHelpers.getField<PalmUSBManager>(app, "palmUSBManager").initUSBPermission()
        assertTrue(hasPermission)

        shadowOf(usbManager).removeUsbDevice(scanner)
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, scanner))
        assertFalse(hasPermission)

        val other = attach(permitted = false, path = "/dev/bus/usb/001/003")
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other))
        assertTrue(requested(APP_ACTION))
    }

    private companion object {
        const val APP_ACTION = "com.brilario.USB_PERMISSION"
        const val SDK_ACTION = "com.solderex.palmvein.USB_PERMISSION"
    }
}
