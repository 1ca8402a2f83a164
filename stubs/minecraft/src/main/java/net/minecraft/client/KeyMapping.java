/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client;

/** A key of the controls, named by its translation key. */
public class KeyMapping {

    private final String name;

    /**
     * Takes only a name; the game's constructor also takes a key and category.
     */
    public KeyMapping(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
