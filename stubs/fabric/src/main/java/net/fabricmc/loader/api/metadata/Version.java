/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.api.metadata;

/** A mod's version. */
public interface Version {

    String getFriendlyString();
}
