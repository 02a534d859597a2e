// Plain stand-in for Minecraft's net.minecraft.util.ToFloatFunction: only what this project calls.
package net.minecraft.util;

/** A float-valued function of C with known bounds. */
public interface ToFloatFunction<C> {
    float apply(C context);
    float minValue();
    float maxValue();
}
