package com.solderex.palmvein

import com.brilario.ScannerTestSupport
import com.brilario.TestSupport
import com.brilario.TestSupport.app
import com.solderex.palmvein.bean.EnrollPicture
import com.solderex.palmvein.bean.EnrollResult
import com.solderex.palmvein.bean.UnifiedMsg
import com.solderex.palmvein.callback.PalmEnroll
import com.solderex.palmvein.service.PVM310PalmRecognition
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/**
 * The scanner SDK on its stand-ins: the licence refusal through the app's initializeDevice, and,
 * behind the licence, the enrollment, pool and detection rules the app's jobs rest on and every
 * public call of the SDK's four APIs.
 */
@RunWith(RobolectricTestRunner::class)
class ScannerSdkTest {

    /**
     * A getter, so each use calls getInstance again instead of keeping the instance the test began
     * with.
     */
    private val api get() = SDPVUnifiedAPI.getInstance()

    @After
    fun takeHandAway() = ScannerTestSupport.present(null)

    /** A capture of [palm] and its ROI. */
    private fun capture(palm: String): Pair<ByteArray, ByteArray> {
        ScannerTestSupport.present(palm)
        val image = api.captureImage().data
        // The full image and the ROI cut from it; enrollment takes both, identification only the
        // ROI.
        return image to api.detectRoi(image).data.imageRoi
    }

