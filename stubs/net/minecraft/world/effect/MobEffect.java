// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only what this project calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
}
