// Plain stand-in for Minecraft's net.minecraft.server.commands.TeleportCommand: only what this project calls.
package net.minecraft.server.commands;

public class TeleportCommand {
}
