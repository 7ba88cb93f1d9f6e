// Stand-in for the vendor's SDPVDeviceAgent (the palm-vein scanner device and its native device
// library): a simulated scanner, in Java. It opens only while a USB device is attached, and what
// lies on the sensor is the system property "sdpv.palm": unset or empty means no hand (capture
// gives -1031), any other value is the name of a palm. Each name gives its own vein pattern, the
// same for every capture of that name except a few grey levels of noise. The name "flat" gives a
// palm without texture (uniform grey), which the liveness check rejects.
package com.solderex.palmvein.device;

import com.solderex.palmvein.usb.SDUSBConnect;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The scanner. Images are 400 (wide) x 640 (high) grey bytes, row-major: a dark background
 * (0..10) with the palm, 256 x 256 pixels, in the middle. Codes: 0 success, -1001 no device
 * attached, -1002 illegal parameter, -1031 no hand on the sensor, -4012 not initialised (handle 0).
 */
public class SDPVDeviceAgent {

    private static final int WIDTH = 400;
    private static final int HEIGHT = 640;
    private static final int IMAGE_SIZE = WIDTH * HEIGHT;
    private static final int PALM_SIDE = 256;
    private static final int PALM_LEFT = (WIDTH - PALM_SIDE) / 2;
    private static final int PALM_TOP = (HEIGHT - PALM_SIDE) / 2;
    /**
     * The vein pattern is a GRID x GRID field of random values, interpolated over the palm.
     */
    private static final int GRID = 16;
    /**
     * Grey levels at or below this are background.
     */
    private static final int BACKGROUND_MAX = 30;
    private static final String PALM_PROPERTY = "sdpv.palm";
    private static final String FLAT_PALM = "flat";
    private static final String VERSION = "SDPVD-1.0.0";

    private static SDPVDeviceAgent instance;

    /**
     * Handle given by the next initialize.
     */
    private long nextHandle = 1;
    /**
     * Counts the captures; it seeds each capture's noise.
     */
    private int captureCount = 0;
    private final Map<String, String> parameters = new HashMap<>();

    private SDPVDeviceAgent() {
        parameters.put("serial_number", "SDPV0000000000001");
        parameters.put("firmware_version", "FW-1.0.0");
    }

    public static synchronized SDPVDeviceAgent getInstance() {
        if (instance == null)
            instance = new SDPVDeviceAgent();
        return instance;
    }

    /**
     * Writes the library version, NUL-terminated when it fits.
     *
     * @return 0, or -1002 when the buffer is missing
     */
    public int sdpv_device_get_version(byte[] version, int versionSize) {
        if (version == null || versionSize <= 0)
            return -1002;
        copyString(VERSION, version, Math.min(versionSize, version.length));
        return 0;
    }

    /**
     * Opens the scanner and writes a new non-zero handle into deviceHandle[0].
     *
     * @param deviceIndex index of the scanner among the attached ones (only one is simulated)
     * @param config      device configuration, null for the defaults (not used)
     * @param connect     the USB connection, asked whether a device is attached
     * @return 0, or -1001 when no USB device is attached (the handle is not written)
     */
    public synchronized int sdpv_device_initialize(long[] deviceHandle, int deviceIndex, String config, SDUSBConnect connect) {
        if (connect == null || !connect.isDeviceAttached())
            return -1001;
        deviceHandle[0] = nextHandle++;
        return 0;
    }

    /**
     * Closes the scanner.
     *
     * @return 0, or -4012 for handle 0
     */
    public int sdpv_device_terminate(long deviceHandle) {
        return deviceHandle == 0 ? -4012 : 0;
    }

    /**
     * Captures an image and the proximity intensity.
     *
     * @param timeout how long to wait for a hand, in ms (the simulated sensor answers at once)
     * @return 0, -1031 with the buffer untouched when no hand is on the sensor, -1002 when the
     * buffer is smaller than an image, -4012 for handle 0
     */
    public synchronized int sdpv_device_capture_image_ex(long deviceHandle, byte[] image, int imageSize, int[] width,
                                                         int[] height, int[] proximityIntensity, int timeout) {
        int result = capture(deviceHandle, image, imageSize, width, height);
        if (result == 0)
            proximityIntensity[0] = proximityOf(System.getProperty(PALM_PROPERTY));
        return result;
    }

    /**
     * Captures an image; the same as sdpv_device_capture_image_ex without the proximity.
     */
    public synchronized int sdpv_device_capture_image(long deviceHandle, byte[] image, int imageSize, int[] width,
                                                      int[] height, int timeout) {
        return capture(deviceHandle, image, imageSize, width, height);
    }

    /**
     * Copies the image into mask with the background (grey levels up to 30) set to 0.
     *
     * @return 0, or -1002 when a buffer is smaller than width * height
     */
    public int sdpv_device_mask_image(byte[] image, int width, int height, byte[] mask, int imageSize) {
        int pixels = width * height;
        if (image == null || mask == null || width <= 0 || height <= 0 || imageSize < pixels
                || image.length < pixels || mask.length < pixels)
            return -1002;
        for (int i = 0; i < pixels; i++)
            mask[i] = (image[i] & 0xFF) > BACKGROUND_MAX ? image[i] : 0;
        return 0;
    }

