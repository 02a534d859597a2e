// Plain stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException: only what this project calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
