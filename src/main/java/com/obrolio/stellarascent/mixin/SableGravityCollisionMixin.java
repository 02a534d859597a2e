/*
 * Patches Sable's entity-versus-sub-level collision so it still works when an entity's gravity
 * points somewhere other than down. At the head of collide the requested move is clamped by
 * NativePlayerSweep. While collide runs, its block iteration, its sub-level lookup, the
 * orientation, bounding box, feet position and velocity reads and writes are all redirected. At
 * each return the CollisionInfo may be overwritten for stationary cabins, passive space contact or
 * a planet seam carrier. Gravity comes from GravityChangerAPI only in the overworld. Every other
 * dimension is treated as down, which makes each gravity-aware redirect fall back to Sable's own
 * call.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.GravityCollisionFrame;
import com.obrolio.stellarascent.physics.PassiveSpaceContact;
import com.obrolio.stellarascent.world.huge.NativeCollisionBlocks;
import com.obrolio.stellarascent.world.huge.NativePlayerSweep;
import com.obrolio.stellarascent.world.huge.NativeSceneIsolation;
import com.obrolio.stellarascent.world.huge.PlanetSeamCarrier;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps Sable collision correct when an entity's gravity direction is not down. */
@Mixin(value = SubLevelEntityCollision.class, remap = false)
public abstract class SableGravityCollisionMixin {

