// Plain stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what this project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();
    protected final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The local game mode decides, as the client keeps it. */
    @Override protected GameType gameMode() { return minecraft.gameMode == null ? super.gameMode() : minecraft.gameMode.getPlayerMode(); }

    /** With no server to ask, the player is revived where it stands. */
    public void respawn() { setHealth(getMaxHealth()); }

    /**
     * Minecraft also tells the server the container closed; this only clears the screen.
     */
    @Override
    public void closeContainer() { minecraft.setScreen(null); }
    /** The local player ticks while the chunk it stands in is loaded. */
    @Override public void tick() { if (level().hasChunkAt(blockPosition().getX(), blockPosition().getZ())) super.tick(); }
}
