// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.CustomHeadLayer: only what this project calls.
package net.minecraft.client.renderer.entity.layers;

public class CustomHeadLayer {
}
