/*
 * Plays the portal crossing sound on the client, choosing the core or the projector event by the
 * flag, and does nothing while no level is loaded.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.portal.PortalSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class PortalAudioClient {
    public static void travel(boolean core) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        SoundEvent event = (core ? PortalSounds.CORE_TRAVEL : PortalSounds.PROJECTOR_TRAVEL).get();
        // The final true makes the sound relative to the listener, and with no attenuation at
        // offset 0,0,0 it plays at volume 0.75 wherever the player lands.
        mc.getSoundManager().play(new SimpleSoundInstance(event.getLocation(), SoundSource.BLOCKS, 0.75f, 1f,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    private PortalAudioClient() {}
}
