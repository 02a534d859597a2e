/*
 * Invoker that exposes LivingEntity's getHurtSound and getDeathSound; callers cast a living entity
 * to this interface to get the sound it would play when hurt or killed.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingVoiceAccess {
	@Invoker("getHurtSound")
	SoundEvent stellarAscent$hurtVoice(DamageSource source);

	@Invoker("getDeathSound")
	SoundEvent stellarAscent$deathVoice();
}
