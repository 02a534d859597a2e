// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.SpikeFeature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

public class SpikeFeature {
    public static class EndSpike {}
}
