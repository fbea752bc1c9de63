/*
 * Gives GL 3.0 callers the same texture and buffer calls as the lower versions by passing every
 * argument straight to GlCompat11. A texture bound here and filled through GlCompat20, or the
 * reverse, reaches the same Vulkan image, because the binding lives in GlCompat11's static state.
 */
package com.vallalix.gl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** GL 3.0 specific helpers that delegate to lower level GL1 implementations. */
public final class GlCompat30 {
    private static final Logger LOGGER = LoggerFactory.getLogger("GL2VK/GlCompat30");

    private GlCompat30() {
    }

    // ------------------------------------------------------------------
    // Delegating helpers
    // ------------------------------------------------------------------
    public static void glGenTextures(int n, IntBuffer textures) {
        // Ids fill the caller's buffer from its current position and stop when it is full.
        GlCompat11.glGenTextures(n, textures);
    }

    public static int glGenTextures() {
        return GlCompat11.glGenTextures();
    }

    public static void glBindTexture(int target, int texture) {
        GlCompat11.glBindTexture(target, texture);
    }

    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
            int format, int type, ByteBuffer pixels) {
        // Only width and height reach the Vulkan image; the format arguments are passed on, but
        // the image is always RGBA8.
        GlCompat11.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
    }

    public static void glGenBuffers(int n, IntBuffer buffers) {
        GlCompat11.glGenBuffers(n, buffers);
    }

    public static int glGenBuffers() {
        return GlCompat11.glGenBuffers();
    }

    /**
     * Sets the single process-wide buffer binding, whatever the target.
     */
    public static void glBindBuffer(int target, int buffer) {
        GlCompat11.glBindBuffer(target, buffer);
    }

    public static void glBufferData(int target, ByteBuffer data, int usage) {
        GlCompat11.glBufferData(target, data, usage);
    }

    public static void glBufferData(int target, long size, ByteBuffer data, int usage) {
        GlCompat11.glBufferData(target, size, data, usage);
    }
}
