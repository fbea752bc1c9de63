// Stand-in for Fabric Loader's ModInitializer (the loader is not served here): only the member
// that the mod implements.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
