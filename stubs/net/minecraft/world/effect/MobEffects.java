// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what this project calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> ABSORPTION = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> BLINDNESS = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> CONFUSION = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DAMAGE_BOOST = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> DARKNESS = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DIG_SLOWDOWN = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DIG_SPEED = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> DOLPHINS_GRACE = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> GLOWING = register(MobEffectCategory.NEUTRAL);
    public static final Holder<MobEffect> HUNGER = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> INVISIBILITY = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> JUMP = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> LEVITATION = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> LUCK = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> MOVEMENT_SPEED = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> NIGHT_VISION = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> POISON = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> RAID_OMEN = register(MobEffectCategory.NEUTRAL);
    public static final Holder<MobEffect> REGENERATION = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SLOW_FALLING = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WATER_BREATHING = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WEAKNESS = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WITHER = register(MobEffectCategory.HARMFUL);

    /**
     * Makes an unregistered direct holder with color 0 and no attribute modifiers; Minecraft's
     * constants are registry references with their own colors and modifiers.
     */
    private static Holder<MobEffect> register(MobEffectCategory category) { return Holder.direct(new MobEffect(category, 0)); }
}
