/*
 * Tests what RmozManager does on its own (key derivation, address checks, conversion between major
 * and minor units) through a manager on port "1" that contacts no node. It also tests how node
 * refusals reach the caller, against a node stub started before each test with 1,000 minor units
 * for the payer and stopped after it. Each refusal test checks the message returned and that no
 * balance moved.
 */
package com.brilario.rmoz

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.rmoz.RmozNodeStub

/**
 * RmozManager's key derivation, address check and unit conversion, and the node's refusals as
 * they reach the caller (against the RMOZ node stand-in).
 */
class RmozManagerTest {

    private val payerMnemonic = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    private val merchantMnemonic = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    private val offline = RmozManager(apiBaseUrl = "http://127.0.0.1", apiToken = "", port = "1")
    private val payer = offline.getKeyPairFromSeed(payerMnemonic).addressRmz
    private val merchant = offline.getKeyPairFromSeed(merchantMnemonic).addressRmz

    private lateinit var node: RmozNodeStub
    private lateinit var nodePort: String

    @Before
    fun startNode() {
        node = RmozNodeStub("token", mapOf(payer to 1000L))
        nodePort = node.start().toString()
    }

    @After
    fun stopNode() = node.stop()

    /**
     * Each refusal test builds its own manager, so the token sent can differ from the "token" the
     * stub accepts.
     */
    private fun manager(token: String) = RmozManager(apiBaseUrl = "http://127.0.0.1", apiToken = token, port = nodePort)

    // Keys

    @Test
    fun sameMnemonicGivesSameKeysAndAnotherMnemonicOthers() {
        val first = offline.getKeyPairFromSeed(payerMnemonic)
        assertEquals(first, offline.getKeyPairFromSeed(payerMnemonic))
        assertNotEquals(first.publicKeyHex, offline.getKeyPairFromSeed(merchantMnemonic).publicKeyHex)
        assertNotEquals(first.addressRmz, merchant)
    }

    // Addresses

    @Test
    fun derivedAddressIsValid() = assertTrue(offline.isValidAddress(payer))

    @Test
    fun addressWithOneCharacterChangedIsRefused() {
        // Index 10 becomes 'a', or 'b' if it already was 'a', so exactly one character changes and
        // the address check must refuse it.
        val typo = payer.substring(0, 10) + (if (payer[10] == 'a') 'b' else 'a') + payer.substring(11)
        assertFalse(offline.isValidAddress(typo))
    }

    @Test
    fun emptyAddressIsRefused() = assertFalse(offline.isValidAddress(""))

    // Units

    @Test
    fun unitsConvertWithoutDrift() {
        // 12.34 major units is 1234 minor units, and 1234 converts back to 12.34 with zero
        // tolerance, so each major unit is 100 minor units with no rounding drift.
        assertEquals(1234L, offline.toMinorUnits(12.34))
        assertEquals(12.34, offline.toMajorUnits(1234L), 0.0)
    }

    // Node refusals

    @Test
    fun wrongTokenIsRefused() = runBlocking {
        val result = manager("wrong").sendAtomicPayment(payerMnemonic, merchant, 100L, "note")
        assertEquals("Invalid API token", result.exceptionOrNull()?.message)
        assertEquals(1000L, node.balanceOf(payer))
    }

    @Test
    fun paymentAboveBalanceIsRefused() = runBlocking {
        // 1001 is one more than the payer's 1000; the refusal leaves both the payer's and the
        // merchant's balances unchanged.
        val result = manager("token").sendAtomicPayment(payerMnemonic, merchant, 1001L, "note")
        assertTrue(result.exceptionOrNull()!!.message!!.contains("Insufficient balance"))
        assertEquals(1000L, node.balanceOf(payer))
        assertEquals(0L, node.balanceOf(merchant))
    }
}
