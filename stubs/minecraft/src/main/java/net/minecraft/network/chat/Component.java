/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.network.chat;

/** A piece of text shown to the player. */
public final class Component {

    private final String text;

    private Component(String text) {
        this.text = text;
    }

    /**
     * Plain text only; the game's literal returns a styleable MutableComponent.
     */
    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }
}
