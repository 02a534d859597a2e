// Plain stand-in for Mojang's com.mojang.serialization.MapCodec: only what this project calls.
package com.mojang.serialization;

public class MapCodec<T> {
}
