// Plain stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: only what this project calls.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

/**
 * Sound events come from each namespace's assets/&lt;namespace&gt;/sounds.json on the class path.
 * Playing keeps the instance as active until it is stopped; no audio is produced.
 */
public class SoundManager {
    private final Map<String, Map<ResourceLocation, WeighedSoundEvents>> registry = new HashMap<>();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) { return registry.computeIfAbsent(location.getNamespace(), SoundManager::load).get(location); }

    /**
     * An event that picks no sound still counts as playing here; Minecraft does not play it.
     */
    public void play(SoundInstance sound) { if (sound.resolve(this) != null) playing.add(sound); }
    public void stop(SoundInstance sound) { playing.remove(sound); }
    /**
     * Stays true until stop, even for a finished non-looping sound, which Minecraft reports
     * inactive.
     */
    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    private static Map<ResourceLocation, WeighedSoundEvents> load(String namespace) {
        Map<ResourceLocation, WeighedSoundEvents> events = new HashMap<>();
        try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            if (in == null) return events;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonObject def = entry.getValue().getAsJsonObject();
                ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, entry.getKey());
                WeighedSoundEvents event = new WeighedSoundEvents(key, def.has("subtitle") ? def.get("subtitle").getAsString() : null);
                if (def.has("sounds")) for (JsonElement s : def.getAsJsonArray("sounds")) {
                    JsonObject o = s.isJsonObject() ? s.getAsJsonObject() : new JsonObject();
                    String name = s.isJsonObject() ? o.get("name").getAsString() : s.getAsString();
                    ResourceLocation file = name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath(namespace, name);
                    // Each entry is made a FILE sound with preload false, so "type" and "preload"
                    // keys are ignored, unlike Minecraft, which reads both.
                    event.addSound(new Sound(file, ConstantFloat.of(o.has("volume") ? o.get("volume").getAsFloat() : 1.0F), ConstantFloat.of(o.has("pitch") ? o.get("pitch").getAsFloat() : 1.0F),
                            o.has("weight") ? o.get("weight").getAsInt() : 1, Sound.Type.FILE, o.has("stream") && o.get("stream").getAsBoolean(), false, o.has("attenuation_distance") ? o.get("attenuation_distance").getAsInt() : 16));
                }
                events.put(key, event);
            }
        } catch (IOException | RuntimeException e) {
            return events;
        }
        return events;
    }
}
