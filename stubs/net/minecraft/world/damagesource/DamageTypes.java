// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: only what this project calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    /**
     * Minecraft's DamageTypes has no such member; its keys are built on the registry key from
     * Registries.
     */
    ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("damage_type"));
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> DRY_OUT = key("dry_out");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> THROWN = key("thrown");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(name)); }
}
