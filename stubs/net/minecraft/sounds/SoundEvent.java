// Plain stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only what this project calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A named sound; heard up to 16 blocks away, farther when played louder than 1. */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }
    public ResourceLocation getLocation() { return location; }
    public float getRange(float volume) { return volume > 1.0F ? 16.0F * volume : 16.0F; }
}
