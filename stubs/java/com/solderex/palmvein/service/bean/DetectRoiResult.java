// Stand-in for the vendor's DetectRoiResult (palm-vein SDK service bean): the ROI found in a
// captured image.
package com.solderex.palmvein.service.bean;

/**
 * The outcome of ROI detection: its code, the 128x128 ROI image and the ROI's corners in the
 * captured image (x, y pairs: top-left, top-right, bottom-right, bottom-left).
 */
public class DetectRoiResult {

    private final int result;
    private final byte[] imageRoi;
    private final int[] roiRect;

    public DetectRoiResult(int result, byte[] imageRoi, int[] roiRect) {
        this.result = result;
        this.imageRoi = imageRoi;
        this.roiRect = roiRect;
    }

    /**
     * @return the 16384-byte ROI image
     */
    public byte[] getImageRoi() {
        return imageRoi;
    }

    /**
     * @return the eight corner coordinates of the ROI
     */
    public int[] getRoiRect() {
        return roiRect;
    }
}
