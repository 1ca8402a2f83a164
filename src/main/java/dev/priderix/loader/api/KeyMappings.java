package dev.priderix.loader.api;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Collects addon key mappings before the game options are loaded.
 */
public final class KeyMappings {

    /**
     * Copy-on-write, so iterating the registered() view sees a snapshot even while other code is
     * registering.
     */
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappings() {
    }

    /**
     * Registers the mapping. Must be called before the game options are loaded.
     *
     * @param mapping the mapping to register.
     * @return the mapping.
     */
    public static KeyMapping register(KeyMapping mapping) {
        Minecraft minecraft = Minecraft.getInstance();
        // Registration is allowed while no Minecraft instance or options exist yet. Once the
        // options are loaded, it throws.
        if (minecraft != null && minecraft.options != null) {
            throw new IllegalStateException("Tasten müssen in onInitialize() registriert werden, "
                    + "die Optionen sind schon geladen");
        }

        REGISTERED.add(mapping);
        return mapping;
    }

    /** All registered mappings, read-only. */
    public static List<KeyMapping> registered() {
        // A view, not a copy: mappings registered later show up in it.
        return Collections.unmodifiableList(REGISTERED);
    }
}
