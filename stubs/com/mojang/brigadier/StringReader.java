// Plain stand-in for Mojang's com.mojang.brigadier.StringReader: only what this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }
    public CommandSyntaxException error(String message) { return new CommandSyntaxException(message, string, cursor); }

    /**
     * The word runs to the next space here, while Brigadier stops at any character other than 0-9,
     * A-Z, a-z, _, -, . and +.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }


    private String readNumber(String kind) throws CommandSyntaxException {
        // This takes the whole word, so "5abc" fails here, while Brigadier reads only digits, '.'
        // and '-' and would return 5.
        String text = readUnquotedString();
        if (text.isEmpty()) throw error("Expected " + kind);
        return text;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor; String text = readNumber("integer");
        try { return Integer.parseInt(text); } catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + text + "'"); }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor; String text = readNumber("long");
        try { return Long.parseLong(text); } catch (NumberFormatException e) { cursor = start; throw error("Invalid long '" + text + "'"); }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor; String text = readNumber("double");
        try { return Double.parseDouble(text); } catch (NumberFormatException e) { cursor = start; throw error("Invalid double '" + text + "'"); }
    }


    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor; String text = readUnquotedString();
        if (text.isEmpty()) throw error("Expected bool");
        if (text.equals("true")) return true;
        if (text.equals("false")) return false;
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + text + "'");
    }
}
