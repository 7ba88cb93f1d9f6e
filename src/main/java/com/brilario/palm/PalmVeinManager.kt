package com.brilario.palm

import android.content.Context
import android.hardware.usb.UsbManager
import com.brilario.benchmark.MetricsTracker
import com.solderex.palmvein.SDPVUnifiedAPI
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Palm Vein Recognition Manager
 * 
 * This class provides a high-level interface for SoldeRex Palm Vein scanner operations:
 * device/service initialization, enrollment, feature extraction, 1:1 verification,
 * 1:N identification and cache pool template management.
 */
class PalmVeinManager(private val context: Context) {
    
    private var _unifiedAPI: SDPVUnifiedAPI? = null
    /**
     * This gates registerPalm, identifyPalm and extractFeature. It is set only at the end of
     * initializeDevice, and cleared by terminateDevice or a failed idle reconnect.
     */
    private var isDeviceInitialized = false
    private var isCacheInitialized = false
    
    // Last captured feature vector (set via setLastCapturedFeature)
    private var lastCapturedFeature: ByteArray? = null
    
    // Last enrolled template (cached from registerPalm)
    @JvmField var lastEnrolledTemplate: ByteArray? = null
    
    // Last activity timestamp for idle detection
    private var lastActivityTime: Long = System.currentTimeMillis()
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private val IDLE_TIMEOUT_MS = 10 * 60 * 1000L // 10 minutes
    
    /**
     * Get the Unified API instance
     */
    @get:JvmName("unifiedAPI") val unifiedAPI: SDPVUnifiedAPI get() = getUnifiedAPI()
    private fun getUnifiedAPI(): SDPVUnifiedAPI {
        // The SDK singleton is fetched lazily on first use. isDeviceConnected relies on
        // _unifiedAPI staying null until then.
        if (_unifiedAPI == null) {
            _unifiedAPI = SDPVUnifiedAPI.getInstance()
        }
        return _unifiedAPI!!
    }
    
