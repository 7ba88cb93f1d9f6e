package com.solderex.palmvein.device;

import android.content.Context;

import com.solderex.palmvein.device.bean.CaptureResult;
import com.solderex.palmvein.device.bean.DeviceMsg;
import com.solderex.palmvein.usb.SDUSBConnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * desc   : Wrapper API for native device agent
 */
public class SDPVDeviceAPI {

    /**
     * One-element arrays serve as out-parameters for the native calls. deviceHandle[0] of 0 means
     * not initialized. width and height are overwritten by every capture.
     */
    private long[] deviceHandle = new long[1];
    private int[] width = new int[1];
    private int[] height = new int[1];


    //通过单例获取SDPVDeviceAgent
    private SDPVDeviceAgent getDevice() {
        return SDPVDeviceAgent.getInstance();
    }

    /**
     * Get the version of the native device library.
     *
     * @return version string.
     */
    public String getVersion() {
        // The NUL bytes the native call leaves after the text are trimmed off.
        byte[] version = new byte[17];
        getDevice().sdpv_device_get_version(version, 17);
        return new String(version).trim();
    }

    /**
     * Initialize the access to the sensor over USB. The handle is stored in {@code deviceHandle}.
     *
     * @return {@link DeviceMsg},包含状态码和提示
     */
    public synchronized DeviceMsg<String> initialize(Context context) {
        // A second initialize without terminate returns -4003 and keeps the existing handle.
        if (deviceHandle[0] != 0) {
            return new DeviceMsg<String>(-4003);
        }

        SDUSBConnect sdusbConnect=SDUSBConnect.getInstance(context);
        // The native call writes the new handle into deviceHandle[0].
        int code=getDevice().sdpv_device_initialize(deviceHandle, 0, null,sdusbConnect);
        return new DeviceMsg<String>(code);
    }

    /**
     * Terminate an initialized device and release the handle obtained in {@code initialize()}.
     */
    public synchronized void terminate() {
        // Does nothing when not initialized. Resetting the handle to 0 lets initialize run again.
        if (deviceHandle[0] != 0) {
            getDevice().sdpv_device_terminate(deviceHandle[0]);
            deviceHandle[0] = 0;
        }
    }

    /**
     * Capture the vein image together with the proximity intensity.
     *
     * @return {@link DeviceMsg},包含状态码和提示,还有图像数据{@link CaptureResult}
     */
    public synchronized DeviceMsg<CaptureResult> captureImageEx() {

        // 256000 bytes is 400 × 640 at one byte per pixel, the same size maskImage uses.
        byte[] images = new byte[256000];
        int[] proximity_intensity = new int[1];

        int code = getDevice().sdpv_device_capture_image_ex(deviceHandle[0], images, 256000, width, height, proximity_intensity, 0);
        // The image is attached whatever the code is, so callers check the code before using the
        // data.
        DeviceMsg<CaptureResult> msg = new DeviceMsg<CaptureResult>(code);
        CaptureResult result = new CaptureResult(images, proximity_intensity[0]);
        msg.setData(result);
        return msg;
    }

    /**
     * Capture the raw vein image.
     *
     * @return {@link DeviceMsg},包含状态码和提示,还有图像数据
     */
    public synchronized DeviceMsg<byte[]> captureImage() {

        byte[] images = new byte[256000];

        // As in captureImageEx, the buffer is returned even when the code is nonzero.
        int code = getDevice().sdpv_device_capture_image(deviceHandle[0], images, 256000, width, height, 0);
        DeviceMsg<byte[]> msg = new DeviceMsg<byte[]>(code);
        msg.setData(images);
        return msg;
    }

