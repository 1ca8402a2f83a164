/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.api.entrypoint;

/** Called before the game starts. */
public interface PreLaunchEntrypoint {

    void onPreLaunch();
}
