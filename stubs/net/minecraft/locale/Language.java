// Plain stand-in for Minecraft's net.minecraft.locale.Language: only what this project calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;

/** The translation table in use: each key's text; a key with none shows as itself. */
public abstract class Language {
    /**
     * Starts empty, so keys show as themselves until inject, unlike the game's English default.
     */
    private static volatile Language instance = of(Map.of());

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** A language over a fixed table. */
    public static Language of(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return copy.containsKey(key); }
        };
    }

    /** Reads a lang file: one JSON object of key to text. */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
            output.accept(entry.getKey(), entry.getValue().getAsString());
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);
}
