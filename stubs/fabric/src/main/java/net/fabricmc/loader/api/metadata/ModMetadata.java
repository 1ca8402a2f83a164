/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

/** What a mod's fabric.mod.json says. */
public interface ModMetadata {

    String getId();

    String getName();

    Version getVersion();

    String getDescription();

    Collection<Person> getAuthors();
}
