/*
 * Runs the Knot launcher end to end on testgame.GlGame in a temporary game directory. It checks
 * that the mod wrote its default config and that the game's texture and buffer each got a Vulkan
 * handle. GlCompat11's maps are static and shared with other tests in the same JVM, so the test
 * snapshots their ids first and counts only those the run added.
 */
package com.vallalix;

import static com.vallalix.gl.GlCompatTest.handles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.vallalix.shadow.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.impl.launch.knot.Knot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnotStartTest {

    @TempDir
    Path gameDir;

    /** The ids that the run added to one of GlCompat11's maps. */
    private static Set<Integer> added(Map<Integer, Long> map, Set<Integer> before) {
        Set<Integer> ids = new HashSet<>(map.keySet());
        ids.removeAll(before);
        return ids;
    }

    @Test
    void startsTheModAndServesTheGamesGlCallsWithVulkan() throws Throwable {
        Set<Integer> texturesBefore = Set.copyOf(handles("TEXTURE_IMAGES").keySet());
        Set<Integer> buffersBefore = Set.copyOf(handles("BUFFER_HANDLES").keySet());
        String workingDir = System.getProperty("user.dir");
        // FabricLoader.getInstance derives the config folder from user.dir. The finally block
        // restores it, so other tests in the JVM keep the real working directory even when the
        // game throws.
        System.setProperty("user.dir", gameDir.toString());
        try {
            Knot.main(new String[] {System.getProperty("testgame.classes"), "testgame.GlGame"});
        } finally {
            System.setProperty("user.dir", workingDir);
        }

        ModConfig written = new Gson().fromJson(
                Files.readString(gameDir.resolve("config/vallalix.json")), ModConfig.class);
        assertEquals(ModConfigTest.DEFAULT_DENYLIST, written.denylist);

        Set<Integer> textures = added(handles("TEXTURE_IMAGES"), texturesBefore);
        Set<Integer> buffers = added(handles("BUFFER_HANDLES"), buffersBefore);
        // GlGame creates exactly one texture and one buffer.
        assertEquals(1, textures.size());
        assertEquals(1, buffers.size());
        assertNotEquals(0L, (long) handles("TEXTURE_IMAGES").get(textures.iterator().next()));
        assertNotEquals(0L, (long) handles("BUFFER_HANDLES").get(buffers.iterator().next()));
    }
}
