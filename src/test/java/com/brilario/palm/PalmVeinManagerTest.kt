/*
 * Tests PalmVeinManager as the application holds it, with palms laid on the simulated sensor
 * through a system property. The first test connects the scanner and works in order through
 * features, enrolment, template storage, verification, device info and teardown. The second checks
 * refusals before initializeDevice and the capture limit when no hand is present. The last two run
 * identification and enrolment off the test thread, checking that the main looper is freed during
 * a reconnect and that cancelling stops capturing. clearPalm removes the hand after each test, so
 * no palm carries into the next.
 */
package com.brilario.palm

import android.os.Looper
import com.brilario.ScannerTestSupport
import com.brilario.TestSupport
import com.solderex.palmvein.device.SDPVDeviceAgent
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * PalmVeinManager as the app holds it, on palms laid on the scanner stand-in behind the licence:
 * its SDK calls, the refusal before initializeDevice, the no-hand limits and cancellation.
 */
@RunWith(RobolectricTestRunner::class)
class PalmVeinManagerTest {

    /**
     * A getter, so each read takes the manager of the application Robolectric set up for the
     * current test.
     */
    private val manager get() = TestSupport.app.palmVeinManager

    @After
    fun clearPalm() = ScannerTestSupport.present(null)

    private suspend fun enroll(palm: String): String {
        ScannerTestSupport.present(palm)
        // The palm stays on the sensor for every capture of the enrolment; progress reports are
        // ignored here.
        return manager.registerPalm(enrollmentProgress = { _, _ -> }).getOrThrow()
    }

    private suspend fun feature(palm: String): ByteArray {
        ScannerTestSupport.present(palm)
        return manager.extractFeature().getOrThrow()
    }

    /** Images the scanner has captured so far (with a hand on it). */
    private fun captures(): Int = ReflectionHelpers.getField(SDPVDeviceAgent.getInstance(), "captureCount")

    /**
     * Null means the manager has removed its enrolment listener from the SDK.
     */
    private fun enrollListener(): Any? = ReflectionHelpers.getField(manager.unifiedAPI, "enrollListener")

    @Test
    fun managesTemplatesAndTheDeviceOnEnrolledPalms(): Unit = runBlocking {
        TestSupport.connectScanner()
        val aliceFeature = feature("alice")
        val bobFeature = feature("bob")
        // A live feature from extractFeature is 16384 bytes long.
        assertEquals(16384, aliceFeature.size)
        val alice = enroll("alice")
        val bob = enroll("bob")
        val aliceTemplate = manager.queryTemplate(alice).getOrThrow()
        val bobTemplate = manager.queryTemplate(bob).getOrThrow()
        // The template of the most recent enrolment, Bob's, is what getLastEnrolledTemplate keeps.
        assertArrayEquals(bobTemplate, manager.getLastEnrolledTemplate())
        // Stored template first, live feature second: the argument order verifyPalm passes on.
        assertTrue(manager.verifyPalm(aliceTemplate, aliceFeature).getOrThrow())
        assertFalse(manager.verifyPalm(aliceTemplate, bobFeature).getOrThrow())

        assertEquals("copy", manager.addTemplate("copy", aliceTemplate).getOrThrow())
        // Adding under a token that is already stored fails, so reusing a token needs
        // updateTemplate or a delete first.
        assertTrue(manager.addTemplate("copy", aliceTemplate).isFailure)
        manager.updateTemplate("copy", bobTemplate).getOrThrow()
        assertArrayEquals(bobTemplate, manager.queryTemplate("copy").getOrThrow())
        // Tokens come back in the order they were stored: the two enrolments, then "copy".
        assertEquals(listOf(alice, bob, "copy"), manager.queryAllPalmTokens().getOrThrow())
        assertEquals(3, manager.getPalmCount())
        manager.deleteTemplate("copy").getOrThrow()
        assertTrue(manager.queryTemplate("copy").isFailure)
        // Once "copy" is deleted, querying, deleting or updating it again fails rather than
        // succeeding silently.
        assertTrue(manager.deleteTemplate("copy").isFailure)
        assertTrue(manager.updateTemplate("copy", bobTemplate).isFailure)
        manager.clearAllTemplates().getOrThrow()
        assertEquals(0, manager.getPalmCount())

        assertEquals("FW-1.0.0", manager.getFirmwareVersion().getOrThrow())
        assertEquals("SDPV0000000000001", manager.getSerialNumber().getOrThrow())
        assertEquals("2.3.2.322.4_20251128", manager.getSDKVersion())
        manager.controlLED(2, 100).getOrThrow()
        manager.setLastCapturedFeature(aliceFeature)
        assertArrayEquals(aliceFeature, manager.getLastCapturedFeature())
        manager.clearLastCapturedFeature()
        manager.clearLastEnrolledTemplate()
        assertNull(manager.getLastCapturedFeature() ?: manager.getLastEnrolledTemplate())

        assertTrue(manager.isDeviceConnected())
        manager.terminateDevice()
        // After terminateDevice, calls that need the scanner fail with "Device not initialized",
        // while verifyPalm still runs until terminateService.
        assertFalse(manager.isDeviceConnected())
        assertEquals("Device not initialized", manager.extractFeature().exceptionOrNull()?.message)
        assertTrue(manager.controlLED(2, 100).isFailure)
        // Without the service no feature is extracted, so nothing verifies.
        manager.terminateService()
        assertFalse(manager.verifyPalm(aliceTemplate, aliceFeature).getOrThrow())
    }

