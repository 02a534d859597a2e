// Plain stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: only what this project calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
