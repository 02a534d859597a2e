// Plain stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only what this project calls.
package net.minecraft.world.level.block;

/**
 * Only volume and pitch are kept in this stub; Minecraft's SoundType also carries its sound
 * events.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    public static final SoundType AZALEA = new SoundType(1.0F, 1.0F);

    public final float volume;
    public final float pitch;

    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
}