    @Test
    fun refusesBeforeInitializeAndTimesOutWithoutAHand(): Unit = runBlocking {
        // The app's own initializeDevice was refused at the licence.
        assertEquals("Device not initialized", manager.registerPalm(enrollmentProgress = { _, _ -> }).exceptionOrNull()?.message)
        assertEquals("Device not initialized", manager.identifyPalm().exceptionOrNull()?.message)
        assertEquals("Device not initialized", manager.extractFeature().exceptionOrNull()?.message)

        TestSupport.connectScanner()
        // With the scanner connected but no palm on it, identification ends in a timeout rather
        // than waiting on.
        assertEquals("Identification timeout", manager.identifyPalm().exceptionOrNull()?.message)
        val statuses = Collections.synchronizedList(mutableListOf<SensorStatus>())
        val feedback = object : SensorFeedbackListener {
            override fun onSensorStatus(status: SensorStatus) { statuses += status }
        }
        val result = manager.registerPalm(enrollmentProgress = { _, _ -> }, sensorFeedback = feedback)
        assertEquals("Enrollment timeout - max captures reached", result.exceptionOrNull()?.message)
        // One status arrives for each of 150 captures without a hand, and then enrolment stops
        // with the max-captures message; every status asks for the hand.
        assertEquals(150, statuses.size)
        assertTrue(statuses.all { !it.handPresent && it.message == "Place your hand above the sensor" })
        // The enrolment listener is removed even when enrolment ends in a timeout.
        assertNull(enrollListener())
    }

    @Test
    fun identifyLeavesTheMainThreadFreeWhileAnIdleDeviceReconnects() {
        TestSupport.connectScanner()
        ScannerTestSupport.present("alice")
        // Idle for over ten minutes: the device is terminated, left 500 ms, and connected again.
        ReflectionHelpers.setField(manager, "lastActivityTime", 0L)
        // identifyPalm starts on the main dispatcher; running the looper until idle shows it no
        // longer holds the main thread.
        val identify = CoroutineScope(Dispatchers.Main).async { manager.identifyPalm() }
        shadowOf(Looper.getMainLooper()).idle()
        // The main thread is back while the reconnect is still under way.
        assertEquals(0L, ReflectionHelpers.getField<Long>(manager, "lastActivityTime"))
        // waitUntil advances the looper clock in 100 ms steps, so the 500 ms pause and the
        // continuation on Main can finish.
        TestSupport.waitUntil { identify.isCompleted }
        // The pool is empty, so nothing matches.
        assertNull(runBlocking { identify.await() }.getOrThrow())
        // The scanner is connected again after the reconnect.
        assertTrue(manager.isDeviceConnected())
    }

    @Test
    fun cancellingAnEnrollmentStopsItsCaptures() {
        TestSupport.connectScanner()
        // A textureless palm is captured but never becomes an enroll step.
        ScannerTestSupport.present("flat")
        // Running on Dispatchers.Default leaves the test thread free to poll the capture count.
        val enrollment = CoroutineScope(Dispatchers.Default).launch {
            manager.registerPalm(enrollmentProgress = { _, _ -> })
        }
        // Two captures show the enrolment loop is running before it is cancelled.
        TestSupport.waitUntil(10_000) { captures() >= 2 }
        runBlocking { enrollment.cancelAndJoin() }
        assertNull(enrollListener())
        // The loop sees the flag after its current 500 ms pause at most.
        Thread.sleep(700)
        val stoppedAt = captures()
        Thread.sleep(1500)
        // The count must hold for another 1.5 s, showing no capture runs after cancellation.
        assertEquals(stoppedAt, captures())
    }
}
