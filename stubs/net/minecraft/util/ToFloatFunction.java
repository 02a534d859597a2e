// Plain stand-in for Minecraft's net.minecraft.util.ToFloatFunction: only what this project calls.
package net.minecraft.util;

public interface ToFloatFunction<T> {
}
