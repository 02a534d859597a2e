/*
 * Picks blocks on client ships by moving the pick ray into each ship's local block space, clipping
 * it against that ship's own level, and mapping the hit point back to scene space to measure its
 * distance. capture snapshots ship render poses, keyed by unique id, into a copy of the ray, so
 * that later trace and sceneLocation calls with that ray agree on where each ship was. A ship
 * missing from that map falls back to its render pose at a partial tick. The public trace keeps
 * the nearest hit within reach across all ships, or returns null, and both capture and trace skip
 * ships named with the streamed-surface prefix.
 */
package com.obrolio.stellarascent.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3d;

/** Ray tracing against client-side ships in their local block space. */
public final class ShipClientRay {
    /**
     * The result stays in ship-local block coordinates, while distance is measured in scene space
     * from the ray eye.
     */
    public record Hit(ClientSubLevel body, BlockHitResult result, double distance) {}

    /** Maps a ship-local hit point into scene space through its captured or current render pose. */
    public static net.minecraft.world.phys.Vec3 sceneLocation(LocalPlayer player, PlanetPickRay ray, HitResult hit) {
        // Only a block hit whose position lies inside a client ship is transformed; any other
        // hit's location is returned as it is.
        if (hit instanceof BlockHitResult block
                && Sable.HELPER.getContaining(player.level(), block.getBlockPos()) instanceof ClientSubLevel body) {
            Pose3dc pose = ray.poses().get(body.getUniqueId());
            // A ship absent from the captured map, for example one that appeared after capture,
            // uses its current render pose instead.
            if (pose == null) {
                pose = body.renderPose(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
            }
            return pose.transformPosition(block.getLocation());
        }
        return hit.getLocation();
    }

    /** Captures the render poses of all targetable ships into a copy of the ray. */
    public static PlanetPickRay capture(PlanetPickRay ray, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no ray or no level the input is returned as given, so a null ray stays null and no
        // poses are captured.
        if (ray == null || level == null) return ray;
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return ray;
        var poses = new java.util.HashMap<java.util.UUID, Pose3dc>();
        for (var candidate : container.getAllSubLevels()) {
            if (candidate instanceof ClientSubLevel body
                    && !body.isRemoved()
                    && targetable(body.getName())) {
                // The partial tick is clamped to the range 0 to 1, so 1.3 samples the pose at 1.
                poses.put(body.getUniqueId(), new Pose3d(body.renderPose(Math.clamp(partial, 0f, 1f))));
            }
        }
        // Map.copyOf makes the captured pose map unmodifiable; eye and direction carry over
        // unchanged.
        return new PlanetPickRay(ray.eye(), ray.direction(), java.util.Map.copyOf(poses));
    }

    /** Traces using the current frame's partial tick. */
    public static Hit trace(LocalPlayer player, PlanetPickRay ray, double reach) {
        return trace(player, ray,
                reach,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }

    /** Finds the nearest ship hit, preferring poses captured in the ray over render poses. */
    public static Hit trace(LocalPlayer player, PlanetPickRay ray, double reach, float partial) {
        SubLevelContainer container = SubLevelContainer.getContainer(player.level());
        // Without a container there is nothing to hit, which reads the same as a miss.
        if (container == null) return null;
        Hit best = null;
        for (SubLevel candidate : container.getAllSubLevels()) {
            if (!(candidate instanceof ClientSubLevel body) || body.isRemoved()
                    || !targetable(body.getName())) continue;
            Pose3dc pose = ray.poses().get(body.getUniqueId());
            if (pose == null) {
                // The same 0 to 1 clamp as in capture applies when no pose was captured.
                pose = body.renderPose(Math.max(0f, Math.min(1f, partial)));
            }
            Hit hit = trace(body, player, ray, reach, pose);
            // Strict less-than keeps the earlier ship when two hits lie at equal distance.
            if (hit != null && (best == null || hit.distance() < best.distance())) best = hit;
        }
        return best;
    }

    private static Hit trace(ClientSubLevel body, LocalPlayer player, PlanetPickRay ray, double reach, Pose3dc pose) {
        // The plot box grown by one block on each side gives a cheap rejection test before the
        // full block clip.
        AABB bounds = body.getPlot().getBoundingBox().toAABB().inflate(1);
        Vector3d localEye = pose.transformPositionInverse(new Vector3d(ray.eye().x, ray.eye().y, ray.eye().z));
        // Both ends of the segment from the eye to the reach endpoint are inverse-transformed into
        // ship-local space.
        Vector3d localEnd = pose.transformPositionInverse(new Vector3d(ray.end(reach).x, ray.end(reach).y, ray.end(reach).z));
        var localStart = new net.minecraft.world.phys.Vec3(localEye.x, localEye.y, localEye.z);
        var localFinish = new net.minecraft.world.phys.Vec3(localEnd.x, localEnd.y, localEnd.z);
        // The clip is skipped only when the eye is outside the box and the segment also misses it.
        if (!bounds.contains(localEye.x, localEye.y, localEye.z)
                && bounds.clip(localStart, localFinish).isEmpty()) return null;
        // The clip uses outline shapes and ignores fluids, and the Sable extension is told to
        // ignore every sub-level and not to project, because the segment is already in local
        // coordinates.
        var context = new ClipContext(localStart, localFinish,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        ((ClipContextExtension) context).sable$setSubLevelIgnoring(subLevel -> true);
        ((ClipContextExtension) context).sable$setDoNotProject(true);
        var hit = body.getLevel().clip(context);
        // A miss or a non-block result means this ship was not hit.
        if (!(hit instanceof BlockHitResult local) || hit.getType() == HitResult.Type.MISS) return null;
        Vector3d world = pose.transformPosition(new Vector3d(
                local.getLocation().x, local.getLocation().y, local.getLocation().z));
        // The rebuilt result keeps the local location, so callers convert it with sceneLocation.
        var result = new BlockHitResult(local.getLocation(), local.getDirection(),
                local.getBlockPos(), local.isInside());
        double distance = ray.eye().distanceTo(new net.minecraft.world.phys.Vec3(world.x, world.y, world.z));
        // The 1e-4 slack absorbs rounding from the trip through the pose: with a reach of 5, a hit
        // at 5.00005 is still accepted.
        return distance <= reach + 1e-4 ? new Hit(body, result, distance) : null;
    }

    private static boolean targetable(String name) {
        // Unnamed ships count as targetable.
        return name == null || !name.startsWith("Stellar Ascent streamed surface ");
    }

    private ShipClientRay() {}
}
