// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.EndCityStructure: only what this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class EndCityStructure {
}
