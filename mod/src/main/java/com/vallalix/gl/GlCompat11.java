/*
 * Maps a small set of OpenGL 1.1 texture and buffer calls onto Vulkan objects through LWJGL. The
 * glGen calls hand out integer ids from two atomic counters and register each id in two maps with
 * null-handle placeholders. The glBind calls record one current id per kind, and glTexImage2D or
 * glBufferData then replace the Vulkan image or buffer and its device memory for that id. All of
 * this state is static, so every caller, including the higher-level compat classes, shares the
 * same ids, maps and bindings.
 */
package com.vallalix.gl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkExtent3D;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared implementation for OpenGL 1.0/1.1 resource management calls. Higher
 * level compat classes delegate their common methods to this helper.
 */
public final class GlCompat11 {
    private static final Logger LOGGER = LoggerFactory.getLogger("GL2VK/GlCompat11");

    /**
     * Both counters start at 1 so that 0 never names a real object and can mean "nothing bound" in
     * the checks on boundTexture and boundBuffer; getAndIncrement gives concurrent callers
     * distinct ids.
     */
    private static final AtomicInteger NEXT_TEXTURE_ID = new AtomicInteger(1);
    private static final AtomicInteger NEXT_BUFFER_ID = new AtomicInteger(1);

    /**
     * Each map goes from a GL id to a raw Vulkan handle: VK_NULL_HANDLE from glGen until the first
     * data call, then the created image, buffer or memory.
     */
    private static final Map<Integer, Long> TEXTURE_IMAGES = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> TEXTURE_MEMORY = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> BUFFER_HANDLES = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> BUFFER_MEMORY = new ConcurrentHashMap<>();

    /**
     * There is one current texture and one current buffer for the whole process, not one per
     * target, and volatile makes a bind on one thread visible to the next data call on another.
     */
    private static volatile int boundTexture = 0;
    private static volatile int boundBuffer = 0;

    private GlCompat11() {
    }

    /**
     * Writes at most n ids, stopping early when the buffer runs out of room; for example, n=3 with
     * one free slot yields one id, and the buffer's position moves past each id written.
     */
    public static void glGenTextures(int n, IntBuffer textures) {
        if (n <= 0 || textures == null) {
            return;
        }
        try {
            for (int i = 0; i < n && textures.hasRemaining(); i++) {
                int id = NEXT_TEXTURE_ID.getAndIncrement();
                TEXTURE_IMAGES.put(id, VK10.VK_NULL_HANDLE);
                TEXTURE_MEMORY.put(id, VK10.VK_NULL_HANDLE);
                textures.put(id);
            }
            if (VulkanContext.get().isReady() && LOGGER.isDebugEnabled()) {
                LOGGER.debug("glGenTextures({}) → ids allocated", n);
            }
        } catch (Throwable t) {
            LOGGER.error("glGenTextures failed", t);
        }
    }

