// Plain stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BedRenderer: only what this project calls.
package net.minecraft.client.renderer.blockentity;

public class BedRenderer {
}
