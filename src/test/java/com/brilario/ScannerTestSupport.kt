package com.brilario

import android.app.Application
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.solderex.palmvein.IndexPoolManager
import com.solderex.palmvein.SDPVUnifiedAPI
import com.solderex.palmvein.device.SDPVDeviceAgent
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Puts the scanner SDK stand-ins in the state a valid licence and an attached scanner leave, and
 * lays palms on the simulated sensor.
 */
object ScannerTestSupport {

    /**
     * Starts from fresh SDK singletons, marks the service, AI service and deep model initialised as
     * a valid licence would, places license.dat in app's files directory and attaches a USB device
     * with permission. The test then calls PalmVeinManager.initializeDevice().
     */
    fun beginBehindLicence(app: Application) {
        ReflectionHelpers.setStaticField(SDPVUnifiedAPI::class.java, "control", null)
        ReflectionHelpers.setStaticField(IndexPoolManager::class.java, "instance", null)
        ReflectionHelpers.setStaticField(SDPVDeviceAgent::class.java, "instance", null)

        val api = SDPVUnifiedAPI.getInstance()
        ReflectionHelpers.getField<LongArray>(api.service, "serviceHandle")[0] = 1L
        ReflectionHelpers.getField<LongArray>(api.aiServiceAPI, "serviceHandle")[0] = 1L
        ReflectionHelpers.setField(api.aiServiceAPI, "hasInit", true)
        api.deepDetect.PVM310InitFunc(4)
        ReflectionHelpers.setField(api, "isServiceInit", true)

        File(app.filesDir, "license.dat").writeText("test licence")

        // UsbDevice.Builder is hidden in the SDK but public in Robolectric's android-all.
        val scanner = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x2fe3, 0x0100, 0, 0, 0,
            "Solderex", "Palm vein scanner", "1.0", emptyArray(), "SDPV0000000000001",
            false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usbManager).addOrUpdateUsbDevice(scanner, true)
    }

    /**
     * Lays the named palm on the sensor, or takes the hand away for null. The name "flat" is a
     * palm without texture, which the liveness check rejects.
     */
    fun present(palm: String?) {
        if (palm == null) System.clearProperty("sdpv.palm") else System.setProperty("sdpv.palm", palm)
    }
}
