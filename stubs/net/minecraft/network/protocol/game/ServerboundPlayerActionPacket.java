// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    public static class Action {}
}
