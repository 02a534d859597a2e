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

    /** No language table is loaded here: the key, then the arguments. */
    @Override
    public String text() {
        if (args.length == 0) return key;
        List<String> parts = new ArrayList<>();
        for (Object arg : args) parts.add(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return key + " " + String.join(" ", parts);
    }
}
