/*
 * Registers the time warper's two sound events in the stellarascent namespace through a
 * DeferredRegister. register must be given the mod event bus before CHARGE, played when a charge
 * begins, or ARRIVE, played after a successful warp, can resolve.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TimeWarperSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "stellarascent");

    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE = SOUNDS.register("time_warper.charge",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.parse("stellarascent:time_warper.charge")));

    public static final DeferredHolder<SoundEvent, SoundEvent> ARRIVE = SOUNDS.register("time_warper.arrive",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.parse("stellarascent:time_warper.arrive")));

    private TimeWarperSounds() {
    }
}
