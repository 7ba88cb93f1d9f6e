/*
 * Sets up process-wide services at app start: debug logging, a cryptography provider, USB
 * permission handling for the palm vein scanner, the preference-backed managers, optional cloud
 * clients and the metrics tracker, then connects the scanner before onCreate returns. One flag
 * holds USB permission state, updated by the system grant broadcast, the scanner SDK's listener
 * and requestUSBPermission's check of already permitted devices. preferencesManager must be
 * assigned before initializeRmozManager and initializeCloudClient run; both are public and can be
 * called again to rebuild from current preferences.
 */
package com.brilario

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.brilario.benchmark.BenchmarkInitializer
import com.brilario.data.cloud.CloudApiClient
import com.brilario.data.cloud.CloudPalmManager
import com.brilario.data.local.PreferencesManager
import com.brilario.palm.PalmVeinManager
import com.brilario.rmoz.RmozManager
import com.solderex.palmvein.usb.utils.PalmUSBManager
import com.solderex.palmvein.usb.utils.PalmUSBManagerListener

import java.security.Security

import kotlinx.coroutines.runBlocking

import org.spongycastle.jce.provider.BouncyCastleProvider

import timber.log.Timber

/**
 * RMOZ Pay Application
 * Main application class
 */
class BrilaRioApplication : Application() {

