// Plain stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: only what this project calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) { this.key = key; this.args = args; }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    @Override public boolean equals(Object o) { return this == o || o instanceof TranslatableContents t && t.key.equals(key) && java.util.Arrays.equals(t.args, args); }
    @Override public int hashCode() { return 31 * key.hashCode() + java.util.Arrays.hashCode(args); }

    /** No language table is loaded here: the key, then the arguments. */
    @Override
    public String text() {
        if (args.length == 0) return key;
        List<String> parts = new ArrayList<>();
        for (Object arg : args) parts.add(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return key + " " + String.join(" ", parts);
    }
}
