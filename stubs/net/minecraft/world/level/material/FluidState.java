// Plain stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what this project calls.
package net.minecraft.world.level.material;

public class FluidState {
}