    /**
     * 对图像做掩膜处理
     *
     * @param image 图像数据
     * @return 包含状态码和提示,还有图像数据
     */
    public DeviceMsg<byte[]> maskImage(byte[] image) {
        byte[] maskImg = new byte[256000];

        // Not synchronized and does not use the device handle. Dimensions are fixed at 400 and
        // 640. A null image throws NullPointerException at image.length.
        int code = getDevice().sdpv_device_mask_image(image, 400, 640, maskImg, image.length);

        DeviceMsg<byte[]> msg = new DeviceMsg<byte[]>(code);
        msg.setData(maskImg);
        return msg;
    }

    /**
     * Get the serial number parameter of the device.
     *
     * @return {@link DeviceMsg},包含状态码和提示,还有序列号
     */
    public synchronized DeviceMsg<String> getSerialNumber() {

        String param_key = "serial_number";
        byte[] param_value = new byte[17];

        // The value comes back in a 17-byte buffer, and the whole buffer becomes the string.
        int code = getDevice().sdpv_device_get_parameter(deviceHandle[0], param_key, param_value, 17);

        DeviceMsg<String> deviceMsg = new DeviceMsg<String>(code);
        deviceMsg.setData(new String(param_value).trim());
        return deviceMsg;
    }


    /**
     * @return {@link DeviceMsg},包含状态码和提示,还有固件版本号
     */
    public synchronized DeviceMsg<String> getFirmwareVersion() {

        String param_key = "firmware_version";
        byte[] param_value = new byte[17];

        int code = getDevice().sdpv_device_get_parameter(deviceHandle[0], param_key, param_value, 17);

        DeviceMsg<String> deviceMsg = new DeviceMsg<String>(code);
        deviceMsg.setData(new String(param_value).trim());
        return deviceMsg;

    }

    /**
     * Control the LED RGB's color and lighting time.
     *
     * @param color    LED's color
     * @param duration LED's lighting time
     * @return 包含状态码和提示
     */
    public synchronized DeviceMsg<String> lightLed(int color, long duration) {
        int code = getDevice().sdpv_device_light_led_rgb(deviceHandle[0], color, duration);
        return new DeviceMsg<String>(code);
    }

    /**
     * Upgrade the firmware of the current device with the data of the given file.
     *
     * @param file including firmware data.
     * @return 包含状态码和提示
     */
    public synchronized DeviceMsg<String> upgradeFirmware(File file) {

        byte[] firmware = readFile(file);

        // A file that cannot be read returns -4005 without calling the device.
        if (firmware == null)
            return new DeviceMsg<String>(-4005);
        int code = getDevice().sdpv_device_upgrade_firmware(deviceHandle[0], firmware, firmware.length);

        return new DeviceMsg<String>(code);
    }

    /**
     * Maps the whole file read-only and copies it into a new array. On IOException it prints the
     * stack trace and returns null.
     */
    private byte[] readFile(File file) {
        byte[] array = null;
        // try-with-resources closes the channel, and with it the stream, even when mapping fails.
        try (FileChannel channel = (new FileInputStream(file)).getChannel()) {
            ByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).asReadOnlyBuffer();
            array = new byte[byteBuffer.remaining()];
            byteBuffer.get(array, 0, array.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Parameter key written by setSense.
     */
    private final String PARAMETER_KEY_PROXIMITY_CANCELLATION = "proximity_cancellation";

    /**
     * 设置proximity_cancellation参数
     *
     * @param sense 参数值
     * @return 包含状态码和提示
     */
    public synchronized DeviceMsg<Void> setSense(String sense) {
        int result = getDevice().sdpv_device_set_parameter(deviceHandle[0], PARAMETER_KEY_PROXIMITY_CANCELLATION, sense);
        return new DeviceMsg<Void>(result);
    }

    /**
     * 获取proximity_intensity值
     *
     * @return 包含状态码和提示
     */
    public synchronized DeviceMsg<Integer> getProximity() {
        int[] proximity = new int[1];
        int result = getDevice().sdpv_device_get_proximity_intensity(deviceHandle[0], proximity);
        DeviceMsg<Integer> deviceMsg = new DeviceMsg<Integer>(result);
        deviceMsg.setData(proximity[0]);
        return deviceMsg;
    }

}
