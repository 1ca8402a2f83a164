/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.api.metadata;

/** An author of a mod. */
public interface Person {

    String getName();
}
