/*
 * Flies the seated ship level for 600 server ticks at surface height 352, measuring the wall-clock
 * time between calls. Every 100 ticks it logs the average and the longest interval, and how many
 * times the ship's window UUID changed.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

public final class HugeCruiseValidation {
    private static int ticks;
    /**
     * nanoTime of the previous call; 0 before the first call, so no interval is recorded then.
     */
    private static long previous;
    private static long maximum;
    /**
     * Sum of the intervals in the current 100-tick window; divided by 100_000_000 it is the
     * average in ms, e.g. 5e9 ns gives 50 ms.
     */
    private static long total;
    private static UUID session;
    private static int handovers;
    public static boolean tick(ServerPlayer player, ServerSubLevel ship, Object engine) throws Exception {
        long now = System.nanoTime();
        if (previous != 0) {
            long elapsed = now - previous;
            maximum = Math.max(maximum, elapsed);
            total += elapsed;
        }
        previous = now;
        // The post-increment makes this true only on the very first call.
        if (ticks++ == 0) {
            engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
            PalettePackingValidation.run();
        }
        if (!player.isPassenger() || HugeShipPhysics.ridden(player) != ship)
            throw new IllegalStateException("Cruise lost seat");
        var frame = HugeWorldRuntime.shipValidationFrame(player);
        var handle = RigidBodyHandle.of(ship);
        var body = frame.sceneToBody(ship.logicalPose().position());
        var point = frame.patch().surface().fromBody(body);
        double target = 352.0;
        // (352 - height) * 2, clamped to ±80: height 332 gives 40, height 300 gives 104, clamped
        // to 80.
        double vertical = Math.clamp((target - point.height()) * 2.0, -80.0, 80.0);
        var direction = point.face().toBody(600.0, vertical, 0.0);
        var velocity = frame.bodyToScene(new Vector3d(body).add(direction)).sub(frame.bodyToScene(body));
        // The difference sets the linear velocity exactly, and the zero vector leaves the spin
        // unchanged.
        handle.addLinearAndAngularVelocity(velocity.sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
        var next = ship.getUserDataTag().getUUID("StellarHugeShipWindow");
        // The first tick has no session yet, so it never counts as a handover.
        if (session != null && !session.equals(next)) handovers++;
        session = next;
        if (ticks % 100 == 0) {
            StellarAscent.LOGGER.info("HUGE CRUISE: tick={} altitude={} averageMs={} maxMs={} handovers={}",
                    ticks, point.height(), total / 100_000_000.0, maximum / 1_000_000.0, handovers);
            maximum = 0;
            total = 0;
        }
        return ticks >= 600;
    }

    private HugeCruiseValidation() {
    }
}
