// Plain stand-in for Minecraft's net.minecraft.client.resources.language.I18n: only what this project calls.
package net.minecraft.client.resources.language;

import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The en_us translations read from the class path's lang files. */
public class I18n {
    /**
     * Minecraft reads the chosen language from all loaded packs, not these two.
     */
    private static final String[] NAMESPACES = {"minecraft", "stellarascent"};
    private static Map<String, String> language;

    public static boolean exists(String key) { return language().containsKey(key); }

    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        language = new HashMap<>();
        for (String namespace : NAMESPACES) {
            try (InputStream in = I18n.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in != null) JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
            } catch (Exception e) {
                // An unreadable file adds no keys.
            }
        }
        return language;
    }
}
