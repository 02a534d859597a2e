// Plain stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad: only what this project calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
