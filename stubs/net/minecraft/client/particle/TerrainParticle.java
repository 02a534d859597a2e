// Plain stand-in for Minecraft's net.minecraft.client.particle.TerrainParticle: only what this project calls.
package net.minecraft.client.particle;

public class TerrainParticle {
}
