// Plain stand-in for Mojang's com.mojang.brigadier.CommandDispatcher: only what this project calls.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
