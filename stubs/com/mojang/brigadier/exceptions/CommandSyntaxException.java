// Plain stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException: only what this project calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are never recorded here, while Brigadier records them unless
        // ENABLE_COMMAND_STACK_TRACES is cleared.
        super(message, null, false, false);
        this.rawMessage = message; this.input = input; this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(input.length(), cursor);
        return rawMessage + " at position " + at + ": " + (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
