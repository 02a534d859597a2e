// Plain stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: only what this project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it; it is placed where the server says, so it starts at the origin. */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Minecraft passes the level's shared spawn position and angle here instead.
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }

    /** The game mode the tab list gives this player. */
    protected GameType gameMode() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(getUUID());
        return info == null ? GameType.SURVIVAL : info.getGameMode();
    }

    @Override public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode() == GameType.CREATIVE; }

    public PlayerSkin getSkin() { return Minecraft.getInstance().getSkinManager().getInsecureSkin(getGameProfile()); }
}
