// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BoundingBox: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
