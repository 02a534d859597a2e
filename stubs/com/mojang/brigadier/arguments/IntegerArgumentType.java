// Plain stand-in for Mojang's com.mojang.brigadier.arguments.IntegerArgumentType: only what this project calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
