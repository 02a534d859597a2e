// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.PaletteResize: only what this project calls.
package net.minecraft.world.level.chunk;

/** Told when a palette is full: gets the bits the palette needs and the value that did not fit, answers its index. */
public interface PaletteResize<T> {
    int onResize(int bits, T value);
}
