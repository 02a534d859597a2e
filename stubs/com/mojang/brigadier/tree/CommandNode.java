// Plain stand-in for Mojang's com.mojang.brigadier.tree.CommandNode: only what this project calls.
package com.mojang.brigadier.tree;

public class CommandNode<T> {
}