    /**
     * Reads a parameter ("serial_number", "firmware_version", or one set before) into value,
     * NUL-padded.
     *
     * @return 0, -1002 for an unknown key or a buffer that is too small, -4012 for handle 0
     */
    public synchronized int sdpv_device_get_parameter(long deviceHandle, String key, byte[] value, int valueSize) {
        if (deviceHandle == 0)
            return -4012;
        String text = parameters.get(key);
        if (text == null || value == null || valueSize > value.length
                || text.getBytes(StandardCharsets.US_ASCII).length > valueSize)
            return -1002;
        copyString(text, value, valueSize);
        return 0;
    }

    /**
     * Sets a parameter (for example "proximity_cancellation").
     *
     * @return 0, -1002 for a missing key or value, -4012 for handle 0
     */
    public synchronized int sdpv_device_set_parameter(long deviceHandle, String key, String value) {
        if (deviceHandle == 0)
            return -4012;
        if (key == null || value == null)
            return -1002;
        parameters.put(key, value);
        return 0;
    }

    /**
     * Lights the LEDs in a colour for a time (the simulated scanner has no LEDs to light).
     *
     * @return 0, or -4012 for handle 0
     */
    public int sdpv_device_light_led_rgb(long deviceHandle, int color, long duration) {
        return deviceHandle == 0 ? -4012 : 0;
    }

    /**
     * Reads the proximity intensity: 0 without a hand, otherwise a value between 180 and 219
     * fixed for each palm.
     *
     * @return 0, or -4012 for handle 0
     */
    public int sdpv_device_get_proximity_intensity(long deviceHandle, int[] proximity) {
        if (deviceHandle == 0)
            return -4012;
        proximity[0] = proximityOf(System.getProperty(PALM_PROPERTY));
        return 0;
    }

    /**
     * Accepts a firmware image (the simulated scanner keeps its firmware).
     *
     * @return 0, -1002 for an empty or short buffer, -4012 for handle 0
     */
    public int sdpv_device_upgrade_firmware(long deviceHandle, byte[] firmware, int firmwareSize) {
        if (deviceHandle == 0)
            return -4012;
        if (firmware == null || firmwareSize <= 0 || firmwareSize > firmware.length)
            return -1002;
        return 0;
    }

    /**
     * Fills image with what lies on the sensor and sets the size.
     */
    private int capture(long deviceHandle, byte[] image, int imageSize, int[] width, int[] height) {
        if (deviceHandle == 0)
            return -4012;
        if (image == null || imageSize < IMAGE_SIZE || image.length < IMAGE_SIZE)
            return -1002;
        String palm = System.getProperty(PALM_PROPERTY);
        if (palm == null || palm.isEmpty())
            return -1031;
        render(palm, captureCount++, image);
        width[0] = WIDTH;
        height[0] = HEIGHT;
        return 0;
    }

    /**
     * Draws the palm of the given name: background noise 0..10, the vein field mapped to
     * 60..220 (flat 140 for "flat") and per-capture noise of -3..3 grey levels.
     */
    private static void render(String palm, int capture, byte[] image) {
        Random noise = new Random(mix(capture));
        for (int i = 0; i < IMAGE_SIZE; i++)
            image[i] = (byte) noise.nextInt(11);

        double[][] field = new double[GRID][GRID];
        Random veins = new Random(mix(palm.hashCode()));
        for (int gy = 0; gy < GRID; gy++)
            for (int gx = 0; gx < GRID; gx++)
                field[gy][gx] = FLAT_PALM.equals(palm) ? 0.5 : veins.nextDouble();

        double step = (GRID - 1) / (double) (PALM_SIDE - 1);
        for (int y = 0; y < PALM_SIDE; y++) {
            double fy = y * step;
            int y0 = Math.min((int) fy, GRID - 2);
            double ty = fy - y0;
            for (int x = 0; x < PALM_SIDE; x++) {
                double fx = x * step;
                int x0 = Math.min((int) fx, GRID - 2);
                double tx = fx - x0;
                double value = field[y0][x0] * (1 - tx) * (1 - ty) + field[y0][x0 + 1] * tx * (1 - ty)
                        + field[y0 + 1][x0] * (1 - tx) * ty + field[y0 + 1][x0 + 1] * tx * ty;
                int grey = (int) Math.round(60 + value * 160) + noise.nextInt(7) - 3;
                image[(PALM_TOP + y) * WIDTH + PALM_LEFT + x] = (byte) Math.max(0, Math.min(255, grey));
            }
        }
    }

    /**
     * Proximity of a palm: 0 without one, otherwise 180..219 from the name.
     */
    private static int proximityOf(String palm) {
        if (palm == null || palm.isEmpty())
            return 0;
        return 180 + (int) ((mix(palm.hashCode()) >>> 1) % 40);
    }

    /**
     * SplitMix64 finaliser: spreads a small or sequential number over all 64 bits, so seeds that
     * differ a little give unrelated random sequences.
     */
    private static long mix(long value) {
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Copies text's ASCII bytes into buffer's first size bytes; the rest of those are set to 0.
     */
    private static void copyString(String text, byte[] buffer, int size) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++)
            buffer[i] = i < bytes.length ? bytes[i] : 0;
    }
}
