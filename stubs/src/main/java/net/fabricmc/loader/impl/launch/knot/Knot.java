// Stand-in for Fabric Loader's Knot launcher (the loader and the game are not served here). It
// does the host's part and no more: it starts each mod's preLaunch and main entrypoints from
// fabric.mod.json, then loads the game's classes through KnotClassLoader and runs its main class.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class Knot {

    private Knot() {
    }

    /** Usage: Knot [gameClasspath mainClass [args...]]; with no game classpath it stops after the mods start. */
    public static void main(String[] args) throws Throwable {
        List<String> preLaunch = new ArrayList<>();
        List<String> main = new ArrayList<>();
        Enumeration<URL> mods = Knot.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints != null) {
                    addEntrypoints(entrypoints, "preLaunch", preLaunch);
                    addEntrypoints(entrypoints, "main", main);
                }
            }
        }
        for (String name : preLaunch) {
            ((PreLaunchEntrypoint) create(name)).onPreLaunch();
        }
        // Unlike Fabric, which runs main entrypoints once the game starts, this stub runs them
        // before any game class loads.
        for (String name : main) {
            ((ModInitializer) create(name)).onInitialize();
        }

        if (args.length < 2) {
            return;
        }
        URL gameClasspath = Paths.get(args[0]).toUri().toURL();
        try (KnotClassLoader loader = new KnotClassLoader(new URL[] {gameClasspath}, Knot.class.getClassLoader())) {
            Class<?> mainClass = Class.forName(args[1], true, loader);
            mainClass.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
        }
    }

    /** The transformer that the mod stored at pre-launch, or null when it stored none. */
    static ClassFileTransformer registeredTransformer() {
        try {
            return (ClassFileTransformer) Class.forName("com.vallalix.VALLALIXMod$RegisteredTransformer")
                    .getField("HOLDER").get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void addEntrypoints(JsonObject entrypoints, String key, List<String> into) {
        if (entrypoints.has(key)) {
            for (JsonElement element : entrypoints.getAsJsonArray(key)) {
                into.add(element.getAsString());
            }
        }
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
