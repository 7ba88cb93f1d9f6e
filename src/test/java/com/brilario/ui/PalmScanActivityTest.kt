package com.brilario.ui

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.brilario.R
import com.brilario.ScannerTestSupport
import com.brilario.TestSupport
import com.brilario.TestSupport.app
import com.brilario.data.AuthResult
import com.brilario.palm.PalmVeinManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * PalmScanActivity enrolling and authenticating (locally) palms laid on the scanner stand-in,
 * behind the licence.
 */
@RunWith(RobolectricTestRunner::class)
class PalmScanActivityTest {

    private val mnemonic = "legal winner thank year wave sausage worth useful legal winner thank yellow"

    @Before
    fun connect() {
        // Every source a MediaPlayer opens reports 100 ms of media and no preparation delay, so
        // any sound the activity plays can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        TestSupport.connectScanner()
    }

    @After
    fun clearPalm() = ScannerTestSupport.present(null)

    /**
     * Runs the scan in [mode] until the activity finishes; [created] sees it before it starts
     * (Robolectric's resume already runs the main looper, and with it most of the scan).
     */
    private fun scan(mode: String, created: (PalmScanActivity) -> Unit = {}): ShadowActivity {
        val intent = Intent(app, PalmScanActivity::class.java).putExtra(PalmScanActivity.EXTRA_MODE, mode)
        val controller = Robolectric.buildActivity(PalmScanActivity::class.java, intent).create()
        val activity = controller.get()
        // Runs after onCreate, so the layout's views can be found, and before start, so a watcher
        // is in place before the first step.
        created(activity)
        controller.start().postCreate(null).resume().visible()
        // Success and error results are both followed by finish, so once isFinishing is true the
        // result code and intent can be read.
        TestSupport.waitUntil { activity.isFinishing }
        return shadowOf(activity)
    }

    /**
     * An error result is RESULT_CANCELED with RESULT_ERROR_SHOWN set, which PaymentActivityTest
     * shows keeps the payment screen from opening a dialog of its own, plus the message text.
     */
    private fun assertError(message: String, scan: ShadowActivity) {
        assertEquals(Activity.RESULT_CANCELED, scan.resultCode)
        assertTrue(scan.resultIntent.getBooleanExtra(PalmScanActivity.RESULT_ERROR_SHOWN, false))
        assertEquals(message, scan.resultIntent.getStringExtra(PalmScanActivity.RESULT_ERROR_MESSAGE))
    }

    @Test
    fun registerEnrollsThePalmInTenStepsAndReturnsItsToken() {
        ScannerTestSupport.present("alice")
        val steps = mutableListOf<String>()
        val scan = scan(PalmScanActivity.MODE_REGISTER) { activity ->
            activity.findViewById<TextView>(R.id.tvScanCount)!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    // Texts without the "Scan" prefix are skipped, and each kept text counts as
                    // one step, so a repeated or missing update breaks the exact list of Scan 1/10
                    // to Scan 10/10 checked below.
                    if (s.startsWith("Scan")) steps += s.toString()
                }
            })
        }
        assertEquals((1..10).map { "Scan $it/10" }, steps)
        assertEquals(Activity.RESULT_OK, scan.resultCode)
        val token = scan.resultIntent.getStringExtra(PalmScanActivity.RESULT_PALM_TOKEN)!!
        val manager = app.palmVeinManager
        assertEquals(1, manager.getPalmCount())
        assertEquals(listOf(token), manager.queryAllPalmTokens().getOrThrow())
        // The manager keeps the last enrolled template, 22528 bytes, and the pool must return the
        // same bytes for the returned token.
        assertEquals(22528, manager.lastEnrolledTemplate!!.size)
        assertArrayEquals(manager.queryTemplate(token).getOrThrow(), manager.lastEnrolledTemplate)

        // A restart: fresh SDK singletons, and the pool reloads from the app's files.
        ScannerTestSupport.beginBehindLicence(app)
        val restarted = PalmVeinManager(app)
        // getOrThrow fails the test if the second manager cannot start the device; only then is
        // its reloaded pool queried.
        runBlocking { restarted.initializeDevice() }.getOrThrow()
        assertEquals(listOf(token), restarted.queryAllPalmTokens().getOrThrow())
    }

    @Test
    fun authenticateFindsTheUserProvisionedForTheMatchingPalm() {
        val manager = app.palmVeinManager
        ScannerTestSupport.present("alice")
        // Alice is enrolled through the manager directly, with a progress callback that ignores
        // both values, so only identification runs in the activity.
        val alice = runBlocking { manager.registerPalm(enrollmentProgress = { _, _ -> }) }.getOrThrow()
        // Links user u1 to Alice's token; the activity finds the user from the token the pool
        // matches, and the Bob case below shows a match alone is not enough.
        TestSupport.provisionUser("u1", "Alice", mnemonic, alice)
        val scan = scan(PalmScanActivity.MODE_AUTHENTICATE)
        assertEquals(Activity.RESULT_OK, scan.resultCode)
        val auth = scan.resultIntent.getParcelableExtra(PalmScanActivity.RESULT_AUTH_RESULT, AuthResult::class.java)!!
        val wallet = app.rmozManager.getKeyPairFromSeed(mnemonic).addressRmz
        assertEquals(listOf("u1", "Alice", wallet, mnemonic, alice),
            listOf(auth.userId, auth.userName, auth.walletAddress, auth.mnemonic, auth.palmToken))

        ScannerTestSupport.present("carol")
        // Carol was never enrolled, so the pool has no match for her palm.
        assertError("No matching palm found", scan(PalmScanActivity.MODE_AUTHENTICATE))

        // Bob is enrolled, but no user is provisioned for his token.
        ScannerTestSupport.present("bob")
        runBlocking { manager.registerPalm(enrollmentProgress = { _, _ -> }) }.getOrThrow()
        assertError("User not found", scan(PalmScanActivity.MODE_AUTHENTICATE))
    }
}
