// Plain stand-in for Minecraft's net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer: only what this project calls.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
