// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement: only what this project calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class SinglePoolElement {
}
