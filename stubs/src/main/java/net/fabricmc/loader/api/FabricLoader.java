// Stand-in for Fabric Loader's FabricLoader (the loader is not served here): only the members
// that the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

public interface FabricLoader {

    /** The game directory is the working directory, as when the game is started from it. */
    static FabricLoader getInstance() {
        return () -> Paths.get(System.getProperty("user.dir"), "config");
    }

    /** The config folder of the game directory. */
    Path getConfigDir();
}
