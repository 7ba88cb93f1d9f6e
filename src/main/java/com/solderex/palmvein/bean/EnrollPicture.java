/*
 * Holds one enrollment capture: an ROI byte array, a full image byte array, and an index that
 * stays -1 unless the three-argument constructor supplies one.
 */
package com.solderex.palmvein.bean;

public class EnrollPicture {

    byte[] image_roi;
    byte[] image;
    int mIndex=-1;

    public EnrollPicture(byte[] image_roi, byte[] image) {
        this.image_roi = image_roi;
        this.image = image;
    }


    public EnrollPicture(byte[] image_roi, byte[] image,int index) {
        this.image_roi = image_roi;
        this.image = image;
        mIndex=index;
    }

    public int getIndex(){
        return mIndex;
    }

    public byte[] getImage_roi() {
        return image_roi;
    }

    public byte[] getImage() {
        return image;
    }
}
