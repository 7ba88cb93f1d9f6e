/*
 * Takes a payment amount from an on-screen dial pad, checks it against the active merchant stored
 * in preferences, and launches PalmScanActivity in authenticate mode to identify the payer. The
 * scan result comes back through palmScanLauncher. If the server already sent the payment, it is
 * recorded and the success screen opens. Otherwise the app checks the wallet balance, sends an
 * atomic payment from the returned mnemonic, and opens PaymentResultActivity with the outcome.
 * isProcessing is set before the scan and cleared on failure and cancel paths, so a second tap
 * cannot start a second payment while one is in flight.
 */
package com.brilario.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brilario.R
import com.brilario.BrilaRioApplication
import com.brilario.benchmark.MetricsTracker
import com.brilario.data.AuthResult
import com.brilario.databinding.ActivityPaymentBinding
import com.brilario.util.ErrorTranslator
import kotlinx.coroutines.launch
import timber.log.Timber

class PaymentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPaymentBinding
    private lateinit var app: BrilaRioApplication

    /**
     * Re-entry guard for authenticateAndPay. It is cleared by resetPaymentForm, by the
     * server-signed branch and by each catch block, but not after a local success, because the
     * activity finishes then.
     */
    private var isProcessing = false

    // Modern Activity Result API
    private val palmScanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A successful scan is not enough to pay; the AuthResult parcel must also be present.
            val authResult = result.data?.getParcelableExtra<AuthResult>(PalmScanActivity.RESULT_AUTH_RESULT)
            if (authResult != null) {
                processPayment(authResult)
            } else {
                showLoading(false)
                showErrorDialog("Failed to get authentication result")
                resetPaymentForm()
            }
        } else {
            showLoading(false)
            // PalmScanActivity can flag that it already showed its own error, which avoids a
            // second dialog here. When there is no result Intent at all, the flag counts as false
            // and the cancel message is shown.
            val errorShown = result.data?.getBooleanExtra(PalmScanActivity.RESULT_ERROR_SHOWN, false) ?: false
            if (!errorShown) {
                showErrorDialog("Palm authentication cancelled")
            }
            // Only the re-entry guard is cleared, so the user can retry with the amount already
            // entered.
            resetPaymentForm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        app = application as BrilaRioApplication

        setupViews()
    }

    private fun setupViews() {
        binding.btnBack.setOnClickListener { finish() }

        binding.btnAuthenticatePay.setOnClickListener {
            if (validateInputs()) {
                authenticateAndPay()
            }
        }

        setupDialPad()
        // Merchant labels are read once at creation and are not refreshed if preferences change
        // while this screen is open.
        loadActiveMerchant()
    }

    private fun setupDialPad() {
        val digitButtons = listOf(
            binding.btnDialpad0 to "0",
            binding.btnDialpad1 to "1",
            binding.btnDialpad2 to "2",
            binding.btnDialpad3 to "3",
            binding.btnDialpad4 to "4",
            binding.btnDialpad5 to "5",
            binding.btnDialpad6 to "6",
            binding.btnDialpad7 to "7",
            binding.btnDialpad8 to "8",
            binding.btnDialpad9 to "9"
        )

        for ((button, digit) in digitButtons) {
            button.setOnClickListener { appendToAmount(digit) }
        }

        binding.btnDialpadDot.setOnClickListener { appendToAmount(".") }

        binding.btnDialpadDelete.setOnClickListener { deleteLastChar() }
        // Long-press clears the whole amount; returning true consumes the event so a normal click
        // does not also delete a character.
        binding.btnDialpadDelete.setOnLongClickListener {
            binding.etAmount.setText("")
            true
        }
    }

    /**
     * Builds the amount string one key at a time. It allows a single dot and caps input at two
     * decimal places. It also replaces a lone "0" instead of appending, so "05" never appears.
     */
    private fun appendToAmount(s: String) {
        val current = binding.etAmount.text.toString()
        if (s == ".") {
            if (current.contains(".")) return
            // A dot on an empty field becomes "0." so the text always starts with a digit.
            if (current.isEmpty()) {
                binding.etAmount.setText("0.")
                return
            }
        }
        // Max 2 decimal places
        val dotIndex = current.indexOf(".")
        if (dotIndex >= 0 && s != ".") {
            // This count includes the dot itself. For "12.3", length 4 minus index 2 gives 2, so
            // one more digit is allowed ("12.34"). For "12.34" it gives 3, so the key is ignored.
            val decimals = current.length - dotIndex
            if (decimals > 2) return
        }
        // Prevent leading zeros (but allow "0.")
        if (current == "0" && s != ".") {
            binding.etAmount.setText(s)
        } else {
            binding.etAmount.setText(current + s)
        }
    }

    private fun deleteLastChar() {
        val current = binding.etAmount.text.toString()
        if (current.isNotEmpty()) {
            // Removing one character from "0." leaves "0". Nothing happens on an empty field.
            binding.etAmount.setText(current.dropLast(1))
        }
    }

    private fun loadActiveMerchant() {
        val merchantName = app.preferencesManager.getActiveMerchantName()
        val merchantAddress = app.preferencesManager.getActiveMerchantAddress()

        // Real labels are shown only when both name and address are stored; otherwise placeholder
        // text points to Settings.
        if (merchantName != null && merchantAddress != null) {
            binding.tvActiveMerchant.text = merchantName
            binding.tvMerchantAddress.text = merchantAddress
        } else {
            binding.tvActiveMerchant.text = "No active merchant"
            binding.tvMerchantAddress.text = "Select merchant in Settings"
        }
    }

    private fun validateInputs(): Boolean {
        val amount = binding.etAmount.text.toString().trim()
        val merchantAddress = app.preferencesManager.getActiveMerchantAddress()

        // "0." parses to 0.0, so it passes this check and is rejected by the positive-value check
        // below.
        if (amount.isEmpty() || amount.toDoubleOrNull() == null) {
            showErrorDialog("Please enter a valid amount")
            return false
        }

        val amountValue = amount.toDouble()
        if (amountValue <= 0) {
            showErrorDialog("Please enter a valid amount")
            return false
        }

        if (merchantAddress == null) {
            showErrorDialog("Terminal not configured. Please contact staff.")
            return false
        }

        // The address must also pass rmozManager's own format check, not just exist.
        if (!app.rmozManager.isValidAddress(merchantAddress)) {
            showErrorDialog("Terminal configuration error. Please contact staff.")
            return false
        }

        return true
    }

    private fun authenticateAndPay() {
        // Blocks double taps while a scan or payment is already running.
        if (isProcessing) return
        isProcessing = true

        val amount = binding.etAmount.text.toString().trim()
        val merchantAddress = app.preferencesManager.getActiveMerchantAddress()

        // The flag is cleared on this early return, otherwise the button would stay dead.
        if (!app.palmVeinManager.isDeviceConnected()) {
            showErrorDialog("Scanner not connected. Please contact staff.")
            isProcessing = false
            return
        }

        // The amount goes to the scanner as the raw text typed, not as a parsed number. The asset
        // code is fixed.
        val intent = Intent(this, PalmScanActivity::class.java).apply {
            putExtra(PalmScanActivity.EXTRA_MODE, PalmScanActivity.MODE_AUTHENTICATE)
            putExtra(PalmScanActivity.EXTRA_TO_ADDRESS, merchantAddress)
            putExtra(PalmScanActivity.EXTRA_AMOUNT, amount)
            putExtra(PalmScanActivity.EXTRA_ASSET, "RMZ")
        }
        palmScanLauncher.launch(intent)
    }

    private fun processPayment(authResult: AuthResult) {
        // If server already sent the payment, show success directly
        if (authResult.serverSigned) {
            val amount = binding.etAmount.text.toString().toDouble()
            val merchantAddress = app.preferencesManager.getActiveMerchantAddress() ?: ""
            val txId = authResult.txHash ?: authResult.txId ?: ""

            // Save transaction
            app.preferencesManager.saveTransaction(
                txId = txId,
                fromAddress = authResult.walletAddress,
                toAddress = merchantAddress,
                amount = amount,
                note = "RMOZ Pay Transaction",
                userName = authResult.userName
            )

            runOnUiThread {
                showLoading(false)
                showSuccessScreen(txId, amount, merchantAddress)
            }
            MetricsTracker.endFlow("PAYMENT")
            isProcessing = false
            return
        }

        // Local wallet flow
        showLoading(true, getString(R.string.payment_authenticating))
        // This flow is ended by executePayment on success or failure, or by the catch below if an
        // earlier step throws.
        MetricsTracker.beginFlow("PAYMENT")

        lifecycleScope.launch {
            try {
                Timber.d("Processing payment for user: ${authResult.userId}")

                // Check balance before processing payment
                MetricsTracker.beginSpan("balanceCheck")
                showLoading(true, "Checking balance...")
                Timber.d("Fetching balance for address: ${authResult.walletAddress}")

                // A failed balance lookup is turned into an exception, so it reaches the same
                // catch as insufficient funds.
                val balanceResult = app.rmozManager.getBalance(authResult.walletAddress)
                val currentBalance = if (balanceResult.isSuccess) {
                    val balanceInMinorUnits = balanceResult.getOrThrow()
                    // The balance is converted to major units so it can be compared directly with
                    // the typed amount. For example, a balance of 10.0 against an amount of 12.5
                    // throws insufficient funds.
                    val balanceInMajorUnits = app.rmozManager.toMajorUnits(balanceInMinorUnits)
                    Timber.d("Balance fetched successfully: $balanceInMinorUnits halalas = $balanceInMajorUnits SAR")
                    balanceInMajorUnits
                } else {
                    val error = balanceResult.exceptionOrNull()
                    Timber.e(error, "Failed to fetch balance")
                    throw Exception("Failed to fetch balance: ${error?.message ?: "Unknown error"}")
                }

                MetricsTracker.endSpan("balanceCheck")

                val amount = binding.etAmount.text.toString().toDouble()
                if (currentBalance < amount) {
                    throw Exception(getString(R.string.error_insufficient_funds))
                }

                // The merchant address is read again here; if it has been cleared, the payment
                // stops with an error.
                val merchantAddress = app.preferencesManager.getActiveMerchantAddress()
                    ?: throw Exception("No active merchant")

                // Execute atomic payment
                MetricsTracker.beginSpan("executePayment")
                runOnUiThread {
                    showLoading(true, "Processing payment...")
                }
                // executePayment catches its own exceptions, so the catch below only sees failures
                // from the balance, amount and merchant steps.
                executePayment(authResult, merchantAddress, amount)
            } catch (e: Exception) {
                MetricsTracker.endFlow("PAYMENT")
                Timber.e(e, "Payment processing failed")
                // lifecycleScope runs on the main dispatcher, so these view calls are made
                // directly.
                showLoading(false)
                showErrorDialog(ErrorTranslator.translateForPos(e.message))
                isProcessing = false
            }
        }
    }

    /**
     * Converts the amount to minor units, sends it with the payer's mnemonic, and records the
     * transaction on success. Every exception path ends the metrics span and flow and opens the
     * error result screen.
     */
    private suspend fun executePayment(authResult: AuthResult, toAddress: String, amount: Double) {
        try {
            val note = "RMOZ Pay Transaction"
            val amountInMinorUnits = app.rmozManager.toMinorUnits(amount)

            // Without a mnemonic no local signing is possible; the exception goes to the catch
            // below.
            val mnemonic = authResult.mnemonic
                ?: throw Exception("Private key missing")
            val result = app.rmozManager.sendAtomicPayment(
                mnemonic,
                toAddress,
                amountInMinorUnits,
                note
            )

            runOnUiThread { showLoading(false) }

            // onFailure rethrows the error so send failures go through the same catch block as the
            // missing-mnemonic case.
            result.fold(
                onSuccess = { txResult ->
                    MetricsTracker.endSpan("executePayment")
                    MetricsTracker.endFlow("PAYMENT")
                    Timber.d("Payment successful: ${txResult.txId}")

                    // Save transaction
                    app.preferencesManager.saveTransaction(
                        txId = txResult.txId,
                        fromAddress = authResult.walletAddress,
                        toAddress = toAddress,
                        amount = amount,
                        note = note,
                        userName = authResult.userName
                    )

                    runOnUiThread {
                        showSuccessScreen(txResult.txId, amount, toAddress)
                    }
                },
                onFailure = { error ->
                    throw error
                }
            )

        } catch (e: Exception) {
            MetricsTracker.endSpan("executePayment")
            MetricsTracker.endFlow("PAYMENT")
            Timber.e(e, "Payment failed")
            runOnUiThread {
                showLoading(false)
                showErrorScreen(ErrorTranslator.translateForPos(e.message))
            }
            // Only failures reset the guard; success finishes the activity instead.
            isProcessing = false
        }
    }

    /**
     * Opens the result screen and finishes this activity, so Back does not return to a completed
     * payment.
     */
    private fun showSuccessScreen(txId: String, amount: Double, toAddress: String) {
        val intent = Intent(this, PaymentResultActivity::class.java).apply {
            putExtra(PaymentResultActivity.EXTRA_SUCCESS, true)
            putExtra(PaymentResultActivity.EXTRA_TX_ID, txId)
            putExtra(PaymentResultActivity.EXTRA_AMOUNT, amount)
            putExtra(PaymentResultActivity.EXTRA_MERCHANT, toAddress)
        }
        startActivity(intent)
        finish()
    }

    private fun showErrorScreen(message: String?) {
        val intent = Intent(this, PaymentResultActivity::class.java).apply {
            putExtra(PaymentResultActivity.EXTRA_SUCCESS, false)
            putExtra(PaymentResultActivity.EXTRA_ERROR_MESSAGE, message)
        }
        startActivity(intent)
        finish()
    }

    /**
     * The message is also set when hiding the overlay, which resets it to the default loading
     * text.
     */
    private fun showLoading(show: Boolean, message: String = getString(R.string.loading)) {
        binding.loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
        binding.tvLoadingMessage.text = message
    }

    private fun showErrorDialog(message: String?) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton(R.string.btn_ok, null)
            .show()
    }

    /**
     * Clearing the guard is the only reset, so a retry keeps the entered amount.
     */
    private fun resetPaymentForm() {
        isProcessing = false
        // Amount is left unchanged
    }
}
