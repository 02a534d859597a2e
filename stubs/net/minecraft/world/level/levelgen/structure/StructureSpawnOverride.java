// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSpawnOverride: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureSpawnOverride {
    public static class BoundingBoxType {}
}
