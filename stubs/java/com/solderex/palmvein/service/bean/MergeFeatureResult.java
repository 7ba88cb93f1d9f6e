// Stand-in for the vendor's MergeFeatureResult (palm-vein SDK service bean): the template merged
// from several features.
package com.solderex.palmvein.service.bean;

/**
 * The 20480-byte traditional template merged from the enrollment features.
 */
public class MergeFeatureResult {

    private final byte[] tmpl;

    public MergeFeatureResult(byte[] tmpl) {
        this.tmpl = tmpl;
    }

    public byte[] getTmpl() {
        return tmpl;
    }
}
