// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
