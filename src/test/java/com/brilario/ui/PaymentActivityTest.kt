/*
 * Exercises PaymentActivity without running a scan: the dial pad's editing rules, the checks that
 * refuse payment in a fixed order (amount, merchant settings, merchant address, scanner) and the
 * screen's answers to results of the palm scan it requests. Results are injected with
 * receiveResult against the intent the screen started, and dialogs are read and dismissed through
 * TestSupport and ShadowDialog.
 */
package com.brilario.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import com.brilario.R
import com.brilario.TestSupport
import com.brilario.data.local.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {

    private val app = TestSupport.app
    /**
     * Derived from a seed phrase on first use inside a test; every payment request must target
     * this address.
     */
    private val merchant by lazy { app.rmozManager.getKeyPairFromSeed("merchant").addressRmz }

    private fun open() = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()

    private fun Activity.press(vararg keys: Int) = keys.forEach { findViewById<View>(it)!!.performClick() }

    /**
     * Writes the active merchant's name and address, the two settings whose absence gives the "not
     * configured" refusal.
     */
    private fun provisionMerchant(address: String) = TestSupport.provision {
        putString(PreferencesManager.KEY_ACTIVE_MERCHANT_NAME, "Corner Cafe")
        putString(PreferencesManager.KEY_ACTIVE_MERCHANT_ADDRESS, address)
    }

    @Test
    fun dialPadBuildsTheAmount() {
        val screen = open()
        // A dot on an empty amount gives "0.".
        screen.press(R.id.btnDialpadDot)
        assertEquals("0.", TestSupport.text(screen, R.id.etAmount))
        screen.findViewById<View>(R.id.btnDialpadDelete)!!.performLongClick()
        // Traces to "7.25": the leading zeros do not stay, the second dot is ignored and the 9
        // after two decimals is dropped.
        screen.press(R.id.btnDialpad0, R.id.btnDialpad0, R.id.btnDialpad7, R.id.btnDialpadDot, R.id.btnDialpadDot,
            R.id.btnDialpad2, R.id.btnDialpad5, R.id.btnDialpad9)
        assertEquals("7.25", TestSupport.text(screen, R.id.etAmount))
        // A short press removes one character ("7.25" to "7.2"), a long press clears the amount.
        screen.press(R.id.btnDialpadDelete)
        assertEquals("7.2", TestSupport.text(screen, R.id.etAmount))
        screen.findViewById<View>(R.id.btnDialpadDelete)!!.performLongClick()
        assertEquals("", TestSupport.text(screen, R.id.etAmount))
    }

    @Test
    fun payIsRefusedUntilAmountMerchantAndScannerAreThere() {
        val screen = open()
        fun pay(): String? {
            screen.press(R.id.btnAuthenticatePay)
            // Dismisses each dialog after reading it, so the next call reads the new message and
            // not the previous one.
            return TestSupport.dialogMessage().also { ShadowDialog.getLatestDialog()?.dismiss() }
        }
        assertEquals("Please enter a valid amount", pay())
        screen.press(R.id.btnDialpadDot)
        // "0." is still refused; after the 5 the amount is 0.5, and the merchant check is reached.
        assertEquals("Please enter a valid amount", pay())
        screen.press(R.id.btnDialpad5)
        assertEquals("Terminal not configured. Please contact staff.", pay())
        // Changing the last character gives an address that fails validation, so the configuration
        // error appears instead of the missing-settings one.
        provisionMerchant(merchant.dropLast(1) + "x")
        assertEquals("Terminal configuration error. Please contact staff.", pay())
        provisionMerchant(merchant)
        assertEquals("Scanner not connected. Please contact staff.", pay())
        // None of the refusals started the scan activity.
        assertNull(shadowOf(screen).nextStartedActivityForResult)
    }

    @Test
    fun scanResultsWithoutAPayerKeepTheForm() {
        provisionMerchant(merchant)
        TestSupport.connectScanner()
        val screen = open()
        assertEquals("Corner Cafe", TestSupport.text(screen, R.id.tvActiveMerchant))
        assertEquals(merchant, TestSupport.text(screen, R.id.tvMerchantAddress))
        screen.press(R.id.btnDialpad9)

        fun scan(): Intent {
            screen.press(R.id.btnAuthenticatePay)
            val started = shadowOf(screen).nextStartedActivityForResult
            // The request carries the mode, the merchant address and the amount text as typed.
            assertEquals("authenticate", started.intent.getStringExtra(PalmScanActivity.EXTRA_MODE))
            assertEquals(merchant, started.intent.getStringExtra(PalmScanActivity.EXTRA_TO_ADDRESS))
            assertEquals("9", started.intent.getStringExtra(PalmScanActivity.EXTRA_AMOUNT))
            return started.intent
        }
        shadowOf(screen).receiveResult(scan(), Activity.RESULT_CANCELED, null)
        assertEquals("Palm authentication cancelled", TestSupport.dialogMessage())
        ShadowDialog.getLatestDialog().dismiss()

        // With RESULT_ERROR_SHOWN, as PalmScanActivity sets on its errors, no second dialog
        // appears.
        shadowOf(screen).receiveResult(scan(), Activity.RESULT_CANCELED,
            Intent().putExtra(PalmScanActivity.RESULT_ERROR_SHOWN, true))
        assertNull(TestSupport.dialogMessage())

        // RESULT_OK without an auth result is still an error, and the form stays open with its
        // amount.
        shadowOf(screen).receiveResult(scan(), Activity.RESULT_OK, Intent())
        assertEquals("Failed to get authentication result", TestSupport.dialogMessage())
        assertFalse(screen.isFinishing)
        assertEquals("9", TestSupport.text(screen, R.id.etAmount))
    }
}
