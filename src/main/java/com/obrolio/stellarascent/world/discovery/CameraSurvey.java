/*
 * Turns what a player's camera or scope is aimed at into a catalogue entry. The ray overload and
 * the look-direction overload each resolve a target compound through a chain of fallbacks. They
 * then hand it to the target overload, which dispatches to DiscoveryService and returns the
 * catalogue name.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.UniverseTravel;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Resolves what a camera or telescope view is looking at and records it as a discovery. */
public final class CameraSurvey {
    public record Ray(int system, Vec3 observer, Vec3 cosmic, Vec3 scene, Vec3 lens) {}

    public static String record(
            ServerPlayer owner,
            ServerPlayer eye,
            int magnification,
            Ray ray,
            Supplier<CompoundTag> locked
    ) {
        // Precedence is a local scene pick, then the locked target, then a camera target from
        // DiscoveryService. A null ray falls back to the eye's look direction.
        if (ray == null) return record(owner, eye, magnification);
        CompoundTag target = ScopeLocalTargets.pickScene(eye, ray.scene(), magnification);
        if (target == null) target = locked.get();
        if (target == null) target = DiscoveryService.cameraTarget(owner, ray.system(),
                ray.observer(), ray.cosmic(), magnification);
        return record(owner, target);
    }

    public static String record(ServerPlayer owner, ServerPlayer eye, int magnification) {
        // The look vector is rotated by the eye's sceneToCosmic value once, and both picks use
        // that same vector.
        Vec3 look = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(eye), eye.getLookAngle());
        CompoundTag target = ScopeLocalTargets.pick(eye, look, magnification);
        if (target == null) target = DiscoveryService.telescopeTarget(eye, look, magnification);
        return record(owner, target);
    }

    public static String record(ServerPlayer owner, CompoundTag target) {
        // Returns null and records nothing when there is no target or it lacks an Id or Category.
        if (target == null || target.getString("Id").isEmpty()
                || target.getString("Category").isEmpty()) return null;
        String id = target.getString("Id");
        String category = target.getString("Category");
        String name = target.getString("Name");
        if (target.getBoolean("Celestial")) DiscoveryService.celestial(owner, target, false);
        else if (category.equals("structure"))
            DiscoveryService.structure(owner, target, false);
        else DiscoveryService.observed(owner, id, category, name, target, false);
        // Returns the stored, possibly renamed, name, or the target's own name if no record exists
        // under that id.
        return DiscoveryData.get(owner).name(id, name);
    }

    private CameraSurvey() {}
}
