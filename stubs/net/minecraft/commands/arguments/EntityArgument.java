// Plain stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: only what this project calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
