// Plain stand-in for Minecraft's net.minecraft.client.renderer.ViewArea: only what this project calls.
package net.minecraft.client.renderer;

public class ViewArea {
}
