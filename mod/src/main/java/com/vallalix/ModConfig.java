/*
 * Holds the package-prefix deny and allow lists that pick which classes GlCallTransformer may
 * rewrite, plus two logging flags, and maps them to JSON keys through Gson. get() loads once and
 * caches the result; load() parses the file or else builds defaults that deny the game, loader,
 * LWJGL and mod packages, and writes them back. shouldTransform checks the denylist before the
 * allowlist.
 */
package com.vallalix;

import com.vallalix.shadow.gson.Gson;
import com.vallalix.shadow.gson.GsonBuilder;
import com.vallalix.shadow.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loaded from vallalix.json in the Fabric config directory. The file is written with defaults when it
 * is missing or cannot be loaded.
 */
public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("GL2VK/Config");
    /**
     * Pretty printing keeps the saved file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "vallalix.json";

    /**
     * Gson builds the object through the implicit no-arg constructor, so a key missing from the
     * file keeps the initial value shown here.
     */
    @SerializedName("allowlist")
    public List<String> allowlist = new ArrayList<>();

    @SerializedName("denylist")
    public List<String> denylist = new ArrayList<>();

    @SerializedName("debug")
    public boolean debug = false;

    @SerializedName("logTransformedClasses")
    public boolean logTransformedClasses = false;

    private static ModConfig INSTANCE;

    /**
     * Only the first call reads the file; later calls return the same object even if the file
     * changes.
     */
    public static ModConfig get() {
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    public static ModConfig load() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        Path configPath = configDir.resolve(CONFIG_FILE);

        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                ModConfig cfg = GSON.fromJson(reader, ModConfig.class);
                // Gson returns null for an empty file, which then falls through to the defaults
                // below.
                if (cfg != null) {
                    LOGGER.info("Loaded config from {}", configPath);
                    return cfg;
                }
            } catch (Exception e) {
                // A read or parse error also falls through, so save then overwrites the unreadable
                // file with defaults.
                LOGGER.error("Failed to load config, using defaults", e);
            }
        }

        // Дефолт: не трогаем Minecraft, Fabric, LWJGL и сам мод
        ModConfig defaults = new ModConfig();
        defaults.denylist.add("net.minecraft");
        defaults.denylist.add("com.mojang");
        defaults.denylist.add("net.fabricmc");
        defaults.denylist.add("com.vallalix");
        defaults.denylist.add("org.lwjgl");        // никогда не трогать
        // Already covered by the "com.vallalix" prefix. It is kept as an explicit entry.
        defaults.denylist.add("com.vallalix.shadow.asm");

        save(defaults, configPath);
        return defaults;
    }

    public static void save(ModConfig config, Path path) {
        try {
            // Creates the config directory if absent before writing into it.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(config, writer);
            }
            LOGGER.info("Saved default config to {}", path);
        } catch (IOException e) {
            LOGGER.error("Failed to save config", e);
        }
    }

    public boolean shouldTransform(String className) {
        if (className == null) return false;

        // The package is the text before the last dot, e.g. "a.b.C" gives "a.b"; a name with no
        // dot gives "".
        String pkg = className.contains(".")
            ? className.substring(0, className.lastIndexOf('.'))
            : "";

        // denylist check
        for (String deny : denylist) {
            // Deny wins and matching is a plain string prefix, so "com.vallalix.gl.GlCompat11" is
            // rejected by "com.vallalix" even when it is also allowlisted.
            if (className.startsWith(deny) || pkg.startsWith(deny)) return false;
        }

        // allowlist check
        if (allowlist != null && !allowlist.isEmpty()) {
            for (String allow : allowlist) {
                if (className.startsWith(allow) || pkg.startsWith(allow)) return true;
            }
            return false;
        }

        return true; // allowlist пуст → трансформировать всё не в denylist
    }
}
