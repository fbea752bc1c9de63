/*
 * Exercises GlCompat11, GlCompat20 and GlCompat30 against the machine's Vulkan device. It covers
 * texture ids, glTexImage2D creating an image with memory for the bound texture, and glBufferData
 * copying bytes into Vulkan memory. GlCompat11 keeps private static maps from GL ids to Vulkan
 * handles, and handles exposes them by reflection, also for KnotStartTest. The maps persist
 * between tests, so each test looks only at the ids it made.
 */
package com.vallalix.gl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkMemoryRequirements;

public class GlCompatTest {
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_ARRAY_BUFFER = 0x8892;
    private static final int GL_STATIC_DRAW = 0x88E4;

    /** One of GlCompat11's id-to-handle maps, such as TEXTURE_IMAGES or BUFFER_MEMORY. */
    @SuppressWarnings("unchecked")
    public static Map<Integer, Long> handles(String field) throws ReflectiveOperationException {
        Field map = GlCompat11.class.getDeclaredField(field);
        map.setAccessible(true);
        // Returns the live map rather than a copy, so callers that need a snapshot copy it
        // themselves.
        return (Map<Integer, Long>) map.get(null);
    }

    @Test
    void textureIdsComeFromOneCounterAcrossVersions() {
        int first = GlCompat11.glGenTextures();
        IntBuffer two = IntBuffer.allocate(2);
        GlCompat20.glGenTextures(2, two);
        int last = GlCompat30.glGenTextures();

        // Ids that strictly increase across calls through all three classes show one shared
        // counter; separate counters would repeat small ids.
        assertTrue(first < two.get(0) && two.get(0) < two.get(1) && two.get(1) < last);
    }

    @Test
    void texImageBacksOnlyTheBoundTextureWithAVulkanImage() throws ReflectiveOperationException {
        // Binding 0 leaves no texture bound, so glTexImage2D must leave the image map exactly as
        // snapshotted.
        GlCompat11.glBindTexture(GL_TEXTURE_2D, 0);
        Map<Integer, Long> before = new HashMap<>(handles("TEXTURE_IMAGES"));
        GlCompat11.glTexImage2D(GL_TEXTURE_2D, 0, 0, 8, 8, 0, 0, 0, null);
        assertEquals(before, handles("TEXTURE_IMAGES"));

        int texture = GlCompat20.glGenTextures();
        GlCompat20.glBindTexture(GL_TEXTURE_2D, texture);
        // 8 × 8 texels at 4 bytes each is 256 bytes, the lower bound checked below against the
        // image's memory requirements.
        GlCompat20.glTexImage2D(GL_TEXTURE_2D, 0, 0, 8, 8, 0, 0, 0, ByteBuffer.allocateDirect(8 * 8 * 4));

        long image = handles("TEXTURE_IMAGES").get(texture);
        assertNotEquals(VK10.VK_NULL_HANDLE, image);
        assertNotEquals(VK10.VK_NULL_HANDLE, (long) handles("TEXTURE_MEMORY").get(texture));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkMemoryRequirements requirements = VkMemoryRequirements.calloc(stack);
            VK10.vkGetImageMemoryRequirements(VulkanContext.get().getDevice(), image, requirements);
            assertTrue(requirements.size() >= 8 * 8 * 4);
        }
    }

    @Test
    void bufferDataFillsAVulkanBufferForTheBoundId() throws ReflectiveOperationException {
        int buffer = GlCompat30.glGenBuffers();
        GlCompat30.glBindBuffer(GL_ARRAY_BUFFER, buffer);
        ByteBuffer data = ByteBuffer.allocateDirect(16);
        for (int i = 0; i < 16; i++) {
            data.put((byte) (i * 7));
        }
        // flip sets position 0 and limit 16, so glBufferData sees all 16 bytes: 0, 7, 14 … 105.
        data.flip();

        GlCompat30.glBufferData(GL_ARRAY_BUFFER, data, GL_STATIC_DRAW);

        assertNotEquals(VK10.VK_NULL_HANDLE, (long) handles("BUFFER_HANDLES").get(buffer));
        long memory = handles("BUFFER_MEMORY").get(buffer);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer mapped = stack.mallocPointer(1);
            assertEquals(VK10.VK_SUCCESS,
                    VK10.vkMapMemory(VulkanContext.get().getDevice(), memory, 0, 16, 0, mapped));
            // ByteBuffer.equals compares remaining bytes, so this holds only if the mapped memory
            // matches and glBufferData left the position of data unchanged.
            assertEquals(data, MemoryUtil.memByteBuffer(mapped.get(0), 16));
            VK10.vkUnmapMemory(VulkanContext.get().getDevice(), memory);
        }
    }
}
