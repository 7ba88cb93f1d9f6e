/*
 * Opens PaymentResultActivity with chosen extras and checks which of its two layouts shows, the
 * texts filled from the extras, and how each button and the back key end the screen. The open
 * helper applies the extras to the intent and runs the whole lifecycle.
 */
package com.brilario.ui

import android.content.Intent
import android.view.View
import com.brilario.R
import com.brilario.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PaymentResultActivityTest {

    @Before
    fun sound() {
        // Every MediaPlayer source reports 100 ms and no preparation delay, so any sound the
        // screen plays can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    private fun open(extras: Intent.() -> Unit) = Robolectric.buildActivity(
        PaymentResultActivity::class.java,
        Intent(TestSupport.app, PaymentResultActivity::class.java).apply(extras)
    ).setup().get()

    @Test
    fun successShowsAmountMerchantAndTxIdAndDoneFinishes() {
        val screen = open {
            putExtra(PaymentResultActivity.EXTRA_SUCCESS, true)
            putExtra(PaymentResultActivity.EXTRA_AMOUNT, 12.5)
            putExtra(PaymentResultActivity.EXTRA_MERCHANT, "RMZmerchant")
            putExtra(PaymentResultActivity.EXTRA_TX_ID, "tx-1")
        }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutSuccess)!!.visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutFailure)!!.visibility)
        // The double 12.5 is shown as "12.5 SAR".
        assertEquals("12.5 SAR", TestSupport.text(screen, R.id.tvAmount))
        assertEquals("RMZmerchant", TestSupport.text(screen, R.id.tvMerchant))
        assertEquals("tx-1", TestSupport.text(screen, R.id.tvTxId))

        // Back leaves the success screen open; only Done finishes it.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.btnDone)!!.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun failureShowsThePosMessageAndRetryFinishes() {
        // Without EXTRA_SUCCESS the failure layout shows, and "Invalid signature" appears as
        // "Please try again.", the text ErrorTranslatorTest expects for a message hitting no
        // keyword.
        val screen = open { putExtra(PaymentResultActivity.EXTRA_ERROR_MESSAGE, "Invalid signature") }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutFailure)!!.visibility)
        assertEquals("Please try again.", TestSupport.text(screen, R.id.tvErrorMessage))
        // With no error message at all, the generic transaction text is shown.
        assertEquals(
            "Transaction could not be completed. Please try again.",
            TestSupport.text(open {}, R.id.tvErrorMessage)
        )
        screen.findViewById<View>(R.id.btnRetry)!!.performClick()
        assertTrue(screen.isFinishing)
    }
}
