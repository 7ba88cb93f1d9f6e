// Stand-in for the vendor's CaptureResult (palm-vein SDK device bean): one captured image with the
// proximity reading taken with it.
package com.solderex.palmvein.device.bean;

/**
 * A capture: the raw 400x640 grey image (256000 bytes) and the proximity intensity.
 */
public class CaptureResult {

    private final byte[] image;
    private final int proximity;

    public CaptureResult(byte[] image, int proximity) {
        this.image = image;
        this.proximity = proximity;
    }

    /**
     * @return the 256000-byte image, all zero when the capture failed
     */
    public byte[] getImage() {
        return image;
    }

    /**
     * @return the proximity intensity measured with the image, 0 when no hand was there
     */
    public int getProximity() {
        return proximity;
    }
}
