// Plain stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument: only what this project calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public static class Anchor {}
}
