/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

/** The launcher that loads the game and its mods. */
public abstract class FabricLauncherBase {

    private static FabricLauncherBase launcher;

    protected FabricLauncherBase() {
        launcher = this;
    }

    public static FabricLauncherBase getLauncher() {
        return launcher;
    }

    /** Lets the game's class loader load classes from one more jar. */
    public abstract void addToClassPath(Path path);
}
