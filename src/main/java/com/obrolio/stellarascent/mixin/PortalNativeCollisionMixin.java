/*
 * Wraps Immersive Portals' collision handler so an entity's motion is first resolved against Sable
 * sub-levels and then passed to the portal handler. The sub-level collision result is merged with
 * whatever axes the portal pass changed, and the entity's tracked sub-level is updated. The
 * resulting info is stored on the entity through PortalCollisionStateAccessor. The tracking
 * sub-level and delta movement from before the move are captured before collide runs, then
 * recorded in the info.
 */
package com.obrolio.stellarascent.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LevelExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.collision.PortalCollisionHandler", remap = false)
public abstract class PortalNativeCollisionMixin {
	@WrapMethod(method = "handleCollision")
	private Vec3 stellarAscent$nativeContacts(Entity entity, Vec3 collisionMotion, Operation<Vec3> original) {
		EntityMovementExtension movement = (EntityMovementExtension) entity;
		// Only living entities carry an inherited velocity; all other entities pass zero.
		Vec3 inherited = entity instanceof LivingEntity livingEntity
			? JOMLConversion.toMojang(((LivingEntityMovementExtension) livingEntity).sable$getInheritedVelocity())
			: Vec3.ZERO;
		SubLevel previousTracking = movement.sable$getTrackingSubLevel();
		Vec3 previousDelta = entity.getDeltaMovement();
		SubLevelEntityCollision.CollisionInfo info =
			SubLevelEntityCollision.collide(entity, collisionMotion, inherited,
				((LevelExtension) entity.level()).sable$getJOMLSink());
		info.preTrackingSubLevel = previousTracking;
		info.preDeltaMovement = previousDelta;
		// Let the portal handler resolve the motion already adjusted for sub-level contacts.
		Vec3 motion = original.call(entity, info.motion);
		// Any axis that the portal handler changed by more than 1e-7 counts as a collision on that
		// axis. It is OR-ed into the sub-level flags, so a collision already found is never
		// cleared.
		info.horizontalCollision |= Math.abs(motion.x - info.motion.x) > 1.0E-7 ||
			Math.abs(motion.z - info.motion.z) > 1.0E-7;
		info.verticalCollision |= Math.abs(motion.y - info.motion.y) > 1.0E-7;
		// A vertical collision counts as "below" only when the requested motion was downward.
		info.verticalCollisionBelow |= info.verticalCollision && collisionMotion.y < 0.0;
		// Landing on a sub-level starts tracking it. With no sub-level contact, tracking is
		// dropped for every entity except server players, which keep their current tracking here.
		if (info.trackingSubLevel != null && info.verticalCollisionBelow) {
			movement.sable$setTrackingSubLevel(info.trackingSubLevel);
		}
		else if (info.trackingSubLevel == null && !(entity instanceof ServerPlayer)) {
			movement.sable$setTrackingSubLevel(null);
		}
		// This check runs after the branch above. A vertical change made by the portal pass, or a
		// tracked sub-level that has been removed, always clears tracking.
		if (Math.abs(motion.y - info.motion.y) > 1.0E-7 ||
			(movement.sable$getTrackingSubLevel() != null && movement.sable$getTrackingSubLevel().isRemoved())) {
			movement.sable$setTrackingSubLevel(null);
		}
		((PortalCollisionStateAccessor) entity).stellarAscent$collisionInfo(info);
		return motion;
	}
}
