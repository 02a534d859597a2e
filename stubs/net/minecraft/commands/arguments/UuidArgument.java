// Plain stand-in for Minecraft's net.minecraft.commands.arguments.UuidArgument: only what this project calls.
package net.minecraft.commands.arguments;

public class UuidArgument {
}
