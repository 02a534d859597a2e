// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.LightEngine: only what this project calls.
package net.minecraft.world.level.lighting;

public class LightEngine<T, U> {
}
