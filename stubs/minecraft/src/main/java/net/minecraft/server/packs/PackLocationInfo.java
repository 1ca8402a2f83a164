/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

/** Where a resource pack comes from. */
public record PackLocationInfo(String id, Component title, PackSource source, Optional<?> knownPackInfo) {}
