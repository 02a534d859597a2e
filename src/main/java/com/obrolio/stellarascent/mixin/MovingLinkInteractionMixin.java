/*
 * Replaces the player raycast inside onBlockActivated of Create's link handler and a
 * vector-thruster link handler. The right-click event's own hit is returned under three
 * conditions: it is a block hit on the event's block, it lies within one block of that block's
 * centre on every axis, and that block belongs to a Sable body that is not removed. The body is
 * found either directly or through HandPush. Every other case runs the original raycast with the
 * same level, player and range.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.HandPush;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * For link blocks on a moving body, uses the event's own hit on the clicked block instead of
 * re-raycasting, so the clicked frequency slot is the one that gets set.
 */
@Mixin(
    targets = {
        "com.simibubi.create.content.redstone.link.LinkHandler",
        "dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorRedstoneLinkHandler"
    },
    remap = false
)
public abstract class MovingLinkInteractionMixin {
    @WrapOperation(
        method = "onBlockActivated",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/foundation/utility/RaycastHelper;rayTraceRange(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;D)Lnet/minecraft/world/phys/BlockHitResult;"
        )
    )
    private static BlockHitResult stellarAscent$clickedFrequency(
        Level level, Player player, double range, Operation<BlockHitResult> vanilla,
        PlayerInteractEvent.RightClickBlock stellarAscent$event
    ) {
        BlockHitResult clicked = stellarAscent$event.getHitVec();
        if (clicked != null && clicked.getType() == HitResult.Type.BLOCK
            && clicked.getBlockPos().equals(stellarAscent$event.getPos())) {
            // The hit point must lie within one block of the clicked block's centre.
            Vec3 offset = clicked.getLocation().subtract(Vec3.atCenterOf(stellarAscent$event.getPos()));
            // The finite check rejects NaN or infinite hit points. For example, an offset of (0.5,
            // 1.2, 0) fails on y and falls back to the raycast.
            if (Double.isFinite(offset.lengthSqr()) && Math.abs(offset.x) <= 1.0
                && Math.abs(offset.y) <= 1.0 && Math.abs(offset.z) <= 1.0) {
                // Sable's containing sub-level is tried first, and HandPush's lookup only when
                // that finds nothing.
                SubLevel body = Sable.HELPER.getContaining(level, stellarAscent$event.getPos());
                if (body == null) {
                    body = HandPush.body(level, stellarAscent$event.getPos());
                }
                if (body != null && !body.isRemoved()) {
                    return clicked;
                }
            }
        }
        return vanilla.call(level, player, range);
    }
}
