/*
 * Exposes the GL 2.0 texture and buffer entry points by forwarding each call unchanged to
 * GlCompat11, so it keeps no state of its own. Ids, bindings and Vulkan objects are shared with
 * every other class that calls GlCompat11.
 */
package com.vallalix.gl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texture and buffer helpers for OpenGL 2.0. Delegates to {@link GlCompat11}.
 */
public final class GlCompat20 {
    private static final Logger LOGGER = LoggerFactory.getLogger("GL2VK/GlCompat20");

    private GlCompat20() {
    }

    /**
     * Draws from the same counter as GlCompat11, so ids from different compat classes never
     * collide.
     */
    public static void glGenTextures(int n, IntBuffer textures) {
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
        GlCompat11.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
    }

    public static void glGenBuffers(int n, IntBuffer buffers) {
        GlCompat11.glGenBuffers(n, buffers);
    }

    public static int glGenBuffers() {
        return GlCompat11.glGenBuffers();
    }

    public static void glBindBuffer(int target, int buffer) {
        GlCompat11.glBindBuffer(target, buffer);
    }

    /**
     * The size is taken from the bytes remaining in data, with null counting as zero bytes.
     */
    public static void glBufferData(int target, ByteBuffer data, int usage) {
        GlCompat11.glBufferData(target, data, usage);
    }

    /**
     * A size of zero still creates a one-byte Vulkan buffer downstream.
     */
    public static void glBufferData(int target, long size, ByteBuffer data, int usage) {
        GlCompat11.glBufferData(target, size, data, usage);
    }
}