    /**
     * Uses a one-int off-heap buffer, returns the id written at index 0 and frees the buffer in
     * finally even if reading it throws.
     */
    public static int glGenTextures() {
        IntBuffer buf = MemoryUtil.memAllocInt(1);
        try {
            glGenTextures(1, buf);
            buf.rewind();
            return buf.get(0);
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    /**
     * Only records the id: the target is logged but not stored, and the id is not checked against
     * the maps, so the next glTexImage2D acts on whatever value was given.
     */
    public static void glBindTexture(int target, int texture) {
        try {
            boundTexture = texture;
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("glBindTexture(target={}, texture={})", target, texture);
            }
        } catch (Throwable t) {
            LOGGER.error("glBindTexture failed", t);
        }
    }

    /**
     * Only width and height shape the result; target, level, internalformat, border, format and
     * type do not affect the image, which is always a single-mip 2D R8G8B8A8_UNORM image with
     * optimal tiling.
     */
    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
            int format, int type, ByteBuffer pixels) {
        try {
            VulkanContext ctx = VulkanContext.get();
            ctx.ensureInitialized();
            if (!ctx.isReady()) {
                LOGGER.debug("glTexImage2D ignored – Vulkan not ready");
                return;
            }
            if (boundTexture == 0) {
                LOGGER.debug("glTexImage2D called with no texture bound");
                return;
            }

            // Free previous resources if any
            destroyTextureResources(boundTexture);

            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkImageCreateInfo imageInfo = VkImageCreateInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO)
                        .imageType(VK10.VK_IMAGE_TYPE_2D)
                        .format(VK10.VK_FORMAT_R8G8B8A8_UNORM)
                        .extent(VkExtent3D.calloc(stack).set(width, height, 1))
                        .mipLevels(1)
                        .arrayLayers(1)
                        .samples(VK10.VK_SAMPLE_COUNT_1_BIT)
                        .tiling(VK10.VK_IMAGE_TILING_OPTIMAL)
                        .usage(VK10.VK_IMAGE_USAGE_SAMPLED_BIT | VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT)
                        .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE)
                        .initialLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED);

                LongBuffer pImage = stack.mallocLong(1);
                int res = VK10.vkCreateImage(ctx.getDevice(), imageInfo, null, pImage);
                if (res != VK10.VK_SUCCESS) {
                    LOGGER.error("vkCreateImage failed: {}", res);
                    return;
                }
                long image = pImage.get(0);

                // allocate memory
                VkMemoryRequirements memReqs = VkMemoryRequirements.calloc(stack);
                VK10.vkGetImageMemoryRequirements(ctx.getDevice(), image, memReqs);

                // Asks for device-local memory, the kind used for an optimally tiled image that is
                // sampled and filled by transfer.
                VkMemoryAllocateInfo allocInfo = VkMemoryAllocateInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                        .allocationSize(memReqs.size())
                        .memoryTypeIndex(findMemoryType(ctx, memReqs.memoryTypeBits(),
                                VK10.VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT));
                LongBuffer pMemory = stack.mallocLong(1);
                res = VK10.vkAllocateMemory(ctx.getDevice(), allocInfo, null, pMemory);
                if (res != VK10.VK_SUCCESS) {
                    LOGGER.error("vkAllocateMemory (image) failed: {}", res);
                    // The image has no memory yet, so only the image needs destroying before
                    // returning.
                    VK10.vkDestroyImage(ctx.getDevice(), image, null);
                    return;
                }
                long memory = pMemory.get(0);
                VK10.vkBindImageMemory(ctx.getDevice(), image, memory, 0);
                // The maps are updated only after the memory is bound, so a failed call never
                // records a half-built image.
                TEXTURE_IMAGES.put(boundTexture, image);
                TEXTURE_MEMORY.put(boundTexture, memory);

                // Pixel data is not uploaded; only the image is created
                if (pixels != null && pixels.remaining() > 0) {
                    LOGGER.debug("glTexImage2D: image created ({}x{}), data upload skipped (TODO)", width, height);
                } else {
                    LOGGER.debug("glTexImage2D: empty image created ({}x{})", width, height);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("glTexImage2D failed", t);
        }
    }

    public static void glGenBuffers(int n, IntBuffer buffers) {
        if (n <= 0 || buffers == null) {
            return;
        }
        try {
            for (int i = 0; i < n && buffers.hasRemaining(); i++) {
                int id = NEXT_BUFFER_ID.getAndIncrement();
                BUFFER_HANDLES.put(id, VK10.VK_NULL_HANDLE);
                BUFFER_MEMORY.put(id, VK10.VK_NULL_HANDLE);
                buffers.put(id);
            }
        } catch (Throwable t) {
            LOGGER.error("glGenBuffers failed", t);
        }
    }

    public static int glGenBuffers() {
        IntBuffer buf = MemoryUtil.memAllocInt(1);
        try {
            glGenBuffers(1, buf);
            buf.rewind();
            return buf.get(0);
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    public static void glBindBuffer(int target, int buffer) {
        try {
            boundBuffer = buffer;
        } catch (Throwable t) {
            LOGGER.error("glBindBuffer failed", t);
        }
    }

    /**
     * Derives size from the bytes between position and limit: position 4 and limit 20 give 16, and
     * a null buffer gives size 0.
     */
    public static void glBufferData(int target, ByteBuffer data, int usage) {
        if (data == null) {
            glBufferData(target, 0L, null, usage);
            return;
        }
        glBufferData(target, data.remaining(), data, usage);
    }

    public static void glBufferData(int target, long size, ByteBuffer data, int usage) {
        try {
            VulkanContext ctx = VulkanContext.get();
            ctx.ensureInitialized();
            if (!ctx.isReady()) {
                LOGGER.debug("glBufferData ignored – Vulkan not ready");
                return;
            }
            if (boundBuffer == 0) {
                LOGGER.debug("glBufferData called with no buffer bound");
                return;
            }

            // Like the texture path, frees the id's previous buffer and memory first, so each call
            // fully replaces the storage.
            destroyBufferResources(boundBuffer);

            try (MemoryStack stack = MemoryStack.stackPush()) {
                // A size of 0 becomes 1 because Vulkan needs a buffer size above zero; the usage
                // flags are fixed and do not depend on target or usage.
                VkBufferCreateInfo bufferInfo = VkBufferCreateInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO)
                        .size(size > 0 ? size : 1)
                        .usage(VK10.VK_BUFFER_USAGE_VERTEX_BUFFER_BIT | VK10.VK_BUFFER_USAGE_INDEX_BUFFER_BIT
                                | VK10.VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT | VK10.VK_BUFFER_USAGE_TRANSFER_DST_BIT)
                        .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE);

                LongBuffer pBuffer = stack.mallocLong(1);
                int res = VK10.vkCreateBuffer(ctx.getDevice(), bufferInfo, null, pBuffer);
                if (res != VK10.VK_SUCCESS) {
                    LOGGER.error("vkCreateBuffer failed: {}", res);
                    return;
                }
                long buffer = pBuffer.get(0);
                VkMemoryRequirements memReqs = VkMemoryRequirements.calloc(stack);
                VK10.vkGetBufferMemoryRequirements(ctx.getDevice(), buffer, memReqs);

                // Host-visible and coherent memory lets the data be copied through a plain map
                // without explicit flushes.
                int memType = findMemoryType(ctx, memReqs.memoryTypeBits(),
                        VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
                if (memType < 0) {
                    memType = findMemoryType(ctx, memReqs.memoryTypeBits(), VK10.VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
                }

                VkMemoryAllocateInfo allocInfo = VkMemoryAllocateInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                        .allocationSize(memReqs.size())
                        .memoryTypeIndex(memType);
                LongBuffer pMemory = stack.mallocLong(1);
                res = VK10.vkAllocateMemory(ctx.getDevice(), allocInfo, null, pMemory);
                if (res != VK10.VK_SUCCESS) {
                    LOGGER.error("vkAllocateMemory (buffer) failed: {}", res);
                    VK10.vkDestroyBuffer(ctx.getDevice(), buffer, null);
                    return;
                }
                long memory = pMemory.get(0);
                VK10.vkBindBufferMemory(ctx.getDevice(), buffer, memory, 0);

                // The copy happens only for a non-empty buffer and takes min(size, remaining)
                // bytes from the buffer's position: size 64 with 16 bytes remaining copies 16
                // bytes and leaves the rest of the mapping as allocated.
                if (data != null && data.remaining() > 0) {
                    // map memory & copy (ensure same size)
                    PointerBuffer ppData = stack.mallocPointer(1);
                    res = VK10.vkMapMemory(ctx.getDevice(), memory, 0, size, 0, ppData);
                    if (res == VK10.VK_SUCCESS) {
                        long mapped = ppData.get(0);
                        MemoryUtil.memCopy(MemoryUtil.memAddress(data), mapped, Math.min(size, data.remaining()));
                        VK10.vkUnmapMemory(ctx.getDevice(), memory);
                    } else {
                        LOGGER.debug("vkMapMemory failed, data not uploaded");
                    }
                }

                // The handles are recorded even when mapping failed, so the id still owns the
                // buffer and memory and the next glBufferData frees them.
                BUFFER_HANDLES.put(boundBuffer, buffer);
                BUFFER_MEMORY.put(boundBuffer, memory);
                LOGGER.debug("glBufferData: buffer {} created (size={})", boundBuffer, size);
            }
        } catch (Throwable t) {
            LOGGER.error("glBufferData failed", t);
        }
    }

    /**
     * Returns the first memory type index i whose bit is set in typeFilter and whose flags contain
     * every requested property bit; for example, typeFilter 0b0110 checks only types 1 and 2. It
     * returns 0 when no type matches or the query throws.
     */
    private static int findMemoryType(VulkanContext ctx, int typeFilter, int properties) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceMemoryProperties memProps = VkPhysicalDeviceMemoryProperties.calloc(stack);
            VK10.vkGetPhysicalDeviceMemoryProperties(ctx.getPhysicalDevice(), memProps);
            for (int i = 0; i < memProps.memoryTypeCount(); i++) {
                if ((typeFilter & (1 << i)) != 0
                        && (memProps.memoryTypes(i).propertyFlags() & properties) == properties) {
                    return i;
                }
            }
        } catch (Throwable t) {
            LOGGER.error("findMemoryType failed", t);
        }
        return 0;
    }

    /**
     * Does nothing, including leaving the map entries in place, when Vulkan is not ready.
     * Otherwise it removes both entries first and then destroys the image before freeing the
     * memory bound to it. Null-handle placeholders from glGenTextures are skipped.
     */
    private static void destroyTextureResources(int id) {
        try {
            VulkanContext ctx = VulkanContext.get();
            if (!ctx.isReady()) {
                return;
            }
            Long image = TEXTURE_IMAGES.remove(id);
            Long memory = TEXTURE_MEMORY.remove(id);
            if (image != null && image != VK10.VK_NULL_HANDLE) {
                VK10.vkDestroyImage(ctx.getDevice(), image, null);
            }
            if (memory != null && memory != VK10.VK_NULL_HANDLE) {
                VK10.vkFreeMemory(ctx.getDevice(), memory, null);
            }
        } catch (Throwable t) {
            LOGGER.warn("destroyTextureResources({}) failed", id, t);
        }
    }

    /**
     * Does the same for buffers: the entries are removed even when a handle is only a placeholder,
     * and the buffer is destroyed before its memory is freed.
     */
    private static void destroyBufferResources(int id) {
        try {
            VulkanContext ctx = VulkanContext.get();
            if (!ctx.isReady()) {
                return;
            }
            Long buffer = BUFFER_HANDLES.remove(id);
            Long memory = BUFFER_MEMORY.remove(id);
            if (buffer != null && buffer != VK10.VK_NULL_HANDLE) {
                VK10.vkDestroyBuffer(ctx.getDevice(), buffer, null);
            }
            if (memory != null && memory != VK10.VK_NULL_HANDLE) {
                VK10.vkFreeMemory(ctx.getDevice(), memory, null);
            }
        } catch (Throwable t) {
            LOGGER.warn("destroyBufferResources({}) failed", id, t);
        }
    }
}
