// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.registries.PropulsionSoundEvents: only what this project calls.
package dev.propulsionteam.propulsionsimulated.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

import java.util.function.Supplier;

public class PropulsionSoundEvents {
    public static final Supplier<SoundEvent> THRUSTER_LOOP = sound("thruster_loop");

    private static Supplier<SoundEvent> sound(String name) {
        SoundEvent event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("propulsionsimulated", name));
        return () -> event;
    }
}
