package util;

import static org.jocl.CL.*;

import pelnotec.GPUGraph;
import pelnotec.MultiGPUGraph;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;
import org.jocl.cl_queue_properties;

/**
 * Utilities for finding OpenCL devices, querying their information and creating graphs on them.
 */

public class CLUtils {

    /**
     * Static code to turn on the OpenCL Jocl exceptions
     */
    static{
        // Makes every failing JOCL call throw CLException, since none of the calls below check a
        // return code.
        CL.setExceptionsEnabled(true);
    }

    /**
     * Finds all available devices that match the provided string hints, or the system properties
     * cl.platform and cl.device where those are set.
     * @param platformHint string to search for in the platform name, such as "amd" or "nvidia"
     * @param deviceHint string to search for in the device name, such as "rx480" or "980"
     * @return an array of all matching devices
     */
    public static NNDevice[] findDevice(String platformHint, String deviceHint){
        // The system properties cl.platform and cl.device, when set, replace the hints the
        // programs pass, so a run can pick another machine's devices.
        platformHint = System.getProperty("cl.platform", platformHint);
        deviceHint = System.getProperty("cl.device", deviceHint);
        // Obtain the number of Platforms
        int[] num = new int[1];
        // First call with a null array only reports the count; the second call fills an array of
        // that size.
        CL.clGetPlatformIDs(0, null, num);

        // Obtain the platform IDs
        cl_platform_id[] platforms = new cl_platform_id[num[0]];
        CL.clGetPlatformIDs(num[0], platforms, null);

        List<NNDevice> allDevices = new ArrayList<>();

        for(int i = 0; i < platforms.length; i++){
            // Case-insensitive substring match on the platform name.
            if(getString(platforms[i], CL_PLATFORM_NAME).toUpperCase().contains(platformHint.toUpperCase())){
                // Obtain the number of devices in current platform
                num = new int[1];
                CL.clGetDeviceIDs(platforms[i], CL_DEVICE_TYPE_ALL, 0, null, num);

                // Obtain the devices
                cl_device_id devices[] = new cl_device_id[num[0]];
                CL.clGetDeviceIDs(platforms[i], CL_DEVICE_TYPE_ALL, num[0], devices, null);

                for(int j = 0; j < devices.length; j++) {
                    if (getString(devices[j], CL_DEVICE_NAME).toUpperCase().contains(deviceHint.toUpperCase())) {
                        NNDevice dev = new NNDevice(    platforms[i],
                                                        devices[j],
                                                        getString(platforms[i],CL_PLATFORM_NAME),
                                                        getString(devices[j],CL_DEVICE_NAME),
                                                        getLongArr(devices[j],CL_DEVICE_MAX_WORK_ITEM_SIZES,3),
                                                        getLong(devices[j],CL_DEVICE_MAX_WORK_GROUP_SIZE),
                                                        getLong(devices[j],CL_DEVICE_GLOBAL_MEM_SIZE),
                                                        getLong(devices[j],CL_DEVICE_LOCAL_MEM_SIZE));
                        allDevices.add(dev);
                    }
                }
            }
        }

        // Order follows platform enumeration, then device enumeration within each platform.
        NNDevice[] dev = new NNDevice[allDevices.size()];
        for(int i = 0; i < dev.length; i++) {
            dev[i] = allDevices.get(i);
        }

        return dev;
    }

