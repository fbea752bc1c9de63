/*
 * Lazily builds one shared Vulkan instance, physical device and logical device with no window, and
 * hands them out through a singleton. ensureInitialized creates the instance, takes the first
 * enumerated physical device that has a graphics-capable queue family, and creates a logical
 * device with one queue from that family. isReady and the getters only read the result. getDevice
 * and getPhysicalDevice return null until ensureInitialized has succeeded, so callers must call it
 * first. Any failed Vulkan call surfaces as an IllegalStateException from check.
 */
package com.vallalix.gl;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide headless Vulkan context that backs the GL compat classes: one instance, one
 * physical device and one logical device with a single graphics queue. No window or surface is
 * needed to create images and buffers.
 */
public final class VulkanContext {
    private static final Logger LOGGER = LoggerFactory.getLogger("GL2VK/VulkanContext");

    /**
     * Created eagerly when the class initialises, but the constructor does no Vulkan work, so
     * loading the class never touches the driver.
     */
    private static final VulkanContext INSTANCE = new VulkanContext();

    /**
     * Set just before device inside ensureInitialized; because the volatile write of device
     * follows it, a thread that reads a non-null device also sees this value.
     */
    private VkPhysicalDevice physicalDevice;
    /** Written last and only once, so a non-null device means the context is complete. */
    private volatile VkDevice device;

    private VulkanContext() {
    }

    public static VulkanContext get() {
        return INSTANCE;
    }

    public boolean isReady() {
        return device != null;
    }

    public VkDevice getDevice() {
        return device;
    }

    public VkPhysicalDevice getPhysicalDevice() {
        return physicalDevice;
    }

    /**
     * Creates the context on the first successful call; later calls do nothing. A failed step
     * frees what was created and throws, so the next call tries again.
     */
    public synchronized void ensureInitialized() {
        if (device != null) {
            return;
        }
        // Every struct and buffer below, including those findGraphicsQueueFamily allocates, lives
        // on this stack frame and is freed when the try ends; only the Vulkan handles outlive the
        // method.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkApplicationInfo appInfo = VkApplicationInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_APPLICATION_INFO)
                    .pApplicationName(stack.UTF8("VALLALIX"))
                    .apiVersion(VK10.VK_API_VERSION_1_0);
            // calloc zeroes the struct, so no layers, extensions or pNext chain are enabled.
            VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO)
                    .pApplicationInfo(appInfo);
            // One slot serves twice: it receives the instance handle, which is read out into
            // instance before vkCreateDevice overwrites the slot with the device handle.
            PointerBuffer pHandle = stack.mallocPointer(1);
            check(VK10.vkCreateInstance(instanceInfo, null, pHandle), "vkCreateInstance");
            VkInstance instance = new VkInstance(pHandle.get(0), instanceInfo);

            // Stays false on every path that throws after the instance exists, so the finally
            // block destroys that instance and the next call starts from scratch.
            boolean created = false;
            try {
                IntBuffer pCount = stack.mallocInt(1);
                // Two-call enumeration: the first call reads the count and the second fills a
                // buffer of that size. With zero devices the loop below never runs and the
                // exception reports 0 devices found.
                check(VK10.vkEnumeratePhysicalDevices(instance, pCount, null), "vkEnumeratePhysicalDevices");
                PointerBuffer pDevices = stack.mallocPointer(pCount.get(0));
                check(VK10.vkEnumeratePhysicalDevices(instance, pCount, pDevices), "vkEnumeratePhysicalDevices");

                VkPhysicalDevice chosen = null;
                int queueFamily = -1;
                // Takes the first device in the driver's order that has a graphics family. For
                // example, if device 0 has none and device 1 reports families [transfer,
                // graphics], chosen is device 1 and queueFamily is 1. The chosen == null test ends
                // the loop, so a later device cannot overwrite queueFamily.
                for (int i = 0; i < pDevices.limit() && chosen == null; i++) {
                    VkPhysicalDevice candidate = new VkPhysicalDevice(pDevices.get(i), instance);
                    queueFamily = findGraphicsQueueFamily(candidate, stack);
                    if (queueFamily >= 0) {
                        chosen = candidate;
                    }
                }
                if (chosen == null) {
                    throw new IllegalStateException("No Vulkan device with a graphics queue ("
                            + pCount.get(0) + " devices found)");
                }

                // Requests one queue from the chosen family with priority 1.0; the device enables
                // no extensions or features.
                VkDeviceQueueCreateInfo.Buffer queueInfo = VkDeviceQueueCreateInfo.calloc(1, stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_DEVICE_QUEUE_CREATE_INFO)
                        .queueFamilyIndex(queueFamily)
                        .pQueuePriorities(stack.floats(1.0f));
                VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_DEVICE_CREATE_INFO)
                        .pQueueCreateInfos(queueInfo);
                // A non-success result throws into the finally block while created is still false.
                check(VK10.vkCreateDevice(chosen, deviceInfo, null, pHandle), "vkCreateDevice");

                physicalDevice = chosen;
                // Assigned last, so the volatile write publishes a complete context and makes
                // isReady true. The synchronized method keeps two concurrent first calls from both
                // creating devices.
                device = new VkDevice(pHandle.get(0), chosen, deviceInfo);
                created = true;
                LOGGER.info("Vulkan device created (queue family {})", queueFamily);
            } finally {
                if (!created) {
                    VK10.vkDestroyInstance(instance, null);
                }
            }
        }
    }

    /**
     * Returns the index of the first queue family whose flags include VK_QUEUE_GRAPHICS_BIT, or -1
     * when none does. The first call reads the family count and the second fills a stack buffer of
     * that many entries.
     */
    private static int findGraphicsQueueFamily(VkPhysicalDevice physical, MemoryStack stack) {
        IntBuffer pCount = stack.mallocInt(1);
        VK10.vkGetPhysicalDeviceQueueFamilyProperties(physical, pCount, null);
        VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(pCount.get(0), stack);
        VK10.vkGetPhysicalDeviceQueueFamilyProperties(physical, pCount, families);
        for (int i = 0; i < families.capacity(); i++) {
            if ((families.get(i).queueFlags() & VK10.VK_QUEUE_GRAPHICS_BIT) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns any VkResult other than VK_SUCCESS, including non-error status codes, into an
     * IllegalStateException naming the step and the numeric result.
     */
    private static void check(int result, String step) {
        if (result != VK10.VK_SUCCESS) {
            throw new IllegalStateException(step + " failed: VkResult " + result);
        }
    }
}
