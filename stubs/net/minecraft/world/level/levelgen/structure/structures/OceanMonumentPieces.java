// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces: only what this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class OceanMonumentPieces {
    public static class MonumentBuilding {}
}
