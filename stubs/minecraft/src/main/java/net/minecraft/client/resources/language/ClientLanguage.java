/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

/** The game's translations in the chosen languages. */
public class ClientLanguage {

    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    /** Reads {@code assets/minecraft/lang/<code>.json} for each code; later ones override. */
    public static ClientLanguage loadFrom(ResourceManager resources, List<String> languages, boolean defaultRightToLeft) {
        // Ignores defaultRightToLeft and reads only the minecraft namespace; the game's loader
        // reads each namespace of every pack and keeps that flag.
        Map<String, String> storage = new HashMap<>();
        for (String code : languages) {
            try (InputStream in = resources.open("assets/minecraft/lang/" + code + ".json")) {
                if (in == null) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    storage.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new ClientLanguage(storage);
    }

    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }
}
