// Plain stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument: only what this project calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** Which point of an entity to look from: its feet or its eyes. */
    public enum Anchor { FEET, EYES }
}
