// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: only what this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

/**
 * This class holds nothing, unlike Minecraft's.
 */
public abstract class StructurePlacement {
}
