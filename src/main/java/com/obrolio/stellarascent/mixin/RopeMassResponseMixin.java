/*
 * Classifies each rope as one-way or two-way and keeps Simulated's constraints off one-way ropes.
 * stellar$body resolves each end's live server body, and stellar$oneWay compares the two ends. On
 * reattach the constraints are removed and Simulated's rebuild is cancelled. After each
 * pre-physics tick and each attachment refresh, stellar$applyMassPolicy sets each end again,
 * either attached to its body or pinned in place.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.RopeMassPolicy;
import com.obrolio.stellarascent.world.oxygen.PlayerRopeStrand;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For player ropes and ropes between bodies of unequal mass, replaces Simulated's two-way rope
 * constraints with per-end attachments chosen by RopeMassPolicy. Ropes between two equal bodies
 * keep Simulated's normal rigid rope.
 */
@Mixin(value = ServerRopeStrand.class, remap = false)
public abstract class RopeMassResponseMixin {
    /**
     * Returns the live server body an end hangs from. It returns null when the end has no
     * attachment, sits in the world (no sub-level ID), or its body is missing or removed.
     */
    @Unique
    private ServerSubLevel stellar$body(ServerLevel level, RopeAttachmentPoint point) {
        RopeAttachment attachment = ((ServerRopeStrand)(Object)this).getAttachment(point);
        if (attachment == null || attachment.subLevelID() == null) return null;
        SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(attachment.subLevelID());
        return body instanceof ServerSubLevel server && !server.isRemoved() ? server : null;
    }

    @Unique
    private boolean stellar$oneWay(ServerLevel level) {
        // Player ropes are always one-way.
        if (((Object)this) instanceof PlayerRopeStrand) return true;
        ServerSubLevel a = stellar$body(level, RopeAttachmentPoint.START);
        ServerSubLevel b = stellar$body(level, RopeAttachmentPoint.END);
        // A rope is one-way when its ends are on different bodies and either one end has no body,
        // or the masses differ by more than 1e-9 of the larger mass. Example: masses 1000 and
        // 1000.0000001 differ by 1e-7, which is under 1e-6, so the rope stays two-way. Two null
        // ends compare equal, so a rope with both ends in the world stays two-way.
        return a != b && (a == null || b == null
                || Math.abs(a.getMassTracker().getMass() - b.getMassTracker().getMass()) > 1.0E-9
                * Math.max(a.getMassTracker().getMass(), b.getMassTracker().getMass()));
    }

    @Inject(method = "reattachConstraints", at = @At("HEAD"), cancellable = true)
    private void stellar$noHeavyBodyJoint(ServerLevel level, CallbackInfo ci) {
        if (stellar$oneWay(level)) {
            ((ServerRopeStrand)(Object)this).removeConstraints();
            // Cancelling stops Simulated from re-creating its two-way constraints; the per-end
            // attachments come from stellar$applyMassPolicy instead.
            ci.cancel();
        }
    }

    @Inject(method = "prePhysicsTick", at = @At("TAIL"))
    private void stellar$followHeavyEndWithoutPullingIt(
            SubLevelPhysicsSystem system,
            ServerLevel level,
            double substep,
            CallbackInfo ci
    ) {
        // Re-applied every pre-physics tick, so a pinned end on a body is moved to that body's
        // current logical pose.
        stellar$applyMassPolicy(level);
    }

    // Re-apply the mass policy whenever an attachment is placed or refreshed.
    @Inject(method = "applyAttachment", at = @At("TAIL"))
    private void stellar$keepRefreshOneWay(RopeAttachment attachment, ServerLevel level, CallbackInfo ci) {
        stellar$applyMassPolicy(level);
    }

    @Unique
    private void stellar$applyMassPolicy(ServerLevel level) {
        ServerRopeStrand rope = (ServerRopeStrand)(Object)this;
        if (!stellar$oneWay(level)) return;
        // Cleared first, then each end is set again from the current bodies and masses.
        rope.removeConstraints();
        ServerSubLevel a = stellar$body(level, RopeAttachmentPoint.START);
        ServerSubLevel b = stellar$body(level, RopeAttachmentPoint.END);
        for (RopeAttachmentPoint point : RopeAttachmentPoint.values()) {
            RopeAttachment attachment = rope.getAttachment(point);
            if (attachment == null) continue;
            // a and b are resolved once for both ends; body is this end's own body and other is
            // the opposite end's.
            ServerSubLevel body = point == RopeAttachmentPoint.START ? a : b;
            ServerSubLevel other = point == RopeAttachmentPoint.START ? b : a;
            // Ends on a removed body are skipped and left without an attachment; world ends are
            // pinned at their world position.
            if (body == null && attachment.subLevelID() != null) continue;
            BlockPos pos = attachment.blockAttachment();
            BlockEntity be = level.getBlockEntity(pos);
            // An end whose block entity is not a SmartBlockEntity carrying a rope holder is left
            // unset.
            if (!(be instanceof SmartBlockEntity smart)) continue;
            RopeStrandHolderBehavior holder = smart.getBehaviour(RopeStrandHolderBehavior.TYPE);
            if (holder == null) continue;
            // For ends on a body, this point is in the body's local space, which is why pinned
            // body ends transform it by the logical pose below.
            Vec3 local = holder.getAttachmentPoint();
            Vector3d point3 = new Vector3d(local.x, local.y, local.z);
            // Dynamic ends attach to the body in its local space; others are pinned at the world position.
            boolean dynamic = body != null && !(rope instanceof PlayerRopeStrand)
                    && RopeMassPolicy.responds(body.getMassTracker().getMass(),
                    other == null ? Double.POSITIVE_INFINITY : other.getMassTracker().getMass());
            // A dynamic end passes the local point plus its body. A pinned end on a body passes
            // the point moved to world space by the logical pose, with no body. A world end passes
            // the point as-is, with no body. Player ropes are never dynamic, and an end whose
            // other end has no body is weighed against infinite mass.
            rope.setAttachment(
                    point == RopeAttachmentPoint.START
                            ? RopeHandle.AttachmentPoint.START
                            : RopeHandle.AttachmentPoint.END,
                    dynamic || body == null ? point3 : body.logicalPose().transformPosition(point3),
                    dynamic ? body : null
            );
        }
    }
}
