// Plain stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent: only what this project calls.
package net.minecraft.server.level;

public class ServerBossEvent {
}
