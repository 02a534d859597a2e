/*
 * Reads a per-player boolean flag from persistent data, and a null player counts as disabled.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.world.entity.player.Player;

public final class PlacementOrientation {
    public static final String KEY = "StellarFreePlacement";
    public static boolean enabled(Player p) { return p != null && p.getPersistentData().getBoolean(KEY); }
    private PlacementOrientation() {}
}
