// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0);
    public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = register("explosion_knockback_resistance", 0.0);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("fall_damage_multiplier", 1.0);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0);
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.42);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7);
    public static final Holder<Attribute> SCALE = register("scale", 1.0);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6);

    /** Registered in the attribute registry under generic.NAME, as the game does. */
    private static Holder<Attribute> register(String name, double defaultValue) {
        // A plain Attribute has no range, so nothing here clamps values; the game registers
        // RangedAttribute with a minimum and a maximum.
        return ((net.minecraft.core.WritableRegistry<Attribute>) net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE).register(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ATTRIBUTE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("generic." + name)),
                new Attribute("attribute.name.generic." + name, defaultValue));
    }
}
