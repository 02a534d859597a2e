// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool: only what this project calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    /**
     * In Minecraft, TERRAIN_MATCHING carries a GravityProcessor.
     */
    public enum Projection { TERRAIN_MATCHING, RIGID }
}
