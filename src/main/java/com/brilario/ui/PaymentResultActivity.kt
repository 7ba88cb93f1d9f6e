/*
 * Shows a payment's outcome from intent extras. A boolean extra picks one of two panels. The
 * success panel shows the amount, merchant and transaction id and plays a sound. The failure panel
 * shows an error message shortened by ErrorTranslator.translateForPos. Both buttons close the
 * screen, and back presses are ignored, so the buttons are the only way out.
 */
package com.brilario.ui

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.brilario.R
import com.brilario.databinding.ActivityPaymentResultBinding
import com.brilario.util.ErrorTranslator

class PaymentResultActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPaymentResultBinding

    companion object {
        const val EXTRA_SUCCESS = "extra_success"
        const val EXTRA_TX_ID = "extra_tx_id"
        const val EXTRA_AMOUNT = "extra_amount"
        const val EXTRA_MERCHANT = "extra_merchant"
        const val EXTRA_ERROR_MESSAGE = "extra_error_message"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra reads as false, so the failure panel is shown.
        val isSuccess = intent.getBooleanExtra(EXTRA_SUCCESS, false)
        
        if (isSuccess) {
            showSuccess()
        } else {
            showFailure()
        }
        
        setupListeners()
    }
    
    private fun showSuccess() {
        // Missing extras become empty text or 0.0; for example, an amount of 12.5 is shown as
        // "12.5 SAR".
        val txId = intent.getStringExtra(EXTRA_TX_ID) ?: ""
        val amount = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)
        val merchant = intent.getStringExtra(EXTRA_MERCHANT) ?: ""
        
        // Play success sound
        playSuccessSound()
        
        binding.layoutSuccess.visibility = View.VISIBLE
        binding.layoutFailure.visibility = View.GONE
        
        binding.tvAmount.text = "$amount SAR"
        binding.tvMerchant.text = merchant
        binding.tvTxId.text = txId
    }
    
    private fun showFailure() {
        // The default message passes through unchanged in translate, then matches "failed", so it
        // shows "Transaction could not be completed. Please try again."
        val errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE) ?: "Payment failed"
        
        // Translate error message for POS display
        val translatedMessage = ErrorTranslator.translateForPos(errorMessage)
        
        binding.layoutSuccess.visibility = View.GONE
        binding.layoutFailure.visibility = View.VISIBLE
        
        binding.tvErrorMessage.text = translatedMessage
    }
    
    private fun setupListeners() {
        binding.btnDone.setOnClickListener {
            finish()
        }
        
        // Retry behaves exactly like Done: it only closes this screen.
        binding.btnRetry.setOnClickListener {
            finish()
        }
    }
    
    override fun onBackPressed() {
        // Disable back button
    }
    
    private fun playSuccessSound() {
        try {
            // create returns null when the player cannot be made, which skips both calls; the
            // player is released after one playback.
            val mediaPlayer = MediaPlayer.create(this, R.raw.success)
            mediaPlayer?.setOnCompletionListener {
                it.release()
            }
            mediaPlayer?.start()
        } catch (e: Exception) {
            // Ignore playback errors
        }
    }
}
