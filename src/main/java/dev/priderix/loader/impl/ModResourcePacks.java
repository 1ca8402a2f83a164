/*
 * Offers each mod jar's client resources to Minecraft's pack repository as a built-in pack. append
 * adds one instance of this source behind the vanilla sources. When the repository asks, loadPacks
 * builds one Pack per ModPack and reports failures instead of throwing them.
 */
package dev.priderix.loader.impl;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

/**
 * Stellt die Ressourcen der Mods als Ressourcenpakete bereit.
 */
final class ModResourcePacks implements RepositorySource {

  /** Eine Mod als Ressourcenpaket. */
  record ModPack(String id, String name, Path file) {}

  private final List<ModPack> packs;

  ModResourcePacks(List<ModPack> packs) {
    // The list is copied once, so later changes to the caller's list are not seen.
    this.packs = List.copyOf(packs);
  }

  @Override
  public void loadPacks(Consumer<Pack> consumer) {
    for (ModPack mod : packs) {
      try {
        // Pack ids are "heldix:" plus the mod id, for example "heldix:my_mod".
        PackLocationInfo location = new PackLocationInfo("heldix:" + mod.id(), Component.literal(mod.name()),
            PackSource.BUILT_IN, Optional.empty());
        Pack pack = Pack.readMetaAndCreate(location, new FilePackResources.FileResourcesSupplier(mod.file()),
            PackType.CLIENT_RESOURCES, new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
        // A null pack is treated as invalid pack metadata and is only reported.
        if (pack != null) {
          consumer.accept(pack);
          continue;
        }
        LoaderCore.problem(mod.name() + ": pack.mcmeta ist ungültig – Ressourcen der Mod fehlen");
      } catch (Throwable t) {
        LoaderCore.problem(mod.name() + ": Ressourcen konnten nicht geladen werden (" + LoaderCore.describe(t) + ")");
      }
    }
  }

  /** Hängt die Mod-Ressourcen als letzte Quelle an; ohne Mod-Pakete bleibt die Liste unverändert. */
  static RepositorySource[] append(RepositorySource[] vanilla, List<ModPack> packs) {
    if (packs.isEmpty()) {
      return vanilla;
    }
    // This is a new array one longer than vanilla. The original array is left unchanged, and the
    // mod source sits at the last index.
    RepositorySource[] all = Arrays.copyOf(vanilla, vanilla.length + 1);
    all[vanilla.length] = new ModResourcePacks(packs);
    return all;
  }
}
