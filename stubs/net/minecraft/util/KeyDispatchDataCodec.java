// Plain stand-in for Minecraft's net.minecraft.util.KeyDispatchDataCodec: only what this project calls.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

public class KeyDispatchDataCodec<T> {
    private final MapCodec<T> codec;

    private KeyDispatchDataCodec(MapCodec<T> codec) { this.codec = codec; }

    public static <T> KeyDispatchDataCodec<T> of(MapCodec<T> codec) { return new KeyDispatchDataCodec<>(codec); }
    public MapCodec<T> codec() { return codec; }
}
