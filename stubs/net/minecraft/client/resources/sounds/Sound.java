// Plain stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound: only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    private final ResourceLocation location;
    private final ConstantFloat volume;
    private final ConstantFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type, boolean stream, boolean preload, int attenuationDistance) {
        this.location = location; this.volume = volume; this.pitch = pitch; this.weight = weight; this.type = type; this.stream = stream; this.preload = preload; this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() { return location; }
    public int getWeight() { return weight; }
    public Type getType() { return type; }

    public enum Type { FILE, SOUND_EVENT }
}
