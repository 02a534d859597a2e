// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.EndCityPieces: only what this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class EndCityPieces {
    public static class EndCityPiece {}
}
