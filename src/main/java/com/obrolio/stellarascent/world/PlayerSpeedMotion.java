/*
 * Measures how far a speedometer carrier moves in each movement step, relative to whatever carries
 * them. begin records a start position, in sub-level local coordinates when on one, and end must
 * follow for the same player. end only produces a velocity sample if level, frame and sub-level
 * are unchanged, and relative later hands that sample to PlayerSpaceSpeed while it is fresh. Both
 * maps have weak keys, so entries can be dropped once a player object is no longer referenced.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Measures per-tick player movement relative to the frame or sub-level the player is on. */
public final class PlayerSpeedMotion {
    private record Start(Level level, UUID frame, SubLevel body, Vec3 local) {}

    private record Sample(Level level, UUID frame, int tick, Vec3 velocity) {}

    private static final Map<ServerPlayer, Start> starts = new WeakHashMap<>();
    private static final Map<ServerPlayer, Sample> samples = new WeakHashMap<>();

    /**
     * The old start is always cleared first, so a begin that bails out makes the following end a
     * no-op.
     */
    public static void begin(ServerPlayer player, boolean transition) {
        starts.remove(player);
        if (transition || player.isPassenger()
            || !player.getInventory().contains(stack -> stack.is(ModItems.POCKET_SPEEDOMETER.get()))) {
            return;
        }
        SubLevel body = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
        starts.put(player, new Start(
            player.level(), HugeWorldRuntime.frameId(player), body,
            body == null ? player.position()
                : body.logicalPose().transformPositionInverse(player.position())
        ));
    }

    public static void end(ServerPlayer player, boolean transition) {
        Start start = starts.remove(player);
        if (start == null || transition || player.isPassenger()
            || start.level != player.level()
            || !Objects.equals(start.frame, HugeWorldRuntime.frameId(player))) {
            return;
        }
        SubLevel body = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
        // The sub-level is compared by identity; switching to another sub-level between begin and
        // end yields no sample.
        if (body != start.body) return;
        Vec3 local = body == null ? player.position()
            : body.logicalPose().transformPositionInverse(player.position());
        Vec3 delta = local.subtract(start.local);
        // A step longer than 64 blocks (squared length over 4096) or a non-finite one is
        // discarded.
        if (!Double.isFinite(delta.lengthSqr()) || delta.lengthSqr() > 64.0 * 64.0) return;
        // The local delta is rotated back into world axes by the sub-level's pose, with no
        // translation applied.
        if (body != null) delta = body.logicalPose().transformNormal(delta);

        Sample previous = samples.get(player);
        Vec3 velocity = delta.scale(20.0);
        // Several begin/end pairs within the same tick add up. For example, two steps of 0.1
        // blocks each give 2 + 2 = 4 blocks per second.
        if (previous != null && previous.tick == player.tickCount
            && previous.level == player.level() && Objects.equals(previous.frame, start.frame)) {
            velocity = velocity.add(previous.velocity);
        }
        samples.put(player, new Sample(
            player.level(), start.frame, player.tickCount, velocity
        ));
    }

    /**
     * The stored sample is used only for the same level and frame and for at most 3 ticks. A
     * sample from tick 100 serves through tick 103; otherwise the caller's reported velocity is
     * returned.
     */
    public static Vec3 relative(ServerPlayer player, Vec3 reported) {
        Sample sample = samples.get(player);
        return sample != null && sample.level == player.level()
            && Objects.equals(sample.frame, HugeWorldRuntime.frameId(player))
            && player.tickCount >= sample.tick && player.tickCount - sample.tick <= 3
            ? sample.velocity : reported;
    }

    private PlayerSpeedMotion() {}
}
