// Plain stand-in for Mojang's com.mojang.brigadier.arguments.LongArgumentType: only what this project calls.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
