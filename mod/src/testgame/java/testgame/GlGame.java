package testgame;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A game class for the start and the transformer tests: it calls LWJGL's GL11, GL20 and GL30
 * directly, as another mod would, and runs only once those calls are redirected.
 */
public class GlGame {

    public static void main(String[] args) {
        // Each GL call here is one that the transformer test expects to be redirected.
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // 16 x 16 texels, RGBA with one unsigned byte per channel = 1024 bytes.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                ByteBuffer.allocateDirect(16 * 16 * 4));

        int buffer = GL20.glGenBuffers();
        GL20.glBindBuffer(GL20.GL_ARRAY_BUFFER, buffer);
        ByteBuffer vertices = ByteBuffer.allocateDirect(8);
        // Two ints = 8 bytes; the flip passes position 0 and limit 8.
        vertices.putInt(1).putInt(2).flip();
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, vertices, GL30.GL_STATIC_DRAW);

        System.out.println("GlGame finished: texture " + texture + ", buffer " + buffer);
    }

    /** A call that is not listed for redirection; never run. */
    static void enableTextures() {
        // This call stays on GL11, as the transformer test checks.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }
}
