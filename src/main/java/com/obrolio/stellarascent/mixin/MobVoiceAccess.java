/*
 * Exposes Mob's protected ambient-sound getter, so other code can call it on any mob through a
 * cast to this interface.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Mob.class)
public interface MobVoiceAccess {
    @Invoker("getAmbientSound")
    SoundEvent stellarAscent$ambientVoice();
}
