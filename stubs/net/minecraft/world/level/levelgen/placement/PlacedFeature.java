// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: only what this project calls.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
