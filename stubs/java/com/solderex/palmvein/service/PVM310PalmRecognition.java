// Stand-in for the vendor's PVM310PalmRecognition (the palm-vein SDK's deep-learning engine, a
// native model there): here plain Java that derives a 512-byte feature from block means of the ROI.
package com.solderex.palmvein.service;

/**
 * Deep-learning feature engine: a 512-byte feature per 128x128 ROI and the fusion of four such
 * features into a 2048-byte template. Codes: 0 success, -3001 illegal parameter, -3004 already
 * initialised, -3005 not initialised.
 */
public class PVM310PalmRecognition {

    private static final int ROI_SIDE = 128;
    private static final int FEATURE_SIZE = 512;
    private static final int FUSED_COUNT = 4;

    private boolean initialised = false;

    /**
     * Loads the model.
     *
     * @param threads number of worker threads the model may use (not used by the stand-in)
     * @return 0, or -3004 when already initialised
     */
    public int PVM310InitFunc(int threads) {
        if (initialised)
            return -3004;
        initialised = true;
        return 0;
    }

    /**
     * Unloads the model; PVM310InitFunc may be called again afterwards.
     */
    public void PVM310ReleaseFunc() {
        initialised = false;
    }

    /**
     * Extracts the deep feature of a ROI: the means of 32 x 16 blocks (4 pixels wide, 8 high),
     * made zero-mean, divided by their standard deviation and stored as signed bytes (3 standard
     * deviations = 127).
     *
     * @param roi    the ROI image, width * height bytes
     * @param width  must be 128
     * @param height must be 128
     * @param out    receives the feature
     * @param outLen must be 512
     * @return 0, -3005 when not initialised, -3001 on wrong sizes
     */
    public int PVM310ExtractFeatSortFunc(byte[] roi, int width, int height, byte[] out, int outLen) {
        if (!initialised)
            return -3005;
        if (roi == null || out == null || width != ROI_SIDE || height != ROI_SIDE
                || roi.length < width * height || outLen != FEATURE_SIZE || out.length < outLen)
            return -3001;

        double[] means = new double[FEATURE_SIZE];
        int blockWidth = 4;
        int blockHeight = 8;
        int columns = ROI_SIDE / blockWidth;
        for (int y = 0; y < ROI_SIDE; y++) {
            for (int x = 0; x < ROI_SIDE; x++) {
                means[(y / blockHeight) * columns + x / blockWidth] += roi[y * ROI_SIDE + x] & 0xFF;
            }
        }
        for (int i = 0; i < FEATURE_SIZE; i++)
            means[i] /= blockWidth * blockHeight;
        normalise(means, out, 0);
        return 0;
    }

    /**
     * Fuses four deep features into one template: each feature normalised again and stored in
     * order, 4 x 512 = 2048 bytes.
     *
     * @param feats    the features, 512 bytes each
     * @param featNum  must be 4
     * @param template receives the 2048-byte template
     * @return 0, -3005 when not initialised, -3001 on wrong sizes
     */
    public int PVM310FeatFusTemplSortFunc(byte[] feats, int featNum, byte[] template) {
        if (!initialised)
            return -3005;
        if (feats == null || template == null || featNum != FUSED_COUNT
                || feats.length < featNum * FEATURE_SIZE || template.length < featNum * FEATURE_SIZE)
            return -3001;

        double[] values = new double[FEATURE_SIZE];
        for (int f = 0; f < featNum; f++) {
            for (int i = 0; i < FEATURE_SIZE; i++)
                values[i] = feats[f * FEATURE_SIZE + i];
            normalise(values, template, f * FEATURE_SIZE);
        }
        return 0;
    }

    /**
     * Writes values as signed bytes at offset: zero-mean, scaled so that 3 standard deviations
     * give 127, clamped to -127..127. A flat input gives zeros.
     */
    private static void normalise(double[] values, byte[] out, int offset) {
        double mean = 0;
        for (double value : values)
            mean += value;
        mean /= values.length;
        double variance = 0;
        for (double value : values)
            variance += (value - mean) * (value - mean);
        double deviation = Math.sqrt(variance / values.length);
        for (int i = 0; i < values.length; i++) {
            double scaled = deviation > 1e-9 ? (values[i] - mean) / deviation * 127.0 / 3.0 : 0;
            out[offset + i] = (byte) Math.max(-127, Math.min(127, Math.round(scaled)));
        }
    }
}
