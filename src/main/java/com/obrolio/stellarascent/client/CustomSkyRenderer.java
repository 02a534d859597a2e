package com.obrolio.stellarascent.client;

import net.minecraft.world.phys.Vec3;

/// The sky's sun as the renderers light it: the sun rises in the east (+X) at time 0, stands
/// overhead at 6000 and sets in the west at 12000 of the 24000-tick day.
final class CustomSkyRenderer {
    private CustomSkyRenderer() {}

    /// Unit vector from the observer towards the sun at the given day time.
    static Vec3 sunDirection(long time) {
        // floorMod keeps negative times in the day. Time -6000 becomes 18000, with the sun
        // straight below (y -1).
        double angle = 2.0 * Math.PI * Math.floorMod(time, 24000L) / 24000.0;
        return new Vec3(Math.cos(angle), Math.sin(angle), 0.0);
    }
}
