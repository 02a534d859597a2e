// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound to play at a position, sent to a client. */
public record ClientboundSoundPacket(Holder<SoundEvent> getSound, SoundSource getSource, double getX, double getY, double getZ,
                                     float getVolume, float getPitch, long getSeed) implements Packet<Object> {
}
