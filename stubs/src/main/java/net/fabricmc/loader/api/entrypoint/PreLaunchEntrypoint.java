// Stand-in for Fabric Loader's PreLaunchEntrypoint (the loader is not served here): only the
// member that the mod implements.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
