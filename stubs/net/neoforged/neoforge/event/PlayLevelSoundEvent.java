// Plain stand-in for NeoForge's net.neoforged.neoforge.event.PlayLevelSoundEvent: only what this project calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A sound is played in a level, at an entity or at a position. */
public class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    /**
     * Final and with no setter, unlike NeoForge, where handlers can change the volume and pitch
     * through setNewVolume and setNewPitch.
     */
    private final float newVolume;
    private final float newPitch;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) { this.level = level; this.sound = sound; this.source = source; this.newVolume = volume; this.newPitch = pitch; }

    public Level getLevel() { return level; }

    public Holder<SoundEvent> getSound() { return sound; }

    public SoundSource getSource() { return source; }

    public float getNewVolume() { return newVolume; }

    public float getNewPitch() { return newPitch; }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) { super(entity.level(), sound, source, volume, pitch); this.entity = entity; }

        public Entity getEntity() { return entity; }
    }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) { super(level, sound, source, volume, pitch); this.position = position; }

        public Vec3 getPosition() { return position; }
    }
}
