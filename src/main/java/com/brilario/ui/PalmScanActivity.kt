/*
 * Runs a full-screen palm-vein capture screen that either enrolls a new palm or authenticates one,
 * then hands the outcome back to the calling activity as a result intent. onCreate reads the mode
 * and optional transfer fields from the launching intent, and after a one-second delay
 * startScanning launches a coroutine into enrollment or authentication, with authentication going
 * to a cloud server or to local storage depending on a preference. Sensor and enrollment-progress
 * callbacks are posted to the UI thread with runOnUiThread, where they update the hand icon,
 * status text, counters and scan-line animation. Each flow ends in completeScan or showError,
 * which clear isScanning, stop the scan line and post a delayed finish with RESULT_OK or
 * RESULT_CANCELED. onDestroy releases animators, media players and every pending handler callback.
 */
package com.brilario.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.brilario.R
import com.brilario.BrilaRioApplication
import com.brilario.benchmark.MetricsTracker
import com.brilario.data.AuthResult
import com.brilario.databinding.ActivityPalmScanBinding
import com.brilario.palm.SensorFeedbackListener
import com.brilario.palm.SensorStatus
import com.brilario.util.ErrorTranslator
import com.brilario.util.NetworkUtils
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Palm Scan Activity with hand, blinking arrows and scan line animation.
 * Handles palm enrollment and local or cloud authentication.
 */
class PalmScanActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view work, so every later access assumes onCreate has
     * already run.
     */
    private lateinit var binding: ActivityPalmScanBinding
    /**
     * Shared application instance that supplies palmVeinManager, preferencesManager, rmozManager
     * and the cloud client; only the cloud client is created from here, and only lazily.
     */
    private lateinit var app: BrilaRioApplication

    /**
     * Decides which flow starts, which metrics flow ends, the completion message and whether an
     * AuthResult is returned; any value other than MODE_REGISTER takes the authentication path.
     */
    private var scanMode: String = MODE_REGISTER
    /**
     * Set from the enrollment step number, or to 1 after a successful authentication, and returned
     * to the caller as RESULT_SCAN_COUNT.
     */
    private var scanCount = 0
    /**
     * Overwritten in onCreate before setupViews first displays it, so this initial value is never
     * shown.
     */
    private var maxScans = 4

    // Transfer details
    private var toAddress: String? = null
    /**
     * Kept as the received string and passed unchanged to the server; the cloud path signs a
     * transfer only when both this and toAddress are non-empty.
     */
    private var amount: String? = null
    private var asset: String? = null
    private var memo: String? = null
    /**
     * Built by whichever authentication path succeeds and attached to the result only in
     * authenticate mode, and only when non-null.
     */
    private var authResult: AuthResult? = null
    /**
     * Holds the token from registerPalm or the matched palm id; it is put in the result intent
     * even when null.
     */
    private var palmToken: String? = null
    private var terminalId: String? = null  // Sensor serial number

    // Animation
    private var scanLineAnimator: ValueAnimator? = null
    /**
     * Runs for the whole life of the activity and is stopped only in onDestroy.
     */
    private var arrowAnimator: ValueAnimator? = null
    /**
     * True from startScanning until completeScan, showError or onDestroy; sensor updates and the
     * delayed status reset are ignored while it is false.
     */
    private var isScanning = false

    // Audio
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Kept apart from mediaPlayer so the beep and the success sound can overlap.
     */
    private var beepPlayer: MediaPlayer? = null

    // Handler for delayed operations
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Extra keys the caller uses to launch this screen and to read its result.
     */
    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_TO_ADDRESS = "to_address"
        const val EXTRA_AMOUNT = "amount"
        const val EXTRA_ASSET = "asset"
        const val EXTRA_MEMO = "memo"
        const val MODE_REGISTER = "register"
        const val MODE_AUTHENTICATE = "authenticate"

        // Result keys
        const val RESULT_PALM_TOKEN = "palm_token"
        const val RESULT_SCAN_COUNT = "scan_count"
        const val RESULT_AUTH_RESULT = "auth_result"
        // Set to true only on the error path, alongside the message that was displayed on screen.
        const val RESULT_ERROR_SHOWN = "error_shown"
        const val RESULT_ERROR_MESSAGE = "error_message"
    }

    /**
     * Sensor feedback listener to update UI during scanning
     * Shows different icons based on scan state:
     * - Green: ROI detected and quality good (hand in correct position)
     * - Red: otherwise
     */
    private val sensorFeedback = object : SensorFeedbackListener {
        // May be invoked off the main thread, so all view changes are posted to the UI thread.
        override fun onSensorStatus(status: SensorStatus) {
            runOnUiThread {
                // Drops callbacks that arrive after completion or an error, so a late status
                // cannot overwrite the final icon and message.
                if (!isScanning) return@runOnUiThread

                // Update hand icon based on sensor status
                when {
                    // ROI detected and quality is good - Green
                    status.qualityGood && status.roiDetected -> {
                        binding.ivHandIcon.setImageResource(R.drawable.ic_hand_green)
                        updateStatusText(status.message, Color.WHITE)
                    }
                    // Palm detected but ROI not found - Red (wrong position)
                    status.handPresent -> {
                        binding.ivHandIcon.setImageResource(R.drawable.ic_hand_red)
                        updateStatusText(status.message, Color.WHITE)
                    }
                    // No palm detected - Red
                    else -> {
                        binding.ivHandIcon.setImageResource(R.drawable.ic_hand_red)
                        updateStatusText(status.message, Color.WHITE)
                    }
                }
            }
        }
    }

    /**
     * Order matters: views are bound and the mode and maxScans are read before setupViews shows
     * the progress text and the countdown starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full screen
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()

        binding = ActivityPalmScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The cast throws ClassCastException unless the manifest's application class is
        // BrilaRioApplication.
        app = application as BrilaRioApplication

        // Get mode from intent
        scanMode = intent.getStringExtra(EXTRA_MODE) ?: MODE_REGISTER
        // Registration: the SDK's 10 enroll samples, Authentication/Extract: 1 sample
        maxScans = if (scanMode == MODE_REGISTER) 10 else 1
        // These extras may be absent and stay null; only the cloud authentication path reads them.
        toAddress = intent.getStringExtra(EXTRA_TO_ADDRESS)
        amount = intent.getStringExtra(EXTRA_AMOUNT)
        asset = intent.getStringExtra(EXTRA_ASSET)
        memo = intent.getStringExtra(EXTRA_MEMO)

        setupViews()
        startPreparationCountdown()
    }

    private fun setupViews() {
        // Cancelling returns RESULT_CANCELED with no data, unlike the error path, which attaches
        // RESULT_ERROR_SHOWN and the message.
        binding.btnCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // Start arrow blinking
        startArrowAnimation()

        // Update initial progress
        updateScanProgress()

        // Set initial status
        updateStatusText("Preparing...", Color.WHITE)
    }

    /**
     * Fades both arrows between half and full opacity, 800 ms each way, reversing forever.
     */
    private fun startArrowAnimation() {
        // Arrow blinking animation, cancelled in onDestroy
        arrowAnimator = ValueAnimator.ofFloat(0.5f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener {
                val value = it.animatedValue as Float
                binding.ivArrowLeft.alpha = value
                binding.ivArrowRight.alpha = value
            }
            start()
        }
    }

    /**
     * The one-second post is removed by onDestroy if the screen closes before it fires.
     */
    private fun startPreparationCountdown() {
        binding.tvStatus.text = "Get ready..."
        handler.postDelayed({
            binding.tvStatus.text = "Position hand ABOVE sensor"
            startScanning()
        }, 1000)
    }

    /**
     * isScanning is set before the flow launches so the first sensor callbacks are shown;
     * scanCount is still 0 here, so the first scan-line animation runs from 0 to 0.
     */
    private fun startScanning() {
        isScanning = true
        updateStatusText("Position hand ABOVE sensor", Color.WHITE)
        startScanLineAnimation()

        if (scanMode == MODE_REGISTER) {
            startPalmEnrollment()
        } else {
            startPalmAuthentication()
        }
    }

    private fun startPalmEnrollment() {
        // Start performance metrics
        MetricsTracker.beginFlow("ENROLLMENT")

        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch {
            try {
                // No palm token given: the cache pool assigns one
                val result = app.palmVeinManager.registerPalm(
                    null,
                    enrollmentProgress = { step, total ->
                        runOnUiThread {
                            // With total 10, step 3 shows "Scan 3/10" and 30%, then the scan line
                            // animates from 20 to 30; on the final step no success flash or new
                            // animation runs, and completeScan takes over once the result returns.
                            scanCount = step
                            updateScanProgress()
                            if (step < total) {
                                showScanSuccess()
                                startScanLineAnimation()
                            }
                        }
                    },
                    sensorFeedback = sensorFeedback
                )

                // The token is saved before the UI post so completeScan can put it in the result
                // intent.
                result.onSuccess { token ->
                    palmToken = token
                    runOnUiThread {
                        completeScan()
                    }
                }.onFailure { error ->
                    runOnUiThread {
                        val errorMessage = ErrorTranslator.translateForUser(error.message)
                        showError(errorMessage)
                    }
                }

            } catch (e: Exception) {
                // Exceptions thrown by registerPalm, rather than returned as a failed Result, end
                // up here with the same on-screen outcome.
                Timber.e(e, "Exception during enrollment")
                runOnUiThread {
                    showError(ErrorTranslator.translateForUser(e.message))
                }
            }
        }
    }

    private fun startPalmAuthentication() {
        // Start performance metrics
        MetricsTracker.beginFlow("AUTHENTICATION")

        lifecycleScope.launch {
            try {
                // Check if cloud mode is enabled
                val isCloudMode = app.preferencesManager.isCloudModeEnabled()
                // Records which authentication mode was taken inside the current metrics flow.
                MetricsTracker.mark("authMode:${if (isCloudMode) "cloud" else "local"}")

                if (isCloudMode) {
                    authenticateWithCloud()
                } else {
                    authenticateLocally()
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception during authentication")
                runOnUiThread {
                    showError(ErrorTranslator.translateForUser(e.message))
                }
            }
        }
    }

    /**
     * Authenticate using Cloud server
     * 1. Extract feature from palm (local sensor operation)
     * 2. With a transfer target: authenticate and sign on the server in one call
     * 3. Otherwise: authenticate only and derive keys locally
     */
    private suspend fun authenticateWithCloud() {
        try {
            // Check network requirements with detailed diagnostics
            val networkError = NetworkUtils.checkCloudModeRequirements(this@PalmScanActivity, app.preferencesManager)
            // A non-null value names the unmet requirement; throwing it sends it through the
            // single catch below to the screen.
            if (networkError != null) {
                throw Exception(networkError)
            }

            // Ensure cloud client is initialized
            if (app.cloudPalmManager == null) {
                // If initialization still leaves the client null, the elvis below throws with a
                // settings hint.
                app.initializeCloudClient()
            }
            val cloudPalmManager = app.cloudPalmManager
                ?: throw Exception("Cloud client not initialized. Please check server URL in Settings.")

            // Step 1: Extract feature from palm
            val extractResult = app.palmVeinManager.extractFeature(sensorFeedback)
            // A failed Result is turned into a thrown exception, so every failure in this method
            // reaches the same catch.
            if (!extractResult.isSuccess) {
                val error = extractResult.exceptionOrNull()
                throw Exception("Failed to extract palm feature: ${error?.message}")
            }
            val feature = extractResult.getOrNull()
                ?: throw Exception("Failed to extract palm feature")

            // Cache the captured feature
            app.palmVeinManager.setLastCapturedFeature(feature)
            // Whether the serial lookup throws or returns a failure, the result is null and
            // authentication goes on without a terminal id.
            terminalId = try {
                app.palmVeinManager.getSerialNumber().getOrNull()
            } catch (e: Exception) {
                null
            }

            // Step 2/3: Authentication
            val to = toAddress
            val amt = amount
            // Both are needed: with a destination set but amount empty, the flow falls back to
            // authenticate-only.
            if (!to.isNullOrEmpty() && !amt.isNullOrEmpty()) {
                // Single network call: authenticate-and-sign
                val result = cloudPalmManager.authenticateAndSign(
                    feature,
                    to,
                    amt,
                    asset,
                    memo,
                    terminalId
                )
                // onSuccess and onFailure are inline, so a throw inside either lambda leaves this
                // method for the outer catch, and the success post below runs only when nothing
                // threw. A missing server publicKeyHex becomes an empty string, and no mnemonic is
                // kept because signing happened on the server.
                result.onSuccess { response ->
                    val userInfo = response.user
                        ?: throw Exception("User info missing")
                    authResult = AuthResult(
                        userId = userInfo.userId,
                        userName = userInfo.name,
                        walletAddress = userInfo.walletAddress,
                        publicKeyHex = userInfo.publicKeyHex ?: "",
                        mnemonic = null,
                        palmToken = userInfo.palmId,
                        txId = response.txId,
                        txHash = response.txHash,
                        txBroadcast = true
                    )
                    palmToken = userInfo.palmId
                    // Authentication is a single capture, so the result reports one scan.
                    scanCount = 1
                }.onFailure { error ->
                    throw Exception("Authenticate-and-sign failed: ${error.message}")
                }
            } else {
                // Fallback: authenticate-only, then derive keys locally
                val result = cloudPalmManager.authenticateUser(feature, terminalId = terminalId)
                // Destructures the success value by component order into palm id, user info and
                // mnemonic.
                result.onSuccess { (palmId, userInfo, mnemonic) ->
                    Timber.d("Cloud authentication successful: ${userInfo.userId}")

                    // Derive keys locally using mnemonic received from authentication
                    val keyPair = app.rmozManager.getKeyPairFromSeed(mnemonic)
                    val publicKeyHex = keyPair.publicKeyHex
                    val walletAddress = keyPair.addressRmz

                    authResult = AuthResult(
                        userId = userInfo.userId,
                        userName = userInfo.name,
                        walletAddress = walletAddress,
                        publicKeyHex = publicKeyHex,
                        mnemonic = mnemonic,
                        palmToken = palmId
                    )
                    palmToken = palmId
                    scanCount = 1
                }.onFailure { error ->
                    throw Exception("Authentication failed: ${error.message}")
                }
            }

            // Success
            runOnUiThread {
                playBeepSound()
                completeScan()
            }

        } catch (e: Exception) {
            Timber.e(e, "Cloud authentication error")
            runOnUiThread {
                showError(ErrorTranslator.translateForUser(e.message))
            }
        }
    }

    /**
     * Authenticate using local SDK
     */
    private suspend fun authenticateLocally() {
        // Matches the palm on the device, then rebuilds the user's wallet data from stored
        // preferences.
        try {
            val result = app.palmVeinManager.identifyPalm(sensorFeedback)

            // Exactly one of onSuccess or onFailure runs, so each outcome shows a single message
            // or completion.
            result.onSuccess { matchedPalmToken ->
                if (matchedPalmToken != null) {
                    // Get user info from preferences
                    val userId = app.preferencesManager.getUserByPalmId(matchedPalmToken)
                    // The palm id must map to a user id, and that user must still exist.
                    if (userId != null && app.preferencesManager.userExists(userId)) {
                        val userName = app.preferencesManager.getUserName(userId) ?: "Unknown"
                        val walletAddress = app.preferencesManager.getWalletAddress(userId)
                        val publicKeyHex = app.preferencesManager.getPublicKeyHex(userId)
                        val mnemonic = app.preferencesManager.getMnemonic(userId)

                        // Wallet address, public key and mnemonic are all required; only the name
                        // falls back to "Unknown".
                        if (walletAddress != null && publicKeyHex != null && mnemonic != null) {
                            // Store auth result
                            authResult = AuthResult(
                                userId = userId,
                                userName = userName,
                                walletAddress = walletAddress,
                                publicKeyHex = publicKeyHex,
                                mnemonic = mnemonic,
                                palmToken = matchedPalmToken
                            )
                            palmToken = matchedPalmToken
                            scanCount = 1

                            // Success
                            runOnUiThread {
                                playBeepSound()
                                completeScan()
                            }
                        } else {
                            runOnUiThread { showError("Wallet not found") }
                        }
                    } else {
                        runOnUiThread { showError("User not found") }
                    }
                } else {
                    // A successful identify call with a null token means the palm matched no enrolled
                    // user.
                    runOnUiThread { showError("No matching palm found") }
                }
            }

            result.onFailure { error ->
                runOnUiThread {
                    showError(ErrorTranslator.translateForUser(error.message))
                }
            }

        } catch (e: Exception) {
            Timber.e(e, "Local authentication error")
            runOnUiThread {
                showError(ErrorTranslator.translateForUser(e.message))
            }
        }
    }

    /**
     * Any running scan-line animation is cancelled first, so two animators never move the line at
     * once.
     */
    private fun startScanLineAnimation() {
        // Each scan covers 1/maxScans of the bar: of 10 scans, scan 2 animates 10 to 20 and scan
        // 10 animates 90 to 100. Before the first step reports, scanCount is 0 and both ends are 0.
        val startProgress = if (scanCount == 0) 0f else (scanCount - 1) * 100f / maxScans
        val endProgress = scanCount * 100f / maxScans

        scanLineAnimator?.cancel()
        scanLineAnimator = ValueAnimator.ofFloat(startProgress, endProgress).apply {
            duration = 2000
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedValue as Float
                // Height is read on every frame; before layout it is 0, and the line is not moved
                // until the container has a size.
                val handHeight = binding.handContainer.height
                if (handHeight > 0) {
                    binding.scanLine.translationY = handHeight * progress / 100f
                }
                // This animated percentage overwrites the integer value written by
                // updateScanProgress.
                binding.tvProgress.text = "${progress.toInt()}%"
            }
            start()
        }
    }

    /**
     * Flashes a green hand after each enrollment capture, then restores the prompt one second
     * later.
     */
    private fun showScanSuccess() {
        // Change hand icon to green
        binding.ivHandIcon.setImageResource(R.drawable.ic_hand_green)
        updateStatusText("Scan captured!", Color.WHITE)

        // Reset for next scan
        handler.postDelayed({
            // Restores the prompt only while scanning continues with captures left, so a
            // completion or error inside that second is not overwritten.
            if (isScanning && scanCount < maxScans) {
                updateStatusText("Position your hand", Color.WHITE)
            }
        }, 1000)
    }

    /**
     * Called on the UI thread once a flow succeeds; it closes the metrics flow, plays the final
     * animation and sound, and returns RESULT_OK.
     */
    private fun completeScan() {
        isScanning = false
        // Stopping the progress animator keeps it from fighting the final sweep below.
        scanLineAnimator?.cancel()

        // End performance metrics flow
        if (scanMode == MODE_REGISTER) {
            MetricsTracker.endFlow("ENROLLMENT")
        } else {
            MetricsTracker.endFlow("AUTHENTICATION")
        }

        // Move scan line down (complete)
        ValueAnimator.ofFloat(0f, 100f).apply {
            duration = 1000
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedValue as Float
                val handHeight = binding.handContainer.height
                if (handHeight > 0) {
                    binding.scanLine.translationY = handHeight * progress / 100f
                }
            }
            start()
        }

        val completeMessage = if (scanMode == MODE_REGISTER) "Registration Complete!" else "Authentication Successful!"
        updateStatusText(completeMessage, Color.WHITE)
        binding.tvProgress.text = "100%"
        binding.tvScanCount.text = "Complete"

        // Play success sound
        playSuccessSound()

        // Return result
        handler.postDelayed({
            val resultIntent = Intent().apply {
                putExtra(RESULT_PALM_TOKEN, palmToken)
                putExtra(RESULT_SCAN_COUNT, scanCount)
                if (scanMode == MODE_AUTHENTICATE) {
                    // This compiles only because AuthResult is Parcelable or Serializable, the
                    // types putExtra accepts.
                    authResult?.let { putExtra(RESULT_AUTH_RESULT, it) }
                }
            }
            setResult(RESULT_OK, resultIntent)
            finish()
        }, 2000)
    }

    /**
     * Stops scanning, shows the message in red-hand state and returns RESULT_CANCELED after three
     * seconds so the user can read it.
     */
    private fun showError(message: String) {
        isScanning = false
        scanLineAnimator?.cancel()
        binding.ivHandIcon.setImageResource(R.drawable.ic_hand_red)
        updateStatusText(message, Color.WHITE)

        // Finish with error after delay
        handler.postDelayed({
            val resultIntent = Intent().apply {
                putExtra(RESULT_ERROR_SHOWN, true)
                putExtra(RESULT_ERROR_MESSAGE, message)
            }
            setResult(RESULT_CANCELED, resultIntent)
            finish()
        }, 3000)
    }

    /**
     * Integer percentage, truncated: 3 of 10 shows 30%, 1 of 3 shows 33%; a zero maxScans shows 0%
     * rather than dividing by zero.
     */
    private fun updateScanProgress() {
        binding.tvScanCount.text = "Scan $scanCount/$maxScans"

        // Calculate progress percentage based on scanCount/maxScans ratio
        val progressPercentage = if (maxScans > 0) (scanCount * 100) / maxScans else 0
        binding.tvProgress.text = "$progressPercentage%"
    }

    /**
     * Every caller in this class passes Color.WHITE.
     */
    private fun updateStatusText(text: String, color: Int) {
        binding.tvStatus.text = text
        binding.tvStatus.setTextColor(color)
    }

    /**
     * MediaPlayer.create returns null when it cannot create a player, and the safe calls then skip
     * start; playback failures are only logged.
     */
    private fun playBeepSound() {
        try {
            // The beep has its own player, so the success sound that follows does not cut it off.
            // The previous beep is released before a new one starts.
            beepPlayer?.release()
            beepPlayer = MediaPlayer.create(this, R.raw.beep)
            beepPlayer?.start()
        } catch (e: Exception) {
            Timber.e(e, "Failed to play beep sound")
        }
    }

    /**
     * Releases any earlier success player before creating a new one, so only one is held at a
     * time.
     */
    private fun playSuccessSound() {
        try {
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(this, R.raw.success)
            mediaPlayer?.start()
        } catch (e: Exception) {
            Timber.e(e, "Failed to play success sound")
        }
    }

    /**
     * Also clears isScanning and removes every pending handler post, so no delayed finish or
     * status update runs after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        isScanning = false
        scanLineAnimator?.cancel()
        arrowAnimator?.cancel()
        mediaPlayer?.release()
        beepPlayer?.release()
        handler.removeCallbacksAndMessages(null)
    }
}
