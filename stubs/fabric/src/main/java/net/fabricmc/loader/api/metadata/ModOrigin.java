/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

/** Where a mod was loaded from. */
public interface ModOrigin {

    Kind getKind();

    List<Path> getPaths();

    enum Kind {
        PATH, NESTED
    }
}
