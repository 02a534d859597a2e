// Plain stand-in for Mojang's com.mojang.brigadier.arguments.DoubleArgumentType: only what this project calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
