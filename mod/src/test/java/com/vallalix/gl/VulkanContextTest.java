/*
 * Checks on this machine's Vulkan driver that ensureInitialized makes the context ready and that a
 * second call keeps the same VkDevice object instead of creating another.
 */
package com.vallalix.gl;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lwjgl.vulkan.VkDevice;

class VulkanContextTest {

    @Test
    void initialisesOnceOnThisMachinesDevice() {
        VulkanContext context = VulkanContext.get();
        context.ensureInitialized();
        assertTrue(context.isReady());
        VkDevice device = context.getDevice();

        context.ensureInitialized();

        assertSame(device, context.getDevice());
    }
}
