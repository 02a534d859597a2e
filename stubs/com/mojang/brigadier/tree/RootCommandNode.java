// Plain stand-in for Mojang's com.mojang.brigadier.tree.RootCommandNode: only what this project calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, source -> true, null); }

    @Override public String getName() { return ""; }
    @Override public boolean parse(StringReader reader, Map<String, Object> arguments) { return true; }
}
