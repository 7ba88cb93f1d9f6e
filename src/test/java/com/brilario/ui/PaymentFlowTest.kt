package com.brilario.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.view.View
import com.brilario.R
import com.brilario.ScannerTestSupport
import com.brilario.TestSupport
import com.brilario.data.AuthResult
import com.brilario.data.local.PreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.rmoz.RmozNodeStub

/** Payments from PaymentActivity to the RMOZ node stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {

    private val app = TestSupport.app
    private val payerMnemonic = "payer wallet mnemonic for the flow test"
    /**
     * The payer's keys come from its mnemonic on first use; its address is seeded on the node and
     * placed in each AuthResult built below.
     */
    private val payer by lazy { app.rmozManager.getKeyPairFromSeed(payerMnemonic) }
    private val merchant by lazy { app.rmozManager.getKeyPairFromSeed("merchant").addressRmz }
    private lateinit var node: RmozNodeStub
    private lateinit var screen: PaymentActivity

    @Before
    fun terminal() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Only the payer has a balance; the merchant starts at zero, which the merchant balances
        // checked later rely on.
        node = RmozNodeStub("node-token", mapOf(payer.addressRmz to 5_000L))
        val port = node.start()
        TestSupport.provision {
            putString(PreferencesManager.KEY_RMOZ_NODE_URL, "http://127.0.0.1")
            putString(PreferencesManager.KEY_RMOZ_PORT, port.toString())
            putString(PreferencesManager.KEY_RMOZ_API_TOKEN, "node-token")
            putString(PreferencesManager.KEY_ACTIVE_MERCHANT_NAME, "Corner Cafe")
            putString(PreferencesManager.KEY_ACTIVE_MERCHANT_ADDRESS, merchant)
        }
        // Started only after the node settings are written, so the manager uses the stub.
        app.initializeRmozManager()
        TestSupport.connectScanner()
        screen = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        node.stop()
        ScannerTestSupport.present(null)
    }

    /** Types [amount] on the dial pad and presses pay; the palm scan request. */
    private fun pay(amount: String): Intent {
        // Only these characters are mapped; getValue throws for any other, so test amounts are
        // limited to them.
        val keys = mapOf('.' to R.id.btnDialpadDot, '1' to R.id.btnDialpad1, '2' to R.id.btnDialpad2,
            '3' to R.id.btnDialpad3, '4' to R.id.btnDialpad4, '9' to R.id.btnDialpad9)
        amount.forEach { screen.findViewById<View>(keys.getValue(it))!!.performClick() }
        screen.findViewById<View>(R.id.btnAuthenticatePay)!!.performClick()
        // The screen starts the scan for a result; this intent is the request later handed to
        // PalmScanActivity or to receiveResult.
        return shadowOf(screen).nextStartedActivityForResult.intent
    }

    /**
     * Builds the result a scan would return; with txBroadcast false both transaction fields are
     * null and the tests show the payment screen then pays itself, with true they hold "tx-id" and
     * "tx-hash".
     */
    private fun authResult(mnemonic: String? = payerMnemonic, txBroadcast: Boolean = false) = AuthResult(
        "u1", "Payer", payer.addressRmz, payer.publicKeyHex, mnemonic, "palm-1",
        txId = "tx-id".takeIf { txBroadcast }, txHash = "tx-hash".takeIf { txBroadcast }, txBroadcast = txBroadcast
    )

    /** The result screen PaymentActivity opened as it finished. */
    private fun resultScreen(): Intent {
        // The result screen starts as the payment screen finishes, so the wait comes before
        // reading the started intent.
        TestSupport.waitUntil { screen.isFinishing }
        return shadowOf(screen).nextStartedActivity.also {
            assertEquals(PaymentResultActivity::class.java.name, it.component!!.className)
        }
    }

    /**
     * The stored transactions are one text, "[]" when the key is unset, which the tests only
     * search for an id.
     */
    private fun recordedTransactions() = app.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PreferencesManager.KEY_TRANSACTIONS, "[]")!!

    @Test
    fun palmPaymentFromTheLocalWalletMovesTheBalances() {
        ScannerTestSupport.present("payer")
        // Enrolls the payer's palm with null as the first argument and a progress callback that
        // ignores its values, then links the token to user u1.
        val token = runBlocking { app.palmVeinManager.registerPalm(null, { _, _ -> }) }.getOrThrow()
        TestSupport.provisionUser("u1", "Payer", payerMnemonic, token)

        val request = pay("12.34")
        // The payment screen's request is started as it is, so the scan sees the same mode,
        // merchant and amount extras.
        val scan = Robolectric.buildActivity(PalmScanActivity::class.java, request).setup().get()
        TestSupport.waitUntil { scan.isFinishing }
        // The result crosses processes as a parcel, as the system delivers it.
        val parcel = Parcel.obtain()
        shadowOf(scan).resultIntent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Setting the extras class loader lets the AuthResult parcelable be read back from the
        // rebuilt intent.
        val delivered = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(javaClass.classLoader) }
        shadowOf(screen).receiveResult(request, shadowOf(scan).resultCode, delivered)

        val shown = resultScreen()
        assertTrue(shown.getBooleanExtra(PaymentResultActivity.EXTRA_SUCCESS, false))
        assertEquals(12.34, shown.getDoubleExtra(PaymentResultActivity.EXTRA_AMOUNT, 0.0), 0.0)
        // 12.34 is 1,234 units: the payer drops from 5,000 to 3,766 and the merchant gains 1,234.
        assertEquals(5_000L - 1_234L, node.balanceOf(payer.addressRmz))
        assertEquals(1_234L, node.balanceOf(merchant))
        // The id shown on the result screen must appear in the stored transaction list.
        assertTrue(recordedTransactions().contains(shown.getStringExtra(PaymentResultActivity.EXTRA_TX_ID)!!))
    }

    @Test
    fun insufficientBalanceIsShownAndTheFormKept() {
        // "99" is 9,900 units, more than the payer's 5,000.
        shadowOf(screen).receiveResult(pay("99"), Activity.RESULT_OK,
            Intent().putExtra(PalmScanActivity.RESULT_AUTH_RESULT, authResult()))
        // The dialog appears only after the balance is read, so the test waits for it before
        // comparing.
        TestSupport.waitUntil { TestSupport.dialogMessage() != null }
        assertEquals("Insufficient balance.", TestSupport.dialogMessage())
        // A balance found too low keeps the payment screen open with its dialog instead of the
        // failure screen, and the payer's balance is untouched.
        assertFalse(screen.isFinishing)
        assertEquals(5_000L, node.balanceOf(payer.addressRmz))
    }

    @Test
    fun paymentRefusedByTheNodeOpensTheFailureScreen() {
        // The balance is read for the payer's address, but the key signing is another wallet's.
        shadowOf(screen).receiveResult(pay("1"), Activity.RESULT_OK,
            Intent().putExtra(PalmScanActivity.RESULT_AUTH_RESULT, authResult(mnemonic = "another wallet")))
        val shown = resultScreen()
        assertFalse(shown.getBooleanExtra(PaymentResultActivity.EXTRA_SUCCESS, true))
        // A refusal from the node ends on the failure screen with the message, and the merchant
        // receives nothing.
        assertEquals("Insufficient balance.", shown.getStringExtra(PaymentResultActivity.EXTRA_ERROR_MESSAGE))
        assertEquals(0L, node.balanceOf(merchant))
    }

    @Test
    fun paymentTheServerSignedIsRecordedWithoutASecondPayment() {
        shadowOf(screen).receiveResult(pay("3.4"), Activity.RESULT_OK,
            Intent().putExtra(PalmScanActivity.RESULT_AUTH_RESULT, authResult(txBroadcast = true)))
        val shown = resultScreen()
        // The server already broadcast this payment, so the screen shows its hash, not "tx-id".
        assertEquals("tx-hash", shown.getStringExtra(PaymentResultActivity.EXTRA_TX_ID))
        assertEquals(merchant, shown.getStringExtra(PaymentResultActivity.EXTRA_MERCHANT))
        // The payer's balance is unchanged, so no second payment went to the node, while the hash
        // is still recorded.
        assertEquals(5_000L, node.balanceOf(payer.addressRmz))
        assertTrue(recordedTransactions().contains("tx-hash"))
    }
}
