// Plain stand-in for Mojang's com.mojang.brigadier.builder.LiteralArgumentBuilder: only what this project calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