    /**
     * Prints information for all available devices to the console in a user-friendly format
     */
    public static void printDevices() throws Exception {

        // Obtain the number of Platforms
        int[] num = new int[1];
        CL.clGetPlatformIDs(0, null, num);

        // Obtain the platform IDs
        cl_platform_id[] platforms = new cl_platform_id[num[0]];
        CL.clGetPlatformIDs(num[0], platforms, null);

        for(int i = 0; i < platforms.length; i++){
            System.out.println(Integer.toString(i)+":" + getString(platforms[i], CL_PLATFORM_NAME));

            // Obtain the number of devices in current platform
            num = new int[1];
            CL.clGetDeviceIDs(platforms[i], CL_DEVICE_TYPE_ALL, 0, null, num);

            // Obtain the all device ID
            cl_device_id devices[] = new cl_device_id[num[0]];
            CL.clGetDeviceIDs(platforms[i], CL_DEVICE_TYPE_ALL, num[0], devices, null);

            for(int j = 0; j < devices.length; j++){
                System.out.println("\t"+Integer.toString(j)+":" + getString(devices[j], CL_DEVICE_NAME));

                long[] workDims = getLongArr(devices[j], CL_DEVICE_MAX_WORK_ITEM_SIZES, 3);
                System.out.println("\t\tWork dimensions: " + Long.toString(workDims[0]) +"," + Long.toString(workDims[1])+ "," + Long.toString(workDims[2]));

                long workLimit = getLong(devices[j], CL_DEVICE_MAX_WORK_GROUP_SIZE);
                System.out.println("\t\tMax work size: " + Long.toString(workLimit));
                // Bytes to MB, for example 8589934592 / 1024 / 1024 = 8192.
                long memSize = getLong(devices[j], CL_DEVICE_GLOBAL_MEM_SIZE) / 1024 / 1024;
                System.out.println("\t\tGlobal memory: " + Long.toString(memSize) + "MB");

                // Bytes to KB, for example 65536 / 1024 = 64.
                long localMemSize = getLong(devices[j],CL_DEVICE_LOCAL_MEM_SIZE) / 1024;
                System.out.println("\t\tLocal memory: "+Long.toString(localMemSize)+"KB");

                int speed = getInt(devices[j],CL_DEVICE_MAX_CLOCK_FREQUENCY);
                System.out.println("\t\tCurrent core clock speed: "+Integer.toString(speed)+"MHz");

                String ver = getString(devices[j],CL_DEVICE_VERSION);
                System.out.println("\t\tSupported OpenCL version: "+ver);

                String vendor = getString(devices[j],CL_DEVICE_VENDOR);
                System.out.println("\t\tVendor: "+vendor);

                System.out.println("\t\tMax image (Tensor) dimensions: "+ Long.toString(getLong(devices[j],CL_DEVICE_IMAGE3D_MAX_WIDTH))+"x"+Long.toString(getLong(devices[j],CL_DEVICE_IMAGE3D_MAX_HEIGHT))+"x"+Long.toString(getLong(devices[j],CL_DEVICE_IMAGE3D_MAX_DEPTH)));
            }
        }
    }

    /**
     * Creates a context with a command queue and graph initialized for executing operations.
     * @param applyBackprop true if propagating backwards, false if only forward
     * @return the created graph as a GPUGraph
     * @throws Exception if the provided device does not exist or is already in use
     */
    public static GPUGraph createGraph(NNDevice dev, boolean applyBackprop) throws Exception {

        cl_context_properties properties = new cl_context_properties();
        // The context must name the platform the device belongs to.
        properties.addProperty(CL_CONTEXT_PLATFORM, dev.getPlatform());

        //Create contexts on each device
        cl_context context = CL.clCreateContext(properties, 1, new cl_device_id[]{dev.getDevice()}, null, null, null);

        //Set to use Out of Order Queues
        cl_queue_properties queueProperties = new cl_queue_properties();
        // Commands on this queue may run in any order, so dependencies between them cannot rely on
        // submission order.
        queueProperties.addProperty(CL_QUEUE_PROPERTIES, CL_QUEUE_OUT_OF_ORDER_EXEC_MODE_ENABLE);

        //Ask the context to use out of order execution
        cl_command_queue command_queue = CL.clCreateCommandQueueWithProperties(context,dev.getDevice(),queueProperties,null);
        return new GPUGraph(command_queue, context, dev.getDevice(), applyBackprop);
    }

    /**
     * Creates multiple contexts on the provided devices and load balances operations across them asynchronously.
     * @param applyBackprop true if propagating backwards, false if only forward
     * @return the created graph as a MultiGPUGraph
     * @throws Exception if either of the provided devices does not exist or is already in use
     */
    public static MultiGPUGraph createGraph(NNDevice dev1, NNDevice dev2, boolean applyBackprop) throws Exception {
        // Each device gets its own context and command queue.
        return new MultiGPUGraph(createGraph(dev1, applyBackprop), createGraph(dev2, applyBackprop), applyBackprop);
    }

