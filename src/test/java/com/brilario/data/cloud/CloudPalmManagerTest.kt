package com.brilario.data.cloud

import android.app.Application
import com.brilario.rmoz.RmozManager
import com.solderex.palmvein.device.SDPVDeviceAgent
import com.solderex.palmvein.service.ai.SDPVServiceAIAgent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.cloud.CloudPalmServerStub
import stubs.rmoz.RmozNodeStub

/**
 * Each CloudPalmManager call against the cloud palm server stand-in (which pays through the RMOZ
 * node stand-in). Robolectric only for android.util.Base64; a plain Application keeps the app's
 * own start-up out of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudPalmManagerTest {

    private val aliceMnemonic = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    private val bobMnemonic = "zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo wrong"
    private val merchantMnemonic = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    private val offline = RmozManager("http://127.0.0.1", TOKEN, "1")
    private val alice = offline.getKeyPairFromSeed(aliceMnemonic)
    private val bob = offline.getKeyPairFromSeed(bobMnemonic)
    private val merchant = offline.getKeyPairFromSeed(merchantMnemonic).addressRmz

    private lateinit var node: RmozNodeStub
    private lateinit var server: CloudPalmServerStub
    private lateinit var manager: CloudPalmManager

    @Before
    fun startServers() {
        node = RmozNodeStub(TOKEN, mapOf(alice.addressRmz to 10_000L))
        val rmoz = RmozManager("http://127.0.0.1", TOKEN, node.start().toString())
        server = CloudPalmServerStub(rmoz)
        manager = CloudPalmManager(CloudApiClient("http://127.0.0.1:${server.start()}"))
    }

    @After
    fun stopServers() {
        server.stop()
        node.stop()
    }

    /** Registers Alice (palm "alice") and Bob (palm "bob") with two-ROI templates; their palm ids. */
    private suspend fun registerBoth(): Pair<String, String> {
        val alicePalm = manager.registerUser("alice", "Alice", "0500000001", alice.addressRmz,
            alice.publicKeyHex, aliceMnemonic, template("alice")).getOrThrow()
        val bobPalm = manager.registerUser("bob", "Bob", "0500000002", bob.addressRmz,
            bob.publicKeyHex, bobMnemonic, template("bob")).getOrThrow()
        return alicePalm to bobPalm
    }

    /** The server template the SDK makes: ROI images one after another. */
    private fun template(palm: String): ByteArray = roisOf(palm, 2).reduce { a, b -> a + b }

    /**
     * n ROIs (128 x 128) of the named palm as the scanner stand-ins make them: a capture with the
     * palm on the sensor, then hand detection and the palm ROI.
     * TODO(lead): replace with the shared test helper once it exists.
     */
    private fun roisOf(palm: String, n: Int): List<ByteArray> {
        System.setProperty("sdpv.palm", palm)
        try {
            val ai = SDPVServiceAIAgent.getInstance()
            return List(n) {
                val image = ByteArray(400 * 640)
                val captured = SDPVDeviceAgent.getInstance()
                    .sdpv_device_capture_image(HANDLE, image, image.size, IntArray(1), IntArray(1), 0)
                assertEquals(0, captured)
                val rect = IntArray(4)
                assertEquals(0, ai.sdpv_service_detect_roi(HANDLE, image, 400, 640, rect))
                val roi = ByteArray(128 * 128)
                assertEquals(0, ai.sdpv_service_hand_roi(HANDLE, image, 400, 640, roi, rect,
                    IntArray(8), FloatArray(12), IntArray(1), IntArray(1)))
                roi
            }
        } finally {
            System.clearProperty("sdpv.palm")
        }
    }

    @Test
    fun registerUserGivesDistinctPalmIds() = runBlocking {
        val (alicePalm, bobPalm) = registerBoth()
        assertTrue(alicePalm.isNotEmpty())
        assertTrue(alicePalm != bobPalm)
    }

    @Test
    fun authenticateUserFindsTheRegisteredPalm() = runBlocking {
        val (alicePalm, _) = registerBoth()
        val (palmId, user, mnemonic) = manager.authenticateUser(roisOf("alice", 1)[0]).getOrThrow()
        assertEquals(alicePalm, palmId)
        assertEquals("alice", user.userId)
        assertEquals(alice.addressRmz, user.walletAddress)
        assertEquals(aliceMnemonic, mnemonic)
    }

    @Test
    fun authenticateUserFailsForAnUnknownPalm() = runBlocking {
        registerBoth()
        val result = manager.authenticateUser(roisOf("carol", 1)[0])
        assertEquals("No matching palm found", result.exceptionOrNull()?.message)
    }

    @Test
    fun authenticateAndSignPaysFromTheMatchedWallet() = runBlocking {
        registerBoth()
        val response = manager.authenticateAndSign(roisOf("alice", 1)[0], merchant, "12.50",
            memo = "Coffee", terminalId = "SDPV0000000000001").getOrThrow()
        assertEquals("alice", response.user?.userId)
        assertTrue(!response.txId.isNullOrEmpty())
        assertEquals(response.txId, response.txHash)
        assertEquals(1250L, node.balanceOf(merchant))
        assertEquals(10_000L - 1250L, node.balanceOf(alice.addressRmz))
    }

    @Test
    fun getAllUsersListsEveryRegisteredUser() = runBlocking {
        registerBoth()
        val users = manager.getAllUsers().getOrThrow()
        assertEquals(setOf("alice", "bob"), users.map { it.userId }.toSet())
    }

    @Test
    fun getUserGivesTheRegisteredDetails() = runBlocking {
        val (alicePalm, _) = registerBoth()
        val user = manager.getUser("alice").getOrThrow()
        assertEquals(UserInfo("alice", "Alice", alice.addressRmz, alice.publicKeyHex, alicePalm), user)
    }

    @Test
    fun deleteUserRemovesOnlyThatUser() = runBlocking {
        registerBoth()
        assertTrue(manager.deleteUser("bob").getOrThrow())
        assertEquals(listOf("alice"), manager.getAllUsers().getOrThrow().map { it.userId })
    }

    @Test
    fun testConnectionReachesTheServer() = runBlocking {
        assertTrue(manager.testConnection())
    }

    private companion object {
        const val TOKEN = "node-token"

        /** Handle for the stand-ins' calls: any non-zero value (they do not validate it). */
        const val HANDLE = 1L
    }
}