    /**
     * Initialize SDK and Device (connect to USB scanner)
     * This MUST be called before any other operations.
     * 
     * Note: If no USB device is connected, this returns a failure without
     * initializing the service or the device.
     */
    suspend fun initializeDevice(): Result<String> = withContext(Dispatchers.IO) {
        try {
            // First, check if USB device is connected
            val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            // Any attached USB device passes this check, not only the scanner. On failure nothing
            // is initialized and no flag changes.
            if (usbManager == null || usbManager.deviceList.isEmpty()) {
                Timber.w("No USB devices connected, skipping scanner initialization")
                return@withContext Result.failure(Exception("No scanner connected. Please connect the palm scanner via USB."))
            }
            
            Timber.d("USB devices found: ${usbManager.deviceList.size}, proceeding with scanner init")
            
            // Tag the initialization span
            MetricsTracker.beginSpan("initializeDevice")
            
            // Initialize Service (software layer)
            Timber.d("Initializing service...")
            val licenseFile = File(context.filesDir, "license.dat")
            // The license is copied from assets only once. After that, later calls reuse the file
            // in filesDir and do not copy it again from assets.
            if (!licenseFile.exists()) {
                Timber.d("Copying license.dat from assets...")
                try {
                    context.assets.open("license.dat").use { input ->
                        FileOutputStream(licenseFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    Timber.d("License file copied to: ${licenseFile.absolutePath}")
                } catch (e: Exception) {
                    Timber.e(e, "Failed to copy license file")
                    return@withContext Result.failure(Exception("Failed to copy license file: ${e.message}"))
                }
            } else {
                Timber.d("License file already exists at: ${licenseFile.absolutePath}")
            }
            
            // The order is service, then device, then cache pool, then model. Each step returns
            // early on failure, so isDeviceInitialized is set only when all four succeed.
            MetricsTracker.beginSpan("initService")
            val serviceResult = getUnifiedAPI().initService(licenseFile.absolutePath)
            MetricsTracker.endSpan("initService")
            if (serviceResult.resultCode != 0) {
                Timber.e("Service init failed: ${serviceResult.messageTip_en}")
                return@withContext Result.failure(Exception(serviceResult.messageTip_en ?: "Service initialization failed"))
            }
            Timber.d("Service initialized: ${serviceResult.data}")
            
            // Initialize Device (hardware connection)
            Timber.d("Initializing device...")
            MetricsTracker.beginSpan("initDevice")
            val deviceResult = getUnifiedAPI().initDevice(context)
            MetricsTracker.endSpan("initDevice")
            if (deviceResult.resultCode != 0) {
                Timber.e("Device init failed: ${deviceResult.messageTip_en}")
                return@withContext Result.failure(Exception(deviceResult.messageTip_en ?: "Device initialization failed"))
            }
            Timber.d("Device initialized: ${deviceResult.data}")
            
            // Initialize cache pool for 1:N recognition
            Timber.d("Initializing cache pool...")
            MetricsTracker.beginSpan("initCachePool")
            // The return value of initCachePool is not checked. Only an exception stops
            // initialization here.
            getUnifiedAPI().initCachePool(context)
            MetricsTracker.endSpan("initCachePool")
            // This is set before the model step, so a model failure leaves the cache flag true
            // while the device flag stays false.
            isCacheInitialized = true
            Timber.d("Cache pool initialized")
            
            // Initialize algorithm/model (required for feature extraction)
            Timber.d("Initializing model/algorithm...")
            MetricsTracker.beginSpan("initModel")
            val modelResult = getUnifiedAPI().initModel()
            MetricsTracker.endSpan("initModel")
            if (modelResult != 0) {
                Timber.e("Model init failed with code: $modelResult")
                return@withContext Result.failure(Exception("Model initialization failed with code: $modelResult"))
            }
            Timber.d("Model initialized successfully")
            
            isDeviceInitialized = true
            MetricsTracker.endSpan("initializeDevice")
            Result.success("Device, service, and algorithm initialized successfully")
        } catch (e: Exception) {
            MetricsTracker.endSpan("initializeDevice")
            Timber.e(e, "Exception during initialization")
            Result.failure(e)
        }
    }
    
    /**
     * Initialize cache pool (required for palm registration/retrieval)
     * This must be called before any palm operations
     */
    suspend fun initializeCachePool(): Result<Unit> = withContext(Dispatchers.IO) {
        // This sets up the cache pool without touching the device, service or model flags. It can
        // be used for template management alone.
        try {
            getUnifiedAPI().initCachePool(context)
            isCacheInitialized = true
            Timber.d("Cache pool initialized")
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Exception during cache pool initialization")
            Result.failure(e)
        }
    }
    
    /**
     * Check if device connection is still valid
     * Silently reconnects if idle for too long
     */
    private suspend fun ensureDeviceReady(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val currentTime = System.currentTimeMillis()
            // lastActivityTime starts at construction and is updated by every successful check.
            // Idle time is therefore measured from the last guarded operation, not from the last
            // real capture.
            val idleTime = currentTime - lastActivityTime
            
            // If idle for too long and the device was initialized, reinitialize device
            if (idleTime > IDLE_TIMEOUT_MS && isDeviceInitialized) {
                // Only the device layer is reconnected after more than 10 minutes idle. Service,
                // cache pool and model are left as they are. A device that was never initialized
                // skips this step entirely.
                Timber.w("Device idle for ${idleTime / 1000}s, reinitializing...")
                
                // Try to terminate existing device first
                try {
                    // Errors from terminating are logged and ignored, so the reconnect is still
                    // tried. The 500 ms sleep holds the IO thread while the device settles.
                    getUnifiedAPI().terminateDevice()
                    Thread.sleep(500) // Brief pause
                } catch (e: Exception) {
                    Timber.e(e, "Error terminating device")
                }
                
                // Reinitialize device
                val deviceResult = getUnifiedAPI().initDevice(context)
                if (deviceResult.resultCode != 0) {
                    Timber.e("Device reinit failed: ${deviceResult.messageTip_en}")
                    // After a failed reconnect the device counts as uninitialized, and
                    // lastActivityTime is not updated. Later operations fail with "Device not
                    // initialized" until initializeDevice succeeds again.
                    isDeviceInitialized = false
                    return@withContext Result.failure(Exception(deviceResult.messageTip_en ?: "Failed to reconnect device"))
                }
                
                Timber.d("Device reconnected successfully")
            }
            
            lastActivityTime = currentTime
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Exception in ensureDeviceReady")
            Result.failure(e)
        }
    }
    
    /**
     * Register (enroll) a palm vein template
     * Runs an [EnrollPalmCaptureTask] that feeds captures to the SDK, whose [PalmEnrollListener]
     * stores the finished template in the cache pool
     * 
     * Automatically reconnects device if idle for too long
     * 
     * @param palmId Unique identifier for the palm (e.g., "user_123")
     * @param enrollmentProgress Callback for enrollment progress (current, total)
     * @param sensorFeedback Optional sensor feedback listener
     * @return Result with the palm token or error
     */
    suspend fun registerPalm(
        palmId: String? = null,
        enrollmentProgress: (Int, Int) -> Unit,
        sensorFeedback: SensorFeedbackListener? = null
    ): Result<String> {
        
        // Ensure device is ready first
        val readyResult = ensureDeviceReady()
        if (readyResult.isFailure) {
            return Result.failure(readyResult.exceptionOrNull() ?: Exception("Device not ready"))
        }
        
        // Results come only through the enroll listener; the capture task feeds it images and
        // reports a timeout or an exception itself.
        return suspendCancellableCoroutine { continuation ->
            if (!isDeviceInitialized) {
                continuation.resume(Result.failure(Exception("Device not initialized")))
            } else {
                // Shared by the SDK listener, the capture task and the cancellation handler. Setting
                // it stops the capture loop at its next check, and only the first result resumes.
                val enrollmentComplete = Ref.BooleanRef()
                getUnifiedAPI().setEnrollListener(
                    PalmEnrollListener(enrollmentComplete, this, continuation, palmId, enrollmentProgress)
                )
                Thread(EnrollPalmCaptureTask(enrollmentComplete, this, sensorFeedback, continuation)).start()
                continuation.invokeOnCancellation(EnrollCancellationHandler(enrollmentComplete, this))
            }
        }
    }
    
    /**
     * Extract palm feature vector for service/API use.
     *
     * Flow:
     *   captureImageEx → detectRoi (collect 2 ROIs) → getFeatureForService
     *
     * Only ONE palm is scanned per method call. detectRoi is only called when
     * captureImageEx returns success, and the ROI is collected exactly once
     * per palm image.
     *
     * @return Result with feature byte array
     */
    suspend fun extractFeature(
        sensorFeedback: SensorFeedbackListener? = null
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            val readyResult = ensureDeviceReady()
            if (readyResult.isFailure) return@withContext Result.failure(readyResult.exceptionOrNull() ?: Exception("Device not ready"))
            // ensureDeviceReady succeeds even for a device that was never initialized, so this
            // separate check is what keeps capture from starting too early.
            if (!isDeviceInitialized) return@withContext Result.failure(Exception("Device not initialized"))

            // Two ROIs from successful captures are combined by getFeatureForService into one
            // feature.
            val requiredRoiCount: Int = 2

            val collectedRois = mutableListOf<ByteArray>()
            var captureCount = 0
            // Each loop ends with a 100 ms sleep, so 60 captures take at least 6 seconds plus the
            // capture time itself.
            val maxCaptures = 60 // ~6 seconds at 100ms interval
            var consecutiveRoiFailures = 0 // Track consecutive detectRoi failures for distance hints

            while (captureCount < maxCaptures) {
                captureCount++
                MetricsTracker.beginSpan("captureImage")
                val captureResult = getUnifiedAPI().captureImageEx()
                MetricsTracker.endSpan("captureImage")
                when (captureResult.resultCode) {
                    0 -> {
                        val imageData = captureResult.data?.image
                        if (imageData != null) {
                            MetricsTracker.beginSpan("detectRoi")
                            val roiResult = getUnifiedAPI().detectRoi(imageData)
                            MetricsTracker.endSpan("detectRoi")
                            if (roiResult.resultCode == 0) {
                                consecutiveRoiFailures = 0
                                val roiData = roiResult.data?.imageRoi
                                if (roiData != null) {
                                    collectedRois.add(roiData)
                                    Timber.d("ROI collected: ${collectedRois.size}/$requiredRoiCount")
                                    
                                    // While collecting, the hint shows the progress count, for
                                    // example "(1/2)" after the first ROI.
                                    if (collectedRois.size < requiredRoiCount) {
                                        sensorFeedback?.onSensorStatus(
                                            SensorStatus(
                                                handPresent = true,
                                                roiDetected = true,
                                                qualityGood = true,
                                                message = "Hold steady... capturing (${collectedRois.size}/$requiredRoiCount)",
                                                distanceState = DistanceState.OPTIMAL
                                            )
                                        )
                                    } else {
                                        sensorFeedback?.onSensorStatus(
                                            SensorStatus(
                                                handPresent = true,
                                                roiDetected = true,
                                                qualityGood = true,
                                                message = "Processing...",
                                                distanceState = DistanceState.OPTIMAL
                                            )
                                        )
                                        MetricsTracker.beginSpan("extractFeature")
                                        val featureResult = getUnifiedAPI().getFeatureForService(collectedRois)
                                        MetricsTracker.endSpan("extractFeature")
                                        if (featureResult.resultCode == 0) {
                                            val featureData = featureResult.data
                                            if (featureData != null) {
                                                Timber.d("Feature extraction successful, size: ${featureData.size}")
                                                return@withContext Result.success(featureData)
                                            }
                                        } else {
                                            Timber.w("getFeatureForService failed: resultCode=${featureResult.resultCode}, msg=${featureResult.messageTip}")
                                        }
                                        // The pair is cleared after any extraction that gives no
                                        // feature, so the next try collects two fresh ROIs. The
                                        // list therefore never holds more than requiredRoiCount
                                        // entries.
                                        collectedRois.clear()
                                    }
                                }
                            } else {
                                // detectRoi failed after successful capture → distance issue
                                consecutiveRoiFailures++
                                collectedRois.clear()
                                // This gives a distance hint from the streak of detectRoi
                                // failures. Failures 1 to 5 in a row report TOO_CLOSE, and the 6th
                                // onward report TOO_FAR. A successful ROI resets the streak to 0.
                                val state = if (consecutiveRoiFailures > 5) DistanceState.TOO_FAR else DistanceState.TOO_CLOSE
                                sensorFeedback?.onSensorStatus(
                                    SensorStatus(
                                        handPresent = true,
                                        roiDetected = false,
                                        qualityGood = false,
                                        message = "Adjust hand position - center your palm",
                                        distanceState = state
                                    )
                                )
                            }
                        }
                    }
                    -1031 -> {
                        // Hand removed or not detected — discard collected ROIs
                        if (collectedRois.isNotEmpty()) {
                            // A missing hand discards a partial pair, so both ROIs passed to
                            // getFeatureForService come from one unbroken placement of the palm.
                            collectedRois.clear()
                        }
                        sensorFeedback?.onSensorStatus(
                            SensorStatus(
                                handPresent = false,
                                roiDetected = false,
                                qualityGood = false,
                                message = "Place your hand above the sensor",
                                distanceState = DistanceState.UNKNOWN
                            )
                        )
                    }
                    else -> {
                        // Distance issue reported by captureImageEx
                        collectedRois.clear()
                        // Any other capture code also drops the partial pair, so a later pair
                        // cannot mix images from before and after the hand moved.
                        sensorFeedback?.onSensorStatus(
                            SensorStatus(
                                handPresent = false,
                                roiDetected = false,
                                qualityGood = false,
                                message = "Move hand slightly away from sensor",
                                distanceState = DistanceState.TOO_CLOSE
                            )
                        )
                    }
                }
                Thread.sleep(100)
            }
            Timber.e("Feature extraction timeout after $maxCaptures attempts")
            Result.failure(Exception("Failed to capture palm. Please try again."))
            
        } catch (e: Exception) {
            Timber.e(e, "Exception during feature extraction")
            Result.failure(e)
        }
    }
    
