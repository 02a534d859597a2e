// Plain stand-in for Mojang's com.mojang.brigadier.tree.LiteralCommandNode: only what this project calls.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<T> {
}
