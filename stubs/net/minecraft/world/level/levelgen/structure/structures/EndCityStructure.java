// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.EndCityStructure: only what this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

public class EndCityStructure extends Structure {
    public EndCityStructure(StructureSettings settings) { super(settings); }
}
