// Plain stand-in for Mojang's com.mojang.brigadier.arguments.StringArgumentType: only what this project calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) { String text = reader.getRemaining(); reader.setCursor(reader.getString().length()); return text; }
        String text = reader.readUnquotedString();
        // Brigadier's word() returns an empty word as "" without throwing, while this stub throws.
        if (text.isEmpty()) throw reader.error("Expected string");
        return text;
    }
}
