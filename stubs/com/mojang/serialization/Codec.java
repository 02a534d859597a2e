// Plain stand-in for Mojang's com.mojang.serialization.Codec: only what this project calls.
package com.mojang.serialization;

public class Codec<T> {
}
