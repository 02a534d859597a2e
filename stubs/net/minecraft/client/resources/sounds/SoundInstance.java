// Plain stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    ResourceLocation getLocation();
    WeighedSoundEvents resolve(SoundManager manager);
    Sound getSound();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    int getDelay();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();

    default boolean canStartSilent() { return false; }
    /** No sound files are read here. */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) { return CompletableFuture.failedFuture(new java.io.IOException("No sound files in this host stand-in")); }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    enum Attenuation { NONE, LINEAR }
}
