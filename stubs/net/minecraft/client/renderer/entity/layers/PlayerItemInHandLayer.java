// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer: only what this project calls.
package net.minecraft.client.renderer.entity.layers;

public class PlayerItemInHandLayer {
}
