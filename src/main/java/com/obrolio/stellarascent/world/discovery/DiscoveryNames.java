package com.obrolio.stellarascent.world.discovery;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Looks up display names for discoveries, using client-side names where available. */
public final class DiscoveryNames {
    /** Client-side name lookup by discovery id; returns an empty name by default. */
    public static Function<String, String> client = id -> "";

    /** Server levels always use the given name; client levels prefer a non-blank client name. */
    public static String name(Level level, String id, String authoritative) {
        // Blank or null client names fall back to the authoritative name.
        return level instanceof ServerLevel ? authoritative : clientName(id, authoritative);
    }

    public static String clientName(String id, String authoritative) {
        String name = client.apply(id);
        return name == null || name.isBlank() ? authoritative : name;
    }

    private DiscoveryNames() {}
}
