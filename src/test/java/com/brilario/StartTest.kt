/*
 * Checks that app start builds the application's managers and that the launcher entry opens the
 * payment screen with no merchant chosen, then that the node and cloud clients are rebuilt from
 * provisioned preferences. The second test runs a node stub and a cloud server stub on loopback
 * ports, writes their addresses into the preference file, and calls the two initialize methods to
 * make the application read them. Both stubs are stopped in a finally block, so a failed assertion
 * does not leave them listening.
 */
package com.brilario

import com.brilario.data.local.PreferencesManager
import com.brilario.ui.PaymentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import stubs.cloud.CloudPalmServerStub
import stubs.rmoz.RmozNodeStub

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = TestSupport.app

    @Test
    fun startBuildsTheManagersAndLaunchesThePaymentScreen() {
        assertNotNull(app.preferencesManager)
        assertNotNull(app.palmVeinManager)
        assertNotNull(app.rmozManager)
        // Cloud mode is off until provisioned, and the licence refuses the scanner here.
        assertNull(app.cloudPalmManager)
        assertTrue(!app.palmVeinManager.isDeviceConnected())

        // The launch intent must name PaymentActivity; setup() then takes the activity through
        // create, start and resume, so its views show their first text.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PaymentActivity::class.java.name, launch.component!!.className)
        val screen = Robolectric.buildActivity(PaymentActivity::class.java, launch).setup().get()
        assertEquals("No active merchant", TestSupport.text(screen, R.id.tvActiveMerchant))
        assertEquals("Select merchant in Settings", TestSupport.text(screen, R.id.tvMerchantAddress))
    }

    @Test
    fun rmozAndCloudClientsFollowTheProvisionedSettings() {
        val payer = app.rmozManager.getKeyPairFromSeed("start payer").addressRmz
        val node = RmozNodeStub("token", mapOf(payer to 500L))
        val cloud = CloudPalmServerStub(app.rmozManager)
        try {
            val nodePort = node.start()
            val cloudPort = cloud.start()
            // Writing the preference file alone changes nothing; only the calls to
            // initializeRmozManager and initializeCloudClient below make the application read the
            // new values.
            TestSupport.provision {
                putString(PreferencesManager.KEY_RMOZ_NODE_URL, "http://127.0.0.1")
                putString(PreferencesManager.KEY_RMOZ_PORT, nodePort.toString())
                putString(PreferencesManager.KEY_RMOZ_API_TOKEN, "token")
                putBoolean(PreferencesManager.KEY_CLOUD_MODE_ENABLED, true)
                putString(PreferencesManager.KEY_SERVER_URL, "http://127.0.0.1:$cloudPort")
            }
            app.initializeRmozManager()
            app.initializeCloudClient()
            // The stub was seeded with 500 for this payer, so reading 500 shows the manager
            // reached nodePort with the right token.
            assertEquals(500L, runBlocking { app.rmozManager.getBalance(payer) }.getOrThrow())
            assertTrue(runBlocking { app.cloudPalmManager!!.testConnection() })

            // A setting that can't be read gives the built-in node.
            TestSupport.provision { putInt(PreferencesManager.KEY_RMOZ_PORT, 1) }
            app.initializeRmozManager()
            assertEquals("http://testnet.example:8081", ReflectionHelpers.getField<String>(app.rmozManager, "nodeUrl"))
        } finally {
            cloud.stop()
            node.stop()
        }
    }
}
