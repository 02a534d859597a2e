// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
