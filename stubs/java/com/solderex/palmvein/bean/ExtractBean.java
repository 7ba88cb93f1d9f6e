// Stand-in for the vendor's ExtractBean (palm-vein SDK bean): the deep-learning and traditional
// features extracted from one ROI image.
package com.solderex.palmvein.bean;

/**
 * The two features of one 128x128 ROI: the 512-byte deep-learning feature and the 4096-byte
 * traditional feature.
 */
public class ExtractBean {

    private final byte[] deepLearnExtract;
    private final byte[] traditionExtract;

    public ExtractBean(byte[] deepLearnExtract, byte[] traditionExtract) {
        this.deepLearnExtract = deepLearnExtract;
        this.traditionExtract = traditionExtract;
    }

    /**
     * @return the 512-byte deep-learning feature
     */
    public byte[] getDeepLearnExtract() {
        return deepLearnExtract;
    }

    /**
     * @return the 4096-byte traditional feature
     */
    public byte[] getTraditionExtract() {
        return traditionExtract;
    }
}
