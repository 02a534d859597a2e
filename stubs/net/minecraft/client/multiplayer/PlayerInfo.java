// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only what this project calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.GameType;

/** One entry of the tab list. */
public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    /**
     * Always SURVIVAL; no setter exists in this stub.
     */
    public GameType getGameMode() { return gameMode; }
    public PlayerSkin getSkin() { return Minecraft.getInstance().getSkinManager().getInsecureSkin(profile); }
}
