package com.obrolio.stellarascent.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * When this mixin is applied, StellarMixinPlugin rewrites Immersive Portals' collision speed cap
 * to a per-entity limit.
 */
@Mixin(value = Entity.class, priority = 500)
public abstract class SpacewalkPortalCollisionMixin {
}
