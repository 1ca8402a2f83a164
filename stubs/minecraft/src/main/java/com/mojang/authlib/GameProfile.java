/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity. */
public record GameProfile(UUID id, String name) {}
