// Plain stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what this project calls.
package net.minecraft.server.level;

public class ServerLevel {
}
