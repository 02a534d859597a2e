/*
 * Mixin accessor that writes the sable$collisionInfo field added to Entity. Priority 900 is lower
 * than the default of 1000, and the accessor is not remapped.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Entity.class, priority = 900)
public interface PortalCollisionStateAccessor {
	@Accessor(value = "sable$collisionInfo", remap = false)
	void stellarAscent$collisionInfo(SubLevelEntityCollision.CollisionInfo info);
}
