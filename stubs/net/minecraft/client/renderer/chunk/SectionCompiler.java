// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionCompiler: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class SectionCompiler {
    public static class Results {}
}