    /**
     * Verify palm using 1:1 comparison between two feature vectors
     * 
     * @param storedTemplate Previously registered/stored template
     * @param currentFeature Current extracted feature from extractFeature()
     * @return Result indicating if features match
     */
    suspend fun verifyPalm(storedTemplate: ByteArray, currentFeature: ByteArray): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Any non-zero code counts as "no match" and returns success(false). Only an exception
            // gives a failed Result.
            val result = getUnifiedAPI().identifyFeature1_1(currentFeature, storedTemplate)
            if (result.resultCode == 0) {
                Timber.d("Verification successful - match")
                Result.success(true)
            } else {
                Timber.d("Verification failed - no match")
                Result.success(false)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception during verification")
            Result.failure(e)
        }
    }
    
    /**
     * Identify palm using 1:N recognition
     * Runs an [IdentifyPalmCaptureTask] that sends each ROI to the SDK's 1:N identify
     * 
     * @param sensorFeedback Optional sensor feedback listener
     * @return Result with the palm token on a match, success(null) when no palm matched, or error
     */
    suspend fun identifyPalm(
        sensorFeedback: SensorFeedbackListener? = null
    ): Result<String?> {
        // Ensure device is ready first
        // The readiness check suspends on the IO dispatcher, so the calling thread stays free.
        val readyResult = ensureDeviceReady()
        if (readyResult.isFailure) {
            return Result.failure(readyResult.exceptionOrNull() ?: Exception("Device not ready"))
        }
        
        return suspendCancellableCoroutine { continuation ->
            if (!isDeviceInitialized) {
                continuation.resume(Result.failure(Exception("Device not initialized")))
            } else {
                // Shared with the capture task; setting it stops the capture loop at its next check.
                val identificationComplete = Ref.BooleanRef()
                Thread(IdentifyPalmCaptureTask(identificationComplete, this, sensorFeedback, continuation)).start()
                continuation.invokeOnCancellation {
                    // Stop the capture loop
                    identificationComplete.element = true
                    Timber.d("Identification cancelled")
                }
            }
        }
    }
    
    /**
     * Add a template to the cache pool
     * 
     * @param palmId Unique identifier
     * @param template Feature template to store
     * @return Result with palm token or error
     */
    fun addTemplate(palmId: String, template: ByteArray): Result<String> {
        try {
            // The SDK takes the template first and the palmId second. The token it returns is the
            // key for update, delete and query.
            val result = getUnifiedAPI().insertPalm(template, palmId)
            return if (result.resultCode == 0) {
                val palmToken = result.data
                if (palmToken != null) {
                    Timber.d("Template added: $palmToken")
                    Result.success(palmToken)
                } else {
                    Result.failure(Exception("Palm token is null"))
                }
            } else {
                Timber.e("Failed to add template: ${result.messageTip}")
                Result.failure(Exception(result.messageTip ?: "Failed to add template"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception adding template")
            return Result.failure(e)
        }
    }
    
    /**
     * Update a template in the cache pool
     * 
     * @param palmToken Existing palm token to update
     * @param template New feature template for the palm
     * @return Result indicating success or error
     */
    fun updateTemplate(palmToken: String, template: ByteArray): Result<Unit> {
        try {
            val result = getUnifiedAPI().updatePalm(palmToken, template)
            return if (result.resultCode == 0) {
                Timber.d("Template updated: $palmToken")
                Result.success(Unit)
            } else {
                Timber.e("Failed to update template: ${result.messageTip}")
                Result.failure(Exception(result.messageTip ?: "Failed to update template"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception updating template")
            return Result.failure(e)
        }
    }
    
    /**
     * Delete a template from the cache pool
     * 
     * @param palmToken Palm token of template to delete
     * @return Result indicating success or error
     */
    fun deleteTemplate(palmToken: String): Result<Unit> {
        try {
            val result = getUnifiedAPI().removePalm(palmToken)
            return if (result.resultCode == 0) {
                Timber.d("Template deleted: $palmToken")
                Result.success(Unit)
            } else {
                Timber.e("Failed to delete template: ${result.messageTip}")
                Result.failure(Exception(result.messageTip ?: "Failed to delete template"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception deleting template")
            return Result.failure(e)
        }
    }
    
    /**
     * Query a template from the cache pool
     * 
     * @param palmToken Palm token to query
     * @return Result with template byte array or error
     */
    fun queryTemplate(palmToken: String): Result<ByteArray> {
        try {
            val result = getUnifiedAPI().queryPalm(palmToken)
            return if (result.resultCode == 0) {
                val template = result.data
                if (template != null) {
                    Timber.d("Template queried: $palmToken, size: ${template.size}")
                    Result.success(template)
                } else {
                    Result.failure(Exception("Template is null"))
                }
            } else {
                Timber.e("Failed to query template: ${result.messageTip}")
                Result.failure(Exception(result.messageTip ?: "Failed to query template"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception querying template")
            return Result.failure(e)
        }
    }
    
    /**
     * Get all palm tokens in the cache pool
     * 
     * @return Result with list of palm tokens or error
     */
    fun queryAllPalmTokens(): Result<List<String>> {
        try {
            val result = getUnifiedAPI().queryPalmTokens()
            return if (result.resultCode == 0) {
                val tokens = result.data
                if (tokens != null) {
                    Timber.d("Total palm tokens: ${tokens.size}")
                    Result.success(tokens.toList())
                } else {
                    // Null token data counts as an empty pool, not as an error.
                    Result.success(emptyList())
                }
            } else {
                Timber.e("Failed to query palm tokens: ${result.messageTip}")
                Result.failure(Exception(result.messageTip ?: "Failed to query palm tokens"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception querying palm tokens")
            return Result.failure(e)
        }
    }
    
    /**
     * Get the current palm count in the cache pool
     * 
     * @return Number of templates in the cache pool
     */
    fun getPalmCount(): Int {
        return try {
            // Returns 0 on exception, the same value as an empty pool.
            getUnifiedAPI().palmsCount
        } catch (e: Exception) {
            Timber.e(e, "Exception getting palm count")
            0
        }
    }
    
    /**
     * Clear all templates from the cache pool
     * 
     * @return Result indicating success or error
     */
    fun clearAllTemplates(): Result<Unit> {
        try {
            val result = getUnifiedAPI().clearCachePool()
            return if (result.resultCode == 0) {
                Timber.d("All templates cleared")
                Result.success(Unit)
            } else {
                Timber.e("Failed to clear templates: ${result.messageTip}")
                Result.failure(Exception(result.messageTip ?: "Failed to clear templates"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception clearing templates")
            return Result.failure(e)
        }
    }
    
    /**
     * Get device firmware version
     */
    suspend fun getFirmwareVersion(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val result = getUnifiedAPI().firmwareVersion
            if (result.resultCode == 0) {
                // Null data still counts as success, with the text "Unknown".
                val version = result.data ?: "Unknown"
                Timber.d("Firmware version: $version")
                Result.success(version)
            } else {
                Result.failure(Exception(result.messageTip_en ?: "Failed to get firmware version"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception getting firmware version")
            Result.failure(e)
        }
    }
    
    /**
     * Get device serial number
     */
    suspend fun getSerialNumber(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val result = getUnifiedAPI().serialNumber
            if (result.resultCode == 0) {
                // Null data still counts as success, with the text "Unknown".
                val serialNumber = result.data ?: "Unknown"
                Timber.d("Serial number: $serialNumber")
                Result.success(serialNumber)
            } else {
                Result.failure(Exception(result.messageTip_en ?: "Failed to get serial number"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception getting serial number")
            Result.failure(e)
        }
    }
    
    /**
     * Check if device is connected
     */
    fun isDeviceConnected(): Boolean {
        return try {
            // Before the first API use this returns false without touching the SDK.
            if (_unifiedAPI != null) {
                getUnifiedAPI().isDeviceConnect
            } else {
                false
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception checking device connection")
            false
        }
    }
    
    /**
     * Get SDK version
     */
    fun getSDKVersion(): String {
        return try {
            SDPVUnifiedAPI.getSDKVersion()
        } catch (e: Exception) {
            Timber.e(e, "Exception getting SDK version")
            "Unknown"
        }
    }
    
    /**
     * Control LED lights
     * 
     * @param color LED color value
     * @param durationMs Duration in milliseconds
     * @return Result indicating success or error
     */
    suspend fun controlLED(color: Int, durationMs: Long): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val result = getUnifiedAPI().lightLed(color, durationMs)
            if (result.resultCode == 0) {
                Timber.d("LED controlled: color=$color, duration=$durationMs")
                Result.success(Unit)
            } else {
                Result.failure(Exception(result.messageTip_en ?: "Failed to control LED"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception controlling LED")
            Result.failure(e)
        }
    }
    
    /**
     * Get the last captured feature vector
     */
    fun getLastCapturedFeature(): ByteArray? = lastCapturedFeature
    
    /**
     * Set the last captured feature vector
     */
    fun setLastCapturedFeature(feature: ByteArray) {
        // This is set only by callers. extractFeature does not store its result here.
        lastCapturedFeature = feature
    }
    
    /**
     * Get the last enrolled template
     */
    fun getLastEnrolledTemplate(): ByteArray? = lastEnrolledTemplate
    
    /**
     * Clear the last enrolled template
     */
    fun clearLastEnrolledTemplate() {
        lastEnrolledTemplate = null
    }
    
    /**
     * Clear the last captured feature
     */
    fun clearLastCapturedFeature() {
        lastCapturedFeature = null
    }
    
    /**
     * Terminate device connection
     */
    fun terminateDevice() {
        try {
            getUnifiedAPI().terminateDevice()
            // The flag is cleared only when terminateDevice does not throw.
            isDeviceInitialized = false
            Timber.d("Device terminated")
        } catch (e: Exception) {
            Timber.e(e, "Exception terminating device")
        }
    }
    
    /**
     * Terminate service
     */
    fun terminateService() {
        try {
            // The device flag is left unchanged, so a later operation may still pass the
            // isDeviceInitialized check.
            getUnifiedAPI().terminateService()
            Timber.d("Service terminated")
        } catch (e: Exception) {
            Timber.e(e, "Exception terminating service")
        }
    }
}
