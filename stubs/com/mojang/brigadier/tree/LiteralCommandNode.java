// Plain stand-in for Mojang's com.mojang.brigadier.tree.LiteralCommandNode: only what this project calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    @Override public String getName() { return literal; }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor(), end = start + literal.length();
        String input = reader.getString();
        // A mismatch returns false and leaves the cursor where it was, while Brigadier throws a
        // literal-incorrect CommandSyntaxException.
        if (!input.startsWith(literal, start) || (end < input.length() && input.charAt(end) != ' ')) return false;
        reader.setCursor(end);
        return true;
    }
}
