package com.obrolio.stellarascent.world;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Measures how far a player really walked, in the frame of the body they stand on, so that
 * moving scenes and chart handoffs (which shift the player's world position without any effort)
 * never count as exertion.
 */
public final class NativePlayerExertion {
    /** Where a measurement started: the tracked body and the position in its frame. */
    public record Start(UUID body, Vec3 local) {}

    /** The player's body-local position now; null when the player tracks no body. */
    public static Start capture(ServerPlayer player) {
        SubLevel body = Sable.HELPER.getTrackingSubLevel(player);
        if (body == null) return null;
        // The start is stored in the body's frame, so any later motion of the body itself cancels
        // out.
        return new Start(body.getUniqueId(), body.logicalPose().transformPositionInverse(player.position()));
    }

    /**
     * The player's own movement since the start, in the start body's frame. The scene offset the
     * runtime applied meanwhile moves the body and player together, so it never shows up here. A
     * change of body (a chart handoff) is relocation, not movement, and gives zero.
     */
    public static Vec3 relative(ServerPlayer player, Start start, Vec3 sceneOffset) {
        if (start == null) return Vec3.ZERO;
        SubLevel body = Sable.HELPER.getTrackingSubLevel(player);
        // Standing on no body now also gives zero.
        if (body == null || !body.getUniqueId().equals(start.body())) return Vec3.ZERO;
        // For example, a player at local (2,0,0) then (5,0,1) has moved (3,0,1), however far the
        // body carried them meanwhile.
        return body.logicalPose().transformPositionInverse(player.position()).subtract(start.local());
    }

    private NativePlayerExertion() {
    }
}
