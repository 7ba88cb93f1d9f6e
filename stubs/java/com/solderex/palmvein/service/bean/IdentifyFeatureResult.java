// Stand-in for the vendor's IdentifyFeatureResult (palm-vein SDK service bean): the outcome of
// comparing a feature with templates.
package com.solderex.palmvein.service.bean;

/**
 * The matched template (copied on a match) and the match: indexMatch[0] is the index of the best
 * template, indexMatch[1] its score (0..100).
 */
public class IdentifyFeatureResult {

    private final byte[] tmplUpdated;
    private final int[] indexMatch;

    public IdentifyFeatureResult(byte[] tmplUpdated, int[] indexMatch) {
        this.tmplUpdated = tmplUpdated;
        this.indexMatch = indexMatch;
    }

    /**
     * @return {index of the best template, its score 0..100}
     */
    public int[] getIndexMatch() {
        return indexMatch;
    }
}
