/*
 * Exercises each CloudPalmManager call against a cloud server stub that pays through a node stub,
 * using templates made by the SDK once the scanner is connected behind the licence. startServers
 * gives every test a fresh setup: the node stub starts with 10,000 minor units on Alice's address,
 * a RmozManager pointed at its port backs the cloud stub, and the manager's client targets the
 * cloud stub's port. stopServers lifts the palm off the sensor and stops both servers. Most tests
 * first register Alice and Bob through registerBoth and then check one call.
 */
package com.brilario.data.cloud

import com.brilario.ScannerTestSupport
import com.brilario.TestSupport
import com.brilario.data.cloud.CloudTestSupport.serverTemplate
import com.brilario.rmoz.RmozManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cloud.CloudPalmServerStub
import stubs.rmoz.RmozNodeStub

/**
 * Each CloudPalmManager call against the cloud palm server stand-in (which pays through the RMOZ
 * node stand-in), with templates and probe features the app's SDK makes behind the licence.
 */
@RunWith(RobolectricTestRunner::class)
class CloudPalmManagerTest {

    private val aliceMnemonic = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    private val bobMnemonic = "zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo wrong"
    private val merchantMnemonic = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    /**
     * Built with port "1", this manager is only used to derive keys and addresses, so it needs no
     * reachable node.
     */
    private val offline = RmozManager("http://127.0.0.1", TOKEN, "1")
    private val alice = offline.getKeyPairFromSeed(aliceMnemonic)
    private val bob = offline.getKeyPairFromSeed(bobMnemonic)
    private val merchant = offline.getKeyPairFromSeed(merchantMnemonic).addressRmz

    private lateinit var node: RmozNodeStub
    private lateinit var server: CloudPalmServerStub
    private lateinit var manager: CloudPalmManager

    @Before
    fun startServers() {
        // This must come first, since serverTemplate relies on the SDK state that connecting
        // behind the licence leaves.
        TestSupport.connectScanner()
        node = RmozNodeStub(TOKEN, mapOf(alice.addressRmz to 10_000L))
        val rmoz = RmozManager("http://127.0.0.1", TOKEN, node.start().toString())
        server = CloudPalmServerStub(rmoz)
        // The client is built after start() because its base URL needs the port the cloud stub was
        // given.
        manager = CloudPalmManager(CloudApiClient("http://127.0.0.1:${server.start()}"))
    }

    @After
    fun stopServers() {
        ScannerTestSupport.present(null)
        server.stop()
        node.stop()
    }

    /** Registers Alice (palm "alice") and Bob (palm "bob") with two-ROI templates; their palm ids. */
    private suspend fun registerBoth(): Pair<String, String> {
        val alicePalm = manager.registerUser("alice", "Alice", "0500000001", alice.addressRmz,
            alice.publicKeyHex, aliceMnemonic, serverTemplate("alice")).getOrThrow()
        val bobPalm = manager.registerUser("bob", "Bob", "0500000002", bob.addressRmz,
            bob.publicKeyHex, bobMnemonic, serverTemplate("bob")).getOrThrow()
        return alicePalm to bobPalm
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
        // Two captures make a probe feature rather than a three-capture template; the server must
        // match it to Alice and return her palm id, user and mnemonic.
        val (palmId, user, mnemonic) = manager.authenticateUser(serverTemplate("alice", 2)).getOrThrow()
        assertEquals(alicePalm, palmId)
        assertEquals("alice", user.userId)
        assertEquals(alice.addressRmz, user.walletAddress)
        assertEquals(aliceMnemonic, mnemonic)
    }

    @Test
    fun authenticateUserFailsForAnUnknownPalm() = runBlocking {
        registerBoth()
        // Carol was never registered, so no stored template matches her probe and the call fails
        // instead of returning a user.
        val result = manager.authenticateUser(serverTemplate("carol", 2))
        assertEquals("No matching palm found", result.exceptionOrNull()?.message)
    }

    @Test
    fun authenticateAndSignPaysFromTheMatchedWallet() = runBlocking {
        registerBoth()
        // The amount is a decimal string: "12.50" reaches the node as 1250 minor units, so the
        // merchant holds 1250 and Alice keeps 10,000 − 1,250 = 8,750.
        val response = manager.authenticateAndSign(serverTemplate("alice", 2), merchant, "12.50",
            memo = "Coffee", terminalId = "SDPV0000000000001").getOrThrow()
        assertEquals("alice", response.user?.userId)
        assertTrue(!response.txId.isNullOrEmpty())
        // The response carries one value as both txId and txHash.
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
        // Deleting Bob returns true, and the list that follows holds only Alice, so no other user
        // is touched.
        assertTrue(manager.deleteUser("bob").getOrThrow())
        assertEquals(listOf("alice"), manager.getAllUsers().getOrThrow().map { it.userId })
    }

    @Test
    fun testConnectionReachesTheServer() = runBlocking {
        assertTrue(manager.testConnection())
    }

    private companion object {
        const val TOKEN = "node-token"
    }
}