    /**
     * Returns a graph that load balances for the provided devices asynchronously.
     * @param dev1 the first device to include
     * @param perf1 relative weight of dev1 when load balancing among graphs
     * @param dev2 the second device to include
     * @param perf2 relative weight of dev2 when load balancing among graphs
     * @param applyBackprop true if using graph for training, false otherwise
     * @return the created graph as a MultiGPUGraph
     * @throws Exception if either of the provided devices does not exist or is already in use
     */
    public static MultiGPUGraph createGraph(NNDevice dev1, double perf1, NNDevice dev2, double perf2, boolean applyBackprop) throws Exception {
        return new MultiGPUGraph(createGraph(dev1, applyBackprop), perf1, createGraph(dev2, applyBackprop), perf2, applyBackprop);
    }

    /**
     * Helper function to retrieve string data from the specified device and parameter name.
     * @param device the device to query
     * @param paramName the constant specified by OpenCL
     * @return the String result
     */
    public static String getString(cl_device_id device, int paramName)
    {
        long[] size = new long[1];
        // Size query only; the reported length includes the terminating NUL.
        clGetDeviceInfo(device, paramName, 0, null, size);
        byte[] buffer = new byte[(int)size[0]];
        clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);
        // Drops the trailing NUL, so a reported size of 4 yields a 3-character string.
        return new String(buffer, 0, buffer.length-1);
    }

    /**
     * Helper function to get the string information from the specified platform for the provided parameter name
     * @param platform the platform queried for information
     * @param paramName the constant specified by OpenCL
     * @return the String result
     */
    public static String getString(cl_platform_id platform, int paramName)
    {
        long[] size = new long[1];
        clGetPlatformInfo(platform, paramName, 0, null, size);
        byte[] buffer = new byte[(int)size[0]];
        clGetPlatformInfo(platform, paramName, buffer.length, Pointer.to(buffer), null);
        // Drops the trailing NUL, as in the device version.
        return new String(buffer, 0, buffer.length-1);
    }

    /**
     * Helper function to get array of long values
     * @param device the device to query
     * @param paramName the parameter to query
     * @param size the number of long values
     * @return the long values
     */
    public static long[] getLongArr(cl_device_id device, int paramName, int size) {

        // 8 bytes per value, so size 3 reads 24 bytes.
        byte[] buffer = new byte[size * 8];
        clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);

        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
        // Decodes the bytes as little-endian values.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(buffer);

        byteBuffer.flip();
        long[] toReturn = new long[size];
        for(int i = 0; i < size;i++){
            // Absolute reads at i*8, so the buffer position does not matter.
            toReturn[i] = byteBuffer.getLong(i*8);
        }
        byteBuffer.clear();

        return toReturn;
    }

    /**
     * Helper function to get a single long value from the provided device and parameter name
     * @param device the device to query
     * @param paramName the parameter to query
     * @return the long value
     */
    public static long getLong(cl_device_id device, int paramName) {

        // Reads one 8-byte value.
        byte[] buffer = new byte[8];
        clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);

        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(buffer);

        byteBuffer.flip();
        return byteBuffer.getLong();
    }

    /**
     * Retrieves a boolean value from the specified device and parameter name.
     * @param device the device to query
     * @param paramName the OpenCL specified constant
     * @return the boolean value
     */
    public static boolean getBool(cl_device_id device, int paramName){
        int[] buffer = new int[1];
        clGetDeviceInfo(device, paramName, Sizeof.cl_uint, Pointer.to(buffer), null);
        // Any nonzero cl_bool counts as true.
        if(buffer[0] != 0){
            return true;
        }else
            return false;
    }

    /**
     * Retrieves an int value from the specified device and parameter name.
     * @param device the device to query
     * @param paramName the OpenCL specified constant
     * @return the int value
     */
    public static int getInt(cl_device_id device, int paramName) {

        // Reads one 4-byte value.
        byte[] buffer = new byte[4];
        clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);

        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(buffer);

        byteBuffer.flip();
        return byteBuffer.getInt();
    }

}