    companion object {
        /**
         * Shared by the receiver's filter and the PendingIntent in requestUSBPermission; the two
         * must match or the grant result is never delivered here.
         */
        private const val USB_PERMISSION_ACTION = "com.brilario.USB_PERMISSION"
    }

    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (USB_PERMISSION_ACTION == intent.action) {
                // The typed overload exists only from API 33. The device may be null and is used
                // only for logging.
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
                // A missing extra reads as false, so it counts as a denial; a denial leaves the
                // flag unchanged rather than clearing it.
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (granted) {
                    Timber.d("USB permission granted for device: ${device?.deviceName}")
                    hasUSBPermission = true
                } else {
                    Timber.w("USB permission denied for device: ${device?.deviceName}")
                }
            }
        }
    }

    lateinit var preferencesManager: PreferencesManager
        private set

    lateinit var palmVeinManager: PalmVeinManager
        private set

    lateinit var rmozManager: RmozManager
        private set

    var cloudApiClient: CloudApiClient? = null
        private set

    var cloudPalmManager: CloudPalmManager? = null
        private set

    private var palmUSBManager: PalmUSBManager? = null
    /**
     * Set true by a granted broadcast, by SDK status 0 or 1, or by an already permitted device;
     * set false by any other SDK status or on device removal.
     */
    private var hasUSBPermission = false

    override fun onCreate() {
        super.onCreate()
        
        // Initialize Timber for logging
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }
        
        Timber.d("RMOZ Pay Application started")
        
        // Initialize Spongy Castle security provider
        try {
            // Removing any "BC" provider, then inserting at position 1, makes this provider first
            // for lookups naming no provider; a failure is only logged.
            Security.removeProvider("BC")
            Security.insertProviderAt(BouncyCastleProvider(), 1)
            Timber.d("Spongy Castle security provider initialized")
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize Spongy Castle provider")
        }
        
        // Initialize USB Manager for palm vein scanner permissions
        initializeUSBPermissions()
        
        // Initialize managers
        preferencesManager = PreferencesManager(this)
        palmVeinManager = PalmVeinManager(this)
        // Must follow preferencesManager: these calls read preferences, and reading an unassigned
        // lateinit property throws.
        initializeRmozManager()
        initializeCloudClient()

        // Metrics tracker setup
        BenchmarkInitializer.initialize(this)

        // Connect the scanner before any other palm operation; a failure is logged by the method.
        runBlocking { palmVeinManager.initializeDevice() }

        Timber.d("Application initialized successfully")
    }
    
    /**
     * Initialize USB permissions for palm vein scanner
     */
    private fun initializeUSBPermissions() {
        // Register USB permission receiver so we get callback when user grants access
        val filter = IntentFilter(USB_PERMISSION_ACTION)
        // From API 33 the receiver is not exported; the grant broadcast comes from this app's own
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(usbPermissionReceiver, filter)
        }

        // The SDK reports permission status and attach or detach events here; each attach starts a
        // new permission request.
        palmUSBManager = PalmUSBManager(this, object : PalmUSBManagerListener {
            override fun onCheckPermission(status: Int) {
                hasUSBPermission = (status == 0 || status == 1)
                if (hasUSBPermission) {
                    Timber.d("USB permission granted via SDK (status: $status)")
                } else {
                    Timber.w("USB permission not granted via SDK (status: $status), will try system request")
                }
            }

            override fun onUSBArrived() {
                Timber.d("USB device arrived/attached")
                // Request permission for the newly attached device
                requestUSBPermission()
            }

            override fun onUSBRemoved() {
                Timber.d("USB device removed/detached")
                hasUSBPermission = false
            }
        })
    }

    /**
     * Request USB permission for palm vein scanner
     * Uses both SDK approach and system UsbManager as fallback
     */
    fun requestUSBPermission() {
        // Try SDK approach first
        palmUSBManager?.initUSBPermission()
        
        // Also try system UsbManager approach
        try {
            // The as? cast gives null instead of throwing, skipping the block; any other exception
            // is logged and swallowed.
            val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager
            usbManager?.let { manager ->
                val deviceList = manager.deviceList
                Timber.d("USB devices found: ${deviceList.size}")
                // Every attached device lacking permission gets a request, not only the scanner;
                // map keys are device names.
                deviceList.forEach { (deviceName, device) ->
                    if (!manager.hasPermission(device)) {
                        Timber.d("Requesting USB permission for device: $deviceName (VID=${device.vendorId}, PID=${device.productId})")
                        // From API 31 a PendingIntent must state its mutability; it is mutable so
                        // the system can add the device and grant extras to the broadcast.
                        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        }
                        // Request code 0 and one action give every device the same PendingIntent,
                        // which FLAG_UPDATE_CURRENT updates rather than duplicates.
                        val permissionIntent = PendingIntent.getBroadcast(
                            this,
                            0,
                            Intent(USB_PERMISSION_ACTION),
                            flags
                        )
                        manager.requestPermission(device, permissionIntent)
                    } else {
                        Timber.d("Already have permission for USB device: $deviceName")
                        hasUSBPermission = true
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error requesting USB permission via system UsbManager")
        }
    }

    /**
     * Initialize or re-initialize the cloud API client based on current settings.
     */
    fun initializeCloudClient() {
        // With cloud mode off or an empty URL nothing is assigned, so clients built by an earlier
        // call stay in place.
        if (preferencesManager.isCloudModeEnabled()) {
            val url = preferencesManager.getServerUrl()
            if (url.isNotEmpty()) {
                try {
                    // If CloudApiClient throws, both fields keep old values; if CloudPalmManager
                    // throws, the new client sits beside the old palm manager.
                    cloudApiClient = CloudApiClient(url)
                    cloudPalmManager = CloudPalmManager(cloudApiClient!!)
                    Timber.d("Cloud client initialized: $url")
                } catch (e: Exception) {
                    Timber.e(e, "Failed to initialize cloud client")
                }
            }
        }
    }

    /**
     * Initialize RMOZ manager with saved configuration
     */
    fun initializeRmozManager() {
        try {
            // Any exception reading the three settings or building the manager falls through to
            // the fixed configuration below, so rmozManager is always assigned when this returns.
            val nodeUrl = preferencesManager.getRmozNodeUrl()
            val apiToken = preferencesManager.getRmozApiToken()
            val port = preferencesManager.getRmozPort()
            
            rmozManager = RmozManager(
                apiBaseUrl = nodeUrl,
                apiToken = apiToken,
                port = port
            )
            
            Timber.d("RMOZ manager initialized: $nodeUrl:$port")
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize RMOZ manager, using default configuration")
            // Fallback to default configuration
            rmozManager = RmozManager(
                apiBaseUrl = "http://testnet.example",
                apiToken = "",
                port = "8081"
            )
        }
    }
    
    override fun onTerminate() {
        super.onTerminate()
        try {
            // Unregistering throws if the receiver is not registered; that is ignored so the
            // scanner still shuts down.
            unregisterReceiver(usbPermissionReceiver)
        } catch (_: Exception) { }
        palmVeinManager.terminateDevice()
        Timber.d("Application terminated")
    }
}
