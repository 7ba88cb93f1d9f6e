package com.brilario.data.cloud

import com.brilario.ScannerTestSupport
import com.solderex.palmvein.SDPVUnifiedAPI

/**
 * Palm data for the cloud palm server as the app's SDK makes it (after TestSupport.connectScanner()).
 */
object CloudTestSupport {

    /**
     * The server template of [captures] captures of the named palm: captureImageEx, detectRoi, then
     * getFeatureForService, which leaves out the first ROI. Two captures give a probe feature as
     * PalmVeinManager.extractFeature does. The palm stays on the sensor.
     */
    fun serverTemplate(palm: String, captures: Int = 3): ByteArray {
        ScannerTestSupport.present(palm)
        val api = SDPVUnifiedAPI.getInstance()
        val rois = List(captures) { api.detectRoi(api.captureImageEx().data.image).data.imageRoi }
        return api.getFeatureForService(rois).data
    }
}
