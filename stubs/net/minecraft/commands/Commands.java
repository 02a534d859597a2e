// Plain stand-in for Minecraft's net.minecraft.commands.Commands: only what this project calls.
package net.minecraft.commands;

public class Commands {
}
