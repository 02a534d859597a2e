// Plain stand-in for Minecraft's net.minecraft.world.level.material.LavaFluid: only what this project calls.
package net.minecraft.world.level.material;

public class LavaFluid {
}
