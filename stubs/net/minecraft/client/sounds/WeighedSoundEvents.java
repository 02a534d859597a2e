// Plain stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents: only what this project calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** The sounds of one event, picked by weight. */
public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();
    private final ResourceLocation location;
    private final String subtitle;

    public WeighedSoundEvents(ResourceLocation location, String subtitle) { this.location = location; this.subtitle = subtitle; }

    public void addSound(Sound sound) { list.add(sound); }

    public Sound getSound(RandomSource random) {
        int total = list.stream().mapToInt(Sound::getWeight).sum();
        // No sounds or a zero total weight gives null here, where Minecraft returns its empty
        // placeholder sound.
        if (total <= 0) return null;
        int pick = random.nextInt(total);
        for (Sound sound : list) if ((pick -= sound.getWeight()) < 0) return sound;
        return null;
    }
}
