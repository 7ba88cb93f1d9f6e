// Stand-in for the vendor's TraceBean (palm-vein SDK bean): what the trace listener receives for a
// captured image in which a palm ROI was found.
package com.solderex.palmvein.bean;

/**
 * A traced capture: the ROI corners, the raw 400x640 image and the 128x128 ROI image.
 */
public class TraceBean {

    private final int[] roiRect;
    private final byte[] image;
    private final byte[] imageRoi;

    public TraceBean(int[] roiRect, byte[] image, byte[] imageRoi) {
        this.roiRect = roiRect;
        this.image = image;
        this.imageRoi = imageRoi;
    }
}
