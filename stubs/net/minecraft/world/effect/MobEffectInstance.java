// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only what this project calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * Keeps no hidden effect, and its tick applies nothing; Minecraft's tick applies the effect on its
 * due ticks.
 */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; }
    public Holder<MobEffect> getEffect() { return effect; }
    public boolean is(Holder<MobEffect> effect) { return this.effect.equals(effect); }
    /** Counts one tick down; returns whether time is left (-1 lasts for ever). */
    public boolean tick(net.minecraft.world.entity.LivingEntity entity, Runnable onUpdate) { if (duration == -1) return true; if (duration > 0) duration--; return duration > 0; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
