package com.brilario.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.brilario.ScannerTestSupport
import com.brilario.TestSupport
import com.brilario.TestSupport.app
import com.brilario.data.AuthResult
import com.brilario.data.cloud.CloudTestSupport.serverTemplate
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.cloud.CloudPalmServerStub
import stubs.rmoz.RmozNodeStub

/**
 * Cloud authentication in PalmScanActivity against the cloud palm server stand-in (paying through
 * the RMOZ node stand-in), with Alice registered there under a template the SDK made.
 */
@RunWith(RobolectricTestRunner::class)
class PalmScanCloudTest {

    private val aliceMnemonic = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    private lateinit var alice: String
    private lateinit var merchant: String
    private lateinit var node: RmozNodeStub
    private lateinit var server: CloudPalmServerStub

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Both addresses come from seed phrases, so the tests can compare them with the balances
        // the node stub reports.
        alice = app.rmozManager.getKeyPairFromSeed(aliceMnemonic).addressRmz
        merchant = app.rmozManager.getKeyPairFromSeed("zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo wrong").addressRmz
        // Only Alice has a balance, 10,000; the merchant starts at zero, which the exact merchant
        // balance checked later relies on.
        node = RmozNodeStub(TOKEN, mapOf(alice to 10_000L))
        val nodePort = node.start().toString()
        TestSupport.provision {
            putString("rmoz_node_url", "http://127.0.0.1")
            putString("rmoz_api_token", TOKEN)
            putString("rmoz_port", nodePort)
        }
        // Called only after the node URL, token and port are written, so the manager starts with
        // the stub's settings.
        app.initializeRmozManager()
        server = CloudPalmServerStub(app.rmozManager)
        // start() gives the port the server listens on, joined to the loopback address to form the
        // server URL.
        val serverUrl = "http://127.0.0.1:${server.start()}"
        TestSupport.provision {
            putBoolean("cloud_mode_enabled", true)
            putString("server_url", serverUrl)
        }
        app.initializeCloudClient()
        network(internet = true)
        TestSupport.connectScanner()
        runBlocking {
            // Registers Alice with her address, public key, mnemonic and a template from
            // serverTemplate, so a later scan of the alice palm can match on the server;
            // getOrThrow stops setup if registration fails.
            app.cloudPalmManager!!.registerUser("alice", "Alice", "0500000001", alice,
                app.rmozManager.getKeyPairFromSeed(aliceMnemonic).publicKeyHex, aliceMnemonic, serverTemplate("alice"))
        }.getOrThrow()
    }

    @After
    fun tearDown() {
        ScannerTestSupport.present(null)
        server.stop()
        node.stop()
    }

    /** Gives the active network the internet capability, or takes it away. */
    private fun network(internet: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Without NET_CAPABILITY_INTERNET the capabilities set on the active network are empty,
        // which is how the no-network case is made.
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Authenticates [palm] in a PalmScanActivity started with [extras]; its result code and intent. */
    private fun scan(palm: String, vararg extras: Pair<String, String>): Pair<Int, Intent?> {
        ScannerTestSupport.present(palm)
        val intent = Intent(app, PalmScanActivity::class.java)
            .putExtra(PalmScanActivity.EXTRA_MODE, PalmScanActivity.MODE_AUTHENTICATE)
        // Each pair becomes a string extra, so transfer details reach the activity as text, the
        // amount included.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // setup() runs the whole lifecycle in one call; no hook is needed because no test here
        // watches the scan's steps.
        val activity = Robolectric.buildActivity(PalmScanActivity::class.java, intent).setup().get()
        TestSupport.waitUntil { activity.isFinishing }
        return shadowOf(activity).resultCode to shadowOf(activity).resultIntent
    }

    private fun authResult(result: Intent?): AuthResult =
        result!!.getParcelableExtra(PalmScanActivity.RESULT_AUTH_RESULT, AuthResult::class.java)!!

    /**
     * Asserts the same error shape as in local mode, cancelled with RESULT_ERROR_SHOWN set, and
     * returns the message for comparison.
     */
    private fun errorMessage(result: Pair<Int, Intent?>): String? {
        assertEquals(Activity.RESULT_CANCELED, result.first)
        assertTrue(result.second!!.getBooleanExtra(PalmScanActivity.RESULT_ERROR_SHOWN, false))
        return result.second!!.getStringExtra(PalmScanActivity.RESULT_ERROR_MESSAGE)
    }

    @Test
    fun transferIsAuthenticatedAndSignedByTheServer() {
        val (code, result) = scan("alice",
            PalmScanActivity.EXTRA_TO_ADDRESS to merchant, PalmScanActivity.EXTRA_AMOUNT to "12.50")
        assertEquals(Activity.RESULT_OK, code)
        val auth = authResult(result)
        assertEquals("alice", auth.userId)
        assertTrue(auth.serverSigned)
        assertTrue(!auth.txId.isNullOrEmpty())
        // "12.50" moves 1250 units: the merchant ends with 1250 and Alice with 10,000 - 1250 =
        // 8750, the server having signed and returned a transaction id.
        assertEquals(1250L, node.balanceOf(merchant))
        assertEquals(10_000L - 1250L, node.balanceOf(alice))
    }

    @Test
    fun withoutTransferTheKeysComeFromTheReturnedMnemonic() {
        val (code, result) = scan("alice")
        assertEquals(Activity.RESULT_OK, code)
        val auth = authResult(result)
        val keys = app.rmozManager.getKeyPairFromSeed(aliceMnemonic)
        assertEquals(aliceMnemonic, auth.mnemonic)
        assertEquals(keys.addressRmz, auth.walletAddress)
        assertEquals(keys.publicKeyHex, auth.publicKeyHex)
        // Without transfer extras nothing is signed by the server and no balance moves; the
        // address and public key equal those derived locally from the returned mnemonic.
        assertFalse(auth.serverSigned)
        assertEquals(10_000L, node.balanceOf(alice))
    }

    @Test
    fun unknownPalmNoNetworkOrNoServerUrlEndInAnError() {
        // The local mode test expects "No matching palm found" for an unknown palm; here the
        // message comes in its POS wording.
        assertEquals("Palm not recognized. Please try again.", errorMessage(scan("carol")))
        network(internet = false)
        assertEquals(CONNECTION_ISSUE, errorMessage(scan("alice")))
        network(internet = true)
        // Internet is restored first, so only the blank server URL can cause this second
        // connection message.
        TestSupport.provision { putString("server_url", "") }
        assertEquals(CONNECTION_ISSUE, errorMessage(scan("alice")))
    }

    private companion object {
        /**
         * Passed both to the node stub and to the app's settings, so they share one API token.
         */
        const val TOKEN = "node-token"

        /** ErrorTranslator's text for both of NetworkUtils' messages. */
        const val CONNECTION_ISSUE = "Connection issue. Please try again."
    }
}
