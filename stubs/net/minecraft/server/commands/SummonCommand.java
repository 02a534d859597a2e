// Plain stand-in for Minecraft's net.minecraft.server.commands.SummonCommand: only what this project calls.
package net.minecraft.server.commands;

public class SummonCommand {
}
