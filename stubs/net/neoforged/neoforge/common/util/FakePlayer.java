// Plain stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer: only what this project calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it, used by machines and tests to act as a player. */
public class FakePlayer extends ServerPlayer {
    /**
     * Overrides no ServerPlayer behaviour, unlike NeoForge's fake player.
     */
    public FakePlayer(ServerLevel level, GameProfile name) { super(level.getServer(), level, name, ClientInformation.createDefault()); }
}
