// Stand-in for the vendor's ExtractFeatureResult (palm-vein SDK service bean): the traditional
// feature of one ROI.
package com.solderex.palmvein.service.bean;

/**
 * The 4096-byte traditional feature extracted from a ROI.
 */
public class ExtractFeatureResult {

    private final byte[] feature;

    public ExtractFeatureResult(byte[] feature) {
        this.feature = feature;
    }

    public byte[] getFeature() {
        return feature;
    }
}
