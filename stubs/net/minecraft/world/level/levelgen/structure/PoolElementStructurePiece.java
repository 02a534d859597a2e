// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public class PoolElementStructurePiece {
}
