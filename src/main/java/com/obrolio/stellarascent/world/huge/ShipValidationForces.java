package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Test fixture holding a fixed acceleration for one ship. It can only be set
 * when one of the validation system properties is enabled, and is cleared
 * when the server stops.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class ShipValidationForces {
    private record Load(ServerSubLevel ship, Vec3 acceleration) {}

    /**
     * Read once into a local in get so the ship and acceleration come from the same record.
     */
    private static volatile Load load;

    public static void set(ServerSubLevel ship, Vec3 acceleration) {
        if (!Boolean.getBoolean("stellarascent.hugeClientAcceleration")
                && !Boolean.getBoolean("stellarascent.hugeClientLadders"))
            throw new IllegalStateException("Validation force fixture disabled");
        // A zero acceleration clears the fixture rather than storing a no-op.
        load = acceleration.lengthSqr() == 0.0 ? null : new Load(ship, acceleration);
    }

    public static Vec3 get(ServerSubLevel ship) {
        Load published = load;
        // Compares by identity, so only the exact ship instance that was set gets the
        // acceleration.
        return published != null && published.ship == ship ? published.acceleration : Vec3.ZERO;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { load = null; }

    private ShipValidationForces() {}
}
