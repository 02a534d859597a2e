// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender: only what this project calls.
package net.minecraft.world.level.levelgen.blending;

/** Blending of new terrain into old chunks; the stand-in has no old chunks, so it blends nothing. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() { return EMPTY; }
}
