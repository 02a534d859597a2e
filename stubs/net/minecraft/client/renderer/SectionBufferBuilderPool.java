// Plain stand-in for Minecraft's net.minecraft.client.renderer.SectionBufferBuilderPool: only what this project calls.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPool {
}
