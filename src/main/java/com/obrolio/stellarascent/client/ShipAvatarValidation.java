package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;

import org.joml.Vector3d;

/**
 * Checks, during a seated thruster flight, that the pilot's avatar stays on its seat: mapped into
 * the ship's frame, the player must remain within two blocks of the seat on every sampled tick.
 */
final class ShipAvatarValidation {
    private static final double SEAT_REACH = 2.0;
    private static int samples;
    private static double worst;

    /** One seated tick; only the thruster run samples. */
    static void tick(Minecraft mc) {
        // The check is opt-in through a system property. Without it nothing is sampled and
        // finish() does nothing.
        if (!Boolean.getBoolean("stellarascent.hugeClientThrusters") || mc.player == null || !mc.player.isPassenger()) return;
        var seat = mc.player.getVehicle();
        // Only seats inside a client sub-level are sampled. Other seated ticks are skipped.
        if (!(Sable.HELPER.getContaining(seat) instanceof ClientSubLevel ship)) return;
        // Both are taken through the logical pose, so only a real separation shows up.
        Vector3d avatar = ship.logicalPose().transformPositionInverse(new Vector3d(mc.player.getX(), mc.player.getY(), mc.player.getZ()));
        // Seat coordinates are compared unchanged, taken as already in the ship frame.
        double distance = avatar.distance(seat.getX(), seat.getY(), seat.getZ());
        if (distance > SEAT_REACH) {
            throw new IllegalStateException("Seated avatar left its seat by " + distance + " blocks");
        }
        // Only in-reach distances get here, so worst never exceeds SEAT_REACH.
        worst = Math.max(worst, distance);
        samples++;
    }

    /** At the end of the flight at least 100 seated ticks must have been sampled. */
    static void finish() {
        if (!Boolean.getBoolean("stellarascent.hugeClientThrusters")) return;
        // Fewer than 100 samples fails even if every sample stayed in reach.
        if (samples < 100) throw new IllegalStateException("Too few seated avatar samples: " + samples);
        StellarAscent.LOGGER.info("HUGE AVATAR PASSED: {} seated ticks, avatar at most {} blocks from its seat", samples, worst);
    }

    private ShipAvatarValidation() {}
}
