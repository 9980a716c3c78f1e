/*
 * Holds an OpenCL platform and device handle together with the names and size limits given at
 * construction; only the two handles have getters here, and the maxWorkItemSizes array is kept as
 * the same reference the caller passed.
 */
package util;

import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

/**
 * An OpenCL device found by CLUtils.findDevice, with the platform it belongs to and its limits.
 */
public class NNDevice {

    private cl_platform_id platform;
    private cl_device_id device;
    private String platformName;
    private String deviceName;
    private long[] maxWorkItemSizes;
    private long maxWorkGroupSize;
    private long globalMemSize;
    private long localMemSize;

    public NNDevice(cl_platform_id platform, cl_device_id device, String platformName, String deviceName,
                    long[] maxWorkItemSizes, long maxWorkGroupSize, long globalMemSize, long localMemSize) {
        this.platform = platform;
        this.device = device;
        this.platformName = platformName;
        this.deviceName = deviceName;
        this.maxWorkItemSizes = maxWorkItemSizes;
        this.maxWorkGroupSize = maxWorkGroupSize;
        this.globalMemSize = globalMemSize;
        this.localMemSize = localMemSize;
    }

    /**
     * Handles for OpenCL calls that need the platform or the device.
     */
    public cl_platform_id getPlatform() {
        return platform;
    }

    public cl_device_id getDevice() {
        return device;
    }
}
