/*
 * Changes three steps of Sable's sub-level entity collision for a player in an active spacewalk:
 * the children box volume, the entity box sweep, and the block positions iterated. Each wrapper
 * calls the original operation unchanged for any other entity or when no spacewalk is active.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SubLevelEntityCollision.class, remap = false)
public abstract class SpacewalkCollisionBoundsMixin {
    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/companion/math/BoundingBox3d;volume()D"))
    private static double stellarAscent$countOnlyRealShipVolume(BoundingBox3d children, Operation<Double> volume,
                                                                @Local(argsOnly = true) Entity entity,
                                                                @Local(ordinal = 1) SubLevel ship) {
        // The volume is limited to the part of the children box inside the ship plot's bounding
        // box.
        if (entity instanceof Player player && ClientSpacewalk.active(player)) {
            BoundingBox3ic actual = ship.getPlot().getBoundingBox();
            // The plot's max is an inclusive block coordinate, so +1 gives its far edge. With
            // children x 0..10 and plot x 2..5, this is min(10, 6) - max(0, 2) = 4. With no
            // overlap the max with 0 makes the volume 0.
            double x = Math.max(0, Math.min(children.maxX, actual.maxX() + 1) - Math.max(children.minX, actual.minX()));
            double y = Math.max(0, Math.min(children.maxY, actual.maxY() + 1) - Math.max(children.minY, actual.minY()));
            double z = Math.max(0, Math.min(children.maxZ, actual.maxZ() + 1) - Math.max(children.minZ, actual.minZ()));
            return x * y * z;
        }
        return volume.call(children);
    }

    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/phys/AABB;move(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/AABB;"))
    private static AABB stellarAscent$includeInertialSweep(AABB bounds, Vec3 delta, Operation<AABB> move,
                                                           @Local(argsOnly = true) Entity entity,
                                                           @Local(argsOnly = true, ordinal = 1) Vec3 motion) {
        if (entity instanceof Player player && ClientSpacewalk.active(player)) {
            // The box is swept by the delta plus the motion argument. A delta of (0, 0, 1) with
            // motion (0, 0, 2) sweeps by (0, 0, 3).
            return move.call(bounds, delta.add(motion));
        }
        return move.call(bounds, delta);
    }

    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/BlockPos;betweenClosed(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Ljava/lang/Iterable;"))
    private static Iterable<BlockPos> stellarAscent$onlyRealShipBlocks(BlockPos min, BlockPos max,
                                                                       Operation<Iterable<BlockPos>> blocks,
                                                                       @Local(argsOnly = true) Entity entity,
                                                                       @Local(ordinal = 1) SubLevel ship) {
        if (entity instanceof Player player && ClientSpacewalk.active(player)) {
            BoundingBox3ic actual = ship.getPlot().getBoundingBox();
            // Intersects the requested inclusive range with the plot bounds on each axis; a
            // request x 0..10 against a plot x 3..7 iterates 3..7.
            int minX = Math.max(min.getX(), actual.minX());
            int minY = Math.max(min.getY(), actual.minY());
            int minZ = Math.max(min.getZ(), actual.minZ());
            int maxX = Math.min(max.getX(), actual.maxX());
            int maxY = Math.min(max.getY(), actual.maxY());
            int maxZ = Math.min(max.getZ(), actual.maxZ());
            // If any axis ends up empty, an empty list is returned, so no blocks are tested.
            return minX <= maxX && minY <= maxY && minZ <= maxZ
                    ? BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ) : List.of();
        }
        return blocks.call(min, max);
    }
}
