// Plain stand-in for Mojang's com.mojang.brigadier.arguments.BoolArgumentType: only what this project calls.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
