// Plain stand-in for Minecraft's net.minecraft.server.level.ServerEntity: only what this project calls.
package net.minecraft.server.level;

public class ServerEntity {
}
