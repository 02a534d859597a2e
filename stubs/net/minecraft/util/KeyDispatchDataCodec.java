// Plain stand-in for Minecraft's net.minecraft.util.KeyDispatchDataCodec: only what this project calls.
package net.minecraft.util;

public class KeyDispatchDataCodec<T> {
}
