/*
 * Tests ModConfig.load against config/vallalix.json under a fresh temporary game directory, and
 * the prefix rules of shouldTransform. Each test points user.dir at its own directory before it
 * runs and restores it afterwards, so load never reads or writes the real working directory.
 */
package com.vallalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    /**
     * Compared with assertEquals on lists, so order matters as well as the entries; KnotStartTest
     * reuses it.
     */
    static final List<String> DEFAULT_DENYLIST = List.of("net.minecraft", "com.mojang", "net.fabricmc",
            "com.vallalix", "org.lwjgl", "com.vallalix.shadow.asm");

    /** The game directory, which the loader stand-in takes from the working directory. */
    @TempDir
    Path gameDir;
    private String workingDir;

    @BeforeEach
    void enterGameDir() {
        workingDir = System.getProperty("user.dir");
        System.setProperty("user.dir", gameDir.toString());
    }

    @AfterEach
    void leaveGameDir() {
        System.setProperty("user.dir", workingDir);
    }

    private Path writeConfig(String json) throws IOException {
        Path file = gameDir.resolve("config/vallalix.json");
        // The temporary directory starts empty, so the config folder must be created first.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, json);
    }

    @Test
    void missingFileIsWrittenWithDefaults() {
        ModConfig config = ModConfig.load();

        assertEquals(DEFAULT_DENYLIST, config.denylist);
        assertTrue(config.allowlist.isEmpty());
        assertTrue(Files.exists(gameDir.resolve("config/vallalix.json")));
        // A second load reads the file the first one wrote, so the defaults survive a round trip
        // through JSON.
        assertEquals(DEFAULT_DENYLIST, ModConfig.load().denylist);
    }

    @Test
    void existingFileIsHonoured() throws IOException {
        writeConfig("{\"allowlist\": [\"org.example\"], \"denylist\": [\"org.example.internal\"],"
                + " \"debug\": true, \"logTransformedClasses\": true}");

        ModConfig config = ModConfig.load();

        assertEquals(List.of("org.example"), config.allowlist);
        assertEquals(List.of("org.example.internal"), config.denylist);
        assertTrue(config.debug);
        assertTrue(config.logTransformedClasses);
    }

    @Test
    void emptyFileGivesDefaults() throws IOException {
        // An empty file is treated like a missing one instead of failing to parse.
        writeConfig("");

        assertEquals(DEFAULT_DENYLIST, ModConfig.load().denylist);
    }

    @Test
    void denylistWinsAndAllowlistAdmitsOnlyItsPrefixes() {
        ModConfig config = new ModConfig();
        config.allowlist.add("org.example");
        config.denylist.add("org.example.internal");

        // org.example.internal.Foo matches both lists and is refused, so denial is checked first.
        // org.other.Bar matches neither list and is refused because a non-empty allowlist admits
        // only its own prefixes.
        assertTrue(config.shouldTransform("org.example.Foo"));
        assertFalse(config.shouldTransform("org.example.internal.Foo"));
        assertFalse(config.shouldTransform("org.other.Bar"));
    }

    @Test
    void emptyAllowlistAdmitsAllThatIsNotDenied() {
        ModConfig config = new ModConfig();
        config.denylist.add("net.minecraft");

        assertTrue(config.shouldTransform("org.other.Bar"));
        assertFalse(config.shouldTransform("net.minecraft.client.Main"));
    }
}
