package dev.priderix.loader.api;

/**
 * The entrypoint of an addon that uses the Heldix API.
 *
 * <p>Keys are registered here, through {@code dev.priderix.loader.api.KeyMappings}.</p>
 */
@FunctionalInterface
public interface HeldixModInitializer {

    /**
     * Key mappings must be registered during this call, before the game options load.
     */
    void onInitialize();
}
