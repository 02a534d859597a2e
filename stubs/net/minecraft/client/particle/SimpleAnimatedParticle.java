// Plain stand-in for Minecraft's net.minecraft.client.particle.SimpleAnimatedParticle: only what this project calls.
package net.minecraft.client.particle;

public class SimpleAnimatedParticle {
}