    /** The 1:N answer for [roi]: its code and token. */
    private fun identify(roi: ByteArray): Pair<Int, String?> {
        val answer = CompletableFuture<Pair<Int, String?>>()
        api.identifyFeature(roi) { code, _, token -> answer.complete(code to token) }
        // identifyFeature answers through its callback; the future carries code and token back,
        // and no answer within ten seconds fails the test with a TimeoutException.
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun initializeDeviceStopsWithoutScannerAndAtTheLicence() {
        val noScanner = runBlocking { app.palmVeinManager.initializeDevice() }
        // No connectScanner in this test, so initializeDevice stops at the missing scanner.
        assertEquals("No scanner connected. Please connect the palm scanner via USB.", noScanner.exceptionOrNull()?.message)

        // Scanner and license.dat in place, then the SDK as it starts, without a valid licence's state.
        ScannerTestSupport.beginBehindLicence(app)
        ReflectionHelpers.setStaticField(SDPVUnifiedAPI::class.java, "control", null)
        val refused = runBlocking { app.palmVeinManager.initializeDevice() }
        assertEquals("License is invalid", refused.exceptionOrNull()?.message)
        // The refused licence leaves the device disconnected.
        assertFalse(api.isDeviceConnect)

        // Service and AI engine start, the deep engine does not.
        ScannerTestSupport.beginBehindLicence(app)
        // Marking the service uninitialised lets initService run again, and the replaced
        // recognizer's init returns -3001, which initService passes on as its result code.
        ReflectionHelpers.setField(api, "isServiceInit", false)
        ReflectionHelpers.setField(api, "detect", object : PVM310PalmRecognition() {
            override fun PVM310InitFunc(threads: Int) = -3001
        })
        assertEquals(-3001, api.initService(File(app.filesDir, "license.dat").path).resultCode)
    }

    @Test
    fun tenEnrollCallsMakeTemplatesThePoolIdentifiesByAndOthersDoNotMatch() {
        TestSupport.connectScanner()
        var enrolled: EnrollResult? = null
        val counts = mutableListOf<Int>()
        // The listener records each progress count and fails the test on any tip or failure.
        api.setEnrollListener(object : PalmEnroll {
            override fun enrollComplete(enrollResult: EnrollResult) { enrolled = enrollResult }
            override fun enrollFail(enrollFailMsg: UnifiedMsg<String>) = fail(enrollFailMsg.messageTip_en)
            override fun enrollTimes(enrollmentCount: Int, currentIndex: Int) { counts += enrollmentCount }
            override fun enrollTips(tip: String) = fail(tip)
        })
        repeat(10) { index ->
            val (image, roi) = capture("alice")
            // Each capture goes in with its index, 0 to 9; the tenth call completes enrollment.
            api.enroll(EnrollPicture(roi, image, index))
        }
        assertEquals((1..10).toList(), counts)
        val template = enrolled!!.tmpl
        assertEquals(22528, template.size)
        assertEquals(163840, enrolled!!.serviceTmpl.size)

        val alice = capture("alice").second
        // The pool is still empty, so identification gives -4023 and no token.
        assertEquals(-4023 to null, identify(alice))
        // One byte changed in the traditional part: not a template the service made.
        val forged = template.copyOf().also { it[2048 + 100] = (it[2048 + 100] + 1).toByte() }
        // insertPalm refuses the altered copy with -4021.
        assertEquals(-4021, api.insertPalm(forged).resultCode)
        // The unaltered template is accepted, and its token is the one 1:N identification must
        // then return.
        val token = api.insertPalm(template).data

        assertEquals(0 to token, identify(alice))
        val other = identify(capture("bob").second)
        // Bob's palm must not match Alice's template: any non-zero code and no token.
        assertNotEquals(0, other.first)
        assertNull(other.second)
    }

    @Test
    fun detectRoiRefusesAWrongImageSizeAndAFlatPalm() {
        TestSupport.connectScanner()
        // An image of 1000 bytes has the wrong size and gives -2010.
        assertEquals(-2010, api.detectRoi(ByteArray(1000)).resultCode)
        ScannerTestSupport.present("flat")
        // A captured image of the flat palm has the right size, but its ROI is refused with -2035.
        assertEquals(-2035, api.detectRoi(api.captureImage().data).resultCode)
    }

    @Test
    fun everyPublicCallRunsBehindTheLicence() {
        TestSupport.connectScanner()
        val device = api.device
        val service = api.service
        val ai = api.aiServiceAPI
        for (version in listOf(SDPVUnifiedAPI.getSDKVersion(), device.version, service.version, ai.version))
            assertTrue(version.isNotEmpty())
        // Started already: the API keeps its state, the layers refuse a second start.
        assertEquals(0, api.initService("license.dat").resultCode)
        assertEquals(0, api.initDevice(app).resultCode)
        assertEquals(-4003, service.initialize("license.dat").resultCode)
        assertEquals(-4003, ai.initialize("license.dat").resultCode)
        assertEquals(-4003, device.initialize(app).resultCode)
        assertEquals(0, api.initModel())
        assertTrue(api.hasCacheInit())

        ScannerTestSupport.present("alice")
        val withProximity = api.captureImageEx()
        assertEquals(0, withProximity.resultCode)
        // captureImageEx adds a proximity reading, above zero with a palm present.
        assertTrue(withProximity.data.proximity > 0)
        val (image, roi) = capture("alice")
        assertEquals(0, api.maskImage(image).resultCode)
        assertEquals(0, api.lightLed(1, 500).resultCode)
        assertEquals(0, api.serialNumber.resultCode)
        assertEquals(0, api.firmwareVersion.resultCode)
        assertEquals(0, device.setSense("1").resultCode)
        assertEquals(0, device.proximity.resultCode)

        assertEquals(0, service.detectRoi(image).resultCode)
        val captures = List(5) { capture("alice") }
        // The ROI rectangles of five captures are flattened into one IntArray and passed with its
        // length; stabilityCheck returns 1 for these captures of the same palm.
        val rects = captures.flatMap { api.detectRoi(it.first).data.roiRect.toList() }.toIntArray()
        assertEquals(1, service.stabilityCheck(rects, rects.size, IntArray(1)))
        val rois = captures.map { it.second }
        val feature = api.getFeature(roi).data
        // Each feature has a 512-byte deep part and a 4096-byte traditional part.
        assertEquals(512 to 4096, feature.deepLearnExtract.size to feature.traditionExtract.size)
        // The traditional parts of the first four ROIs are joined in order as mergeFeature's
        // input.
        val features = rois.take(4).fold(ByteArray(0)) { all, r -> all + api.getFeature(r).data.traditionExtract }
        val merged = service.mergeFeature(features, 1, 4)
        assertEquals(0, merged.resultCode)
        assertEquals(0, api.checkTmpl(merged.data.tmpl).resultCode)
        // The template here is 2048 zero bytes followed by the merged template; the fifth ROI,
        // left out of the merge, must match it 1:1.
        val template = ByteArray(2048) + merged.data.tmpl
        assertEquals(0, api.identifyFeature1_1(rois[4], template).resultCode)
        assertEquals(0, api.getPalmVeinFeature(rois.take(4)).resultCode)
        assertEquals(4 * 16384, api.getFeatureForService(rois).data.size)

        var traced = false
        api.setTraceLister { traced = true }
        assertEquals(0, api.traceImage(image).resultCode)
        // traceImage must call the listener set just before.
        assertTrue(traced)
        api.front_image = 1
        // SUCCESS leaves front_image at 1, FAIL resets it to 0.
        api.NotifyCaptureState(SDPVUnifiedAPI.CaptureState.SUCCESS)
        assertEquals(1, api.front_image)
        api.NotifyCaptureState(SDPVUnifiedAPI.CaptureState.FAIL)
        assertEquals(0, api.front_image)

        // The pool round trip: insert under a name, update, read back the same bytes, list exactly
        // one token, remove.
        val token = api.insertPalm(template, "alice").data
        assertEquals(0, api.updatePalm(token, template).resultCode)
        assertArrayEquals(template, api.queryPalm(token).data)
        assertArrayEquals(arrayOf(token), api.queryPalmTokens().data)
        assertEquals(0, api.removePalm(token).resultCode)
        api.insertPalm(template)
        // clearCachePool empties the pool again after a second insert, leaving the count at zero.
        assertEquals(0, api.clearCachePool().resultCode)
        assertEquals(0, api.palmsCount)

        // A path with no file behind it gives -4005.
        assertEquals(-4005, api.SDUpgradeFirmware(File(app.filesDir, "missing.bin").path).resultCode)
        // A path that exists but cannot be read as a file.
        assertEquals(-4005, api.SDUpgradeFirmware(app.filesDir.path).resultCode)
        val firmware = File(app.filesDir, "firmware.bin").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // A 64-byte file that exists and can be read is accepted.
        assertEquals(0, api.SDUpgradeFirmware(firmware.path).resultCode)
        // An upgrade disconnects the device; it connects again, then both are shut down.
        assertEquals(-4012, api.captureImage().resultCode)
        assertEquals(0, api.initDevice(app).resultCode)
        api.terminateDevice()
        // terminateDevice leaves isDeviceConnect false.
        assertFalse(api.isDeviceConnect)
        api.terminateService()
        // After terminateService, calls on the service and AI layers return -4006.
        assertEquals(-4006, service.extractFeature(roi).resultCode)
        assertEquals(-4006, ai.detectRoi(image).resultCode)
    }
}
