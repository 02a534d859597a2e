// Plain stand-in for Mojang's com.mojang.brigadier.arguments.StringArgumentType: only what this project calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
