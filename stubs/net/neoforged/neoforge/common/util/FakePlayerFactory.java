// Plain stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory: only what this project calls.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** One fake player per level and profile id, made on first use. */
public class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    private static final Map<ServerLevel, Map<UUID, FakePlayer>> PLAYERS = new HashMap<>();

    public static FakePlayer getMinecraft(ServerLevel level) { return get(level, MINECRAFT); }

    /**
     * Never emptied; NeoForge drops a level's fake players when it unloads.
     */
    public static FakePlayer get(ServerLevel level, GameProfile profile) { return PLAYERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(profile.getId(), id -> new FakePlayer(level, profile)); }
}