    /**
     * Wraps the BlockPos.betweenClosed call inside collide without ever invoking the original
     * operation. The blocks to test come from NativeCollisionBlocks.resident instead. The
     * sub-level passed in is the second local of type SubLevel (ordinal 1) at that point in
     * collide.
     */
    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/BlockPos;betweenClosed(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Ljava/lang/Iterable;"))
    private static Iterable<BlockPos> stellarAscent$residentCollisionBlocks(BlockPos from, BlockPos to,
            Operation<Iterable<BlockPos>> originalBlocks, @Local(ordinal = 1) SubLevel subLevel) {
        return NativeCollisionBlocks.resident(subLevel, from, to);
    }

    /**
     * Runs at every return of collide and checks three cases in order; the first match wins and
     * the rest are skipped.
     */
    @Inject(method = "collide", at = @At("RETURN"))
    private static void stellarAscent$seamCarrier(Entity entity, Vec3 move, Vec3 stepHeight,
            LevelReusedVectors vectors, CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> callback) {
        // For a stationary cabin, Sable's collided motion is discarded and the move argument is
        // used as-is. Inheritance, tracking and ground contact below are all cleared, so the
        // entity moves as if it touched no sub-level.
        if (NativePlayerSweep.stationaryCabin(entity, move)) {
            SubLevelEntityCollision.CollisionInfo info = callback.getReturnValue();
            info.motion = move;
            info.inheritedMotion = null;
            info.trackingSubLevel = null;
            info.verticalCollisionBelow = false;
            return;
        }
        // Passive space contact also detaches the entity from every sub-level, but its motion is
        // clamped by NativePlayerSweep.constrain.
        if (PassiveSpaceContact.active(entity)) {
            SubLevelEntityCollision.CollisionInfo info = callback.getReturnValue();
            info.inheritedMotion = null;
            info.trackingSubLevel = null;
            info.motion = NativePlayerSweep.constrain(entity, move);
            info.verticalCollisionBelow = false;
            // This is the only velocity update on this path, because the setDeltaMovement redirect
            // below returns early while passive contact is active.
            entity.setDeltaMovement(PassiveSpaceContact.limit(entity.getDeltaMovement(), move));
            return;
        }
        // Otherwise a seam carrier body, if any, replaces Sable's tracked sub-level; a null result
        // leaves Sable's choice untouched.
        SubLevel carrier = PlanetSeamCarrier.body(entity);
        if (carrier != null) {
            callback.getReturnValue().trackingSubLevel = carrier;
        }
    }

    /**
     * Replaces the first Vec3 argument (the move) at the head, so the rest of collide sees the
     * constrained move. Entities in passive contact keep the raw move here and are constrained at
     * return instead.
     */
    @ModifyVariable(method = "collide", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static Vec3 stellarAscent$continuousTerrain(Vec3 move, Entity entity, Vec3 stepHeight,
            Vec3 ignoredInheritedMotion, LevelReusedVectors vectors) {
        return PassiveSpaceContact.active(entity) ? move : NativePlayerSweep.constrain(entity, move);
    }

    /**
     * Replaces Sable's intersection query with the union of its filtered hits and matching
     * streamed sub-levels. The LinkedHashSet drops sub-levels found both ways and keeps Sable's
     * hits first in iteration order.
     */
    @Redirect(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getAllIntersecting(Lnet/minecraft/world/level/Level;Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;)Ljava/lang/Iterable;"))
    private static Iterable<SubLevel> stellarAscent$streamingBounds(ActiveSableCompanion sable, Level level,
            BoundingBox3dc bounds, Entity entity, Vec3 move, Vec3 stepHeight, LevelReusedVectors vectors) {

        LinkedHashSet<SubLevel> candidates = new LinkedHashSet<>();
        for (SubLevel subLevel : sable.getAllIntersecting(level, bounds)) {
            if (NativeSceneIsolation.allows(entity, subLevel)) candidates.add(subLevel);
        }

        // The container scan adds only sub-levels whose name ends with the virtualized contraption
        // suffix or starts with the streamed surface prefix. When the level has no container, only
        // Sable's hits are returned.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            for (SubLevel subLevel : container.getAllSubLevels()) {
                // Entities barred by scene isolation, removed sub-levels and unnamed ones are
                // skipped. The null-name check runs before the string tests that would dereference
                // the name.
                if (!NativeSceneIsolation.allows(entity, subLevel) || subLevel.isRemoved()
                        || subLevel.getName() == null
                        || !(subLevel.getName().endsWith("[virtualized Simulated contraption]")
                        || subLevel.getName().startsWith("Stellar Ascent streamed surface "))) {
                    continue;
                }
                // The bounding box is recomputed before the intersection test, so the sub-level is
                // judged by its current bounds.
                subLevel.updateBoundingBox();
                if (subLevel.boundingBox().intersects(bounds)) candidates.add(subLevel);
            }
        }
        return candidates;
    }

    /**
     * Returns the GravityChangerAPI direction only in the overworld; any other dimension yields
     * DOWN.
     */
    private static Direction stellarAscent$gravity(Entity entity) {
        return entity.level().dimension() == Level.OVERWORLD
                ? GravityChangerAPI.getGravityDirection(entity)
                : Direction.DOWN;
    }

    /**
     * With non-down gravity, the collision frame comes from GravityCollisionFrame for that
     * direction instead of the entity's custom orientation.
     */
    @Redirect(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/api/entity/EntitySubLevelUtil;getCustomEntityOrientation(Lnet/minecraft/world/entity/Entity;F)Lorg/joml/Quaterniondc;"))
    private static Quaterniondc stellarAscent$orientation(Entity entity, float partialTick) {
        Direction gravity = stellarAscent$gravity(entity);
        return gravity == Direction.DOWN ? EntitySubLevelUtil.getCustomEntityOrientation(entity, partialTick)
                : GravityCollisionFrame.orientation(gravity);
    }

    /**
     * The slice starts at the third getBoundingBox call in collide (ordinal 2), so that call and
     * every later one are redirected, while the first two still get the raw box. With non-down
     * gravity the box is swapped for GravityCollisionFrame's upright version.
     */
    @Redirect(method = "collide", slice = @Slice(from = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;getBoundingBox()Lnet/minecraft/world/phys/AABB;", ordinal = 2)),
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getBoundingBox()Lnet/minecraft/world/phys/AABB;"))
    private static AABB stellarAscent$uprightDimensions(Entity entity) {
        Direction gravity = stellarAscent$gravity(entity);
        return gravity == Direction.DOWN ? entity.getBoundingBox()
                : GravityCollisionFrame.upright(entity.getBoundingBox(), gravity);
    }

    // Non-server-player entities keep velocity in their gravity-local frame; Sable collision works in world frame.
    @Redirect(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;"))
    private static Vec3 stellarAscent$worldVelocity(Entity entity) {
        Vec3 velocity = entity.getDeltaMovement();
        return entity instanceof ServerPlayer
                ? velocity : RotationUtil.vecPlayerToWorld(velocity, stellarAscent$gravity(entity));
    }

    @Redirect(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private static void stellarAscent$localVelocity(Entity entity, Vec3 velocity) {
        // Skipped entirely during passive contact, where the return hook sets a limited velocity
        // itself. Otherwise the world-frame velocity from Sable is converted back to the
        // gravity-local frame, except for server players.
        if (PassiveSpaceContact.active(entity)) return;
        entity.setDeltaMovement(entity instanceof ServerPlayer
                ? velocity : RotationUtil.vecWorldToPlayer(velocity, stellarAscent$gravity(entity)));
    }

    @Redirect(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getFeetPos(Lnet/minecraft/world/entity/Entity;FLorg/joml/Quaterniondc;)Lorg/joml/Vector3d;"))
    private static Vector3d stellarAscent$actualFeet(ActiveSableCompanion sable, Entity entity,
            float halfHeight, Quaterniondc orientation) {
        // Under down gravity Sable computes the feet. Otherwise they are the entity position
        // shifted halfHeight along the gravity step, ignoring orientation. For example, gravity UP
        // (step 0,1,0), y=64 and halfHeight 0.9 give feet at y=64.9.
        Direction gravity = stellarAscent$gravity(entity);
        if (gravity == Direction.DOWN) return sable.getFeetPos(entity, halfHeight, orientation);
        var position = entity.position();
        return new Vector3d(position.x + gravity.getStepX() * halfHeight,
                position.y + gravity.getStepY() * halfHeight,
                position.z + gravity.getStepZ() * halfHeight);
    }

    @Redirect(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/entity_collision/SubLevelEntityCollision;transformEntityBoundsCenter(Ldev/ryanhcode/sable/api/math/LevelReusedVectors;Lorg/joml/Quaterniondc;Lnet/minecraft/world/entity/Entity;Lorg/joml/Vector3d;)V"))
    private static void stellarAscent$preserveCenter(LevelReusedVectors vectors, Quaterniondc orientation,
            Entity entity, Vector3d center) {
        // Under non-down gravity Sable's center transform is skipped, and the center vector passed
        // in is left as it was.
        if (stellarAscent$gravity(entity) == Direction.DOWN) {
            SubLevelEntityCollision.transformEntityBoundsCenter(vectors, orientation, entity, center);
        }
    }
}
