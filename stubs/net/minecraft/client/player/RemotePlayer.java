// Plain stand-in for Minecraft's net.minecraft.client.player.RemotePlayer: only what this project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) { super(level, profile); noPhysics = true; }
}
