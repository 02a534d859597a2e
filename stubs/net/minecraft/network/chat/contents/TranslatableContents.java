// Plain stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: only what this project calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) { this.key = key; this.args = args; }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    @Override public boolean equals(Object o) { return this == o || o instanceof TranslatableContents t && t.key.equals(key) && java.util.Arrays.equals(t.args, args); }
    @Override public int hashCode() { return 31 * key.hashCode() + java.util.Arrays.hashCode(args); }

    /**
     * The key's text in the language in use, each %s (or %N$s) replaced by an argument and %% by %;
     * a key that the language lacks (the game's own table is not here): the key, then the arguments.
     */
    @Override
    public String text() {
        Language language = Language.getInstance();
        if (language.has(key)) return format(language.getOrDefault(key));
        // A missing key gives the key and then its arguments; Minecraft shows the key alone.
        if (args.length == 0) return key;
        List<String> parts = new ArrayList<>();
        for (Object arg : args) parts.add(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return key + " " + String.join(" ", parts);
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0, at = 0;
        while (m.find()) {
            out.append(pattern, at, m.start());
            at = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!m.group(2).equals("s") || index < 0 || index >= args.length) { out.append(m.group()); continue; }
            out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return out.append(pattern.substring(at)).toString();
    }
}
