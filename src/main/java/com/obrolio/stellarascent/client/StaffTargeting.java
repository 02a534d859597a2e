package com.obrolio.stellarascent.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;

/**
 * Physics Staff picking against the camera's planet ray, falling back to the player's own eye ray.
 */
public final class StaffTargeting {
    private StaffTargeting() {}

    /**
     * The camera's planet ray is used when available, otherwise a ray from the player's eye along
     * the look direction.
     */
    public static PlanetPickRay.Scope enterCameraRay(Minecraft mc) {
        var accessor = (PlanetCameraRayAccess) mc.gameRenderer.getMainCamera();
        PlanetPickRay ray = accessor.stellarAscent$pickRay();
        if (ray == null) ray = new PlanetPickRay(mc.player.getEyePosition(), mc.player.getLookAngle());
        return PlanetPickRay.enter(mc.player, ray);
    }

    /** Picks from the player with the staff's own range, ignoring fluids. */
    public static HitResult pick(Minecraft mc) {
        return mc.player.pick(PhysicsStaffItem.RANGE, 1f, false);
    }

    /**
     * True when the hit lies in an ordinary client sub-level, i.e. neither the own-planet body nor one of
     * Stellar Ascent's planetary sub-levels.
     */
    public static boolean ordinaryContraption(HitResult hit) {
        if (hit == null || hit.getType() == HitResult.Type.MISS) return false;
        ClientSubLevel body = Sable.HELPER.getContainingClient(hit.getLocation());
        // The player's own planet body and the planetary sub-levels, matched by their name
        // patterns, are excluded.
        return body != null && body != ClientHugeWorld.body() && !planetary(body.getName());
    }

    /**
     * A null name counts as not planetary.
     */
    public static boolean planetary(String name) {
        return name != null && (name.endsWith("[virtualized Simulated contraption]")
                || name.startsWith("Stellar Ascent streamed surface ")
                || name.startsWith("Stellar Ascent - "));
    }
}
