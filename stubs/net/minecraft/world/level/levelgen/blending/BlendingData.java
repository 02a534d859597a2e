// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.BlendingData: only what this project calls.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
