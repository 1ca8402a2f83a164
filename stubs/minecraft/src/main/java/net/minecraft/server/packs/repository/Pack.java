/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

/** A resource pack the game can select. */
public class Pack {

    private final PackLocationInfo location;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.selectionConfig = selectionConfig;
    }

    /** The pack of a zip file, or null where its pack.mcmeta is missing or holds no "pack" object. */
    public static Pack readMetaAndCreate(PackLocationInfo location, FilePackResources.FileResourcesSupplier resources,
                                         PackType type, PackSelectionConfig selectionConfig) {
        // Ignores type and only checks for a "pack" object, giving null on any read failure; the
        // game's version also reads the pack format to judge compatibility.
        try (ZipFile zip = new ZipFile(resources.path().toFile())) {
            ZipEntry entry = zip.getEntry("pack.mcmeta");
            if (entry == null) {
                return null;
            }
            JsonObject meta = JsonParser.parseReader(
                    new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject();
            return meta.has("pack") && meta.get("pack").isJsonObject() ? new Pack(location, selectionConfig) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    /** Where a pack sits in the selection. */
    public enum Position {
        TOP, BOTTOM
    }
}
