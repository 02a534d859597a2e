/*
 * Checks that a block on a loaded client sub-level is targeted correctly, first by ShipClientRay
 * and then by Jade's own ray tracing. It tests four partial-tick render poses. For each pose it
 * builds a ray from two blocks in front of the block (along local +z) toward its centre and
 * requires that ShipClientRay hits that exact block. It then puts the camera on the same ray, sets
 * mc.hitResult and calls Jade through reflection, requiring the same block back. The camera ray,
 * position, orientation and hit result are restored in finally, and any mismatch throws
 * IllegalStateException.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class ContraptionTooltipValidation {
    static void verify(Minecraft mc, BlockPos block) {
        // Fails at once unless the block belongs to a client sub-level.
        if (!(Sable.HELPER.getContaining(mc.level, block) instanceof ClientSubLevel ship)) {
            throw new IllegalStateException("Tooltip ship not loaded");
        }
        try {
            Camera camera = mc.gameRenderer.getMainCamera();
            // The camera's pick-ray field is found by reflection as the first declared field whose
            // name ends in $ray and whose type is PlanetPickRay; orElseThrow fails if there is
            // none.
            Field ray = Arrays.stream(camera.getClass().getDeclaredFields())
                    .filter(f -> f.getName().endsWith("$ray")
                            && f.getType() == PlanetPickRay.class)
                    .findFirst().orElseThrow();
            ray.setAccessible(true);
            Method setPosition = camera.getClass().getDeclaredMethod("setPosition", Vec3.class);
            setPosition.setAccessible(true);
            // The camera state and the hit result are saved before any change, so the finally
            // block can put them back.
            Object oldRay = ray.get(camera);
            Vec3 oldPosition = camera.getPosition();
            Quaternionf oldRotation = new Quaternionf(camera.rotation());
            HitResult oldHit = mc.hitResult;
            // Jade is reached by class name, so no compile-time dependency is needed; a missing
            // class ends up as IllegalStateException through the catch below.
            Class<?> rayTracing = Class.forName("snownee.jade.overlay.RayTracing");
            Object jade = rayTracing.getField("INSTANCE").get(null);
            Method rayTrace = rayTracing.getMethod("rayTrace", Entity.class, double.class, double.class);
            try {
                // Samples the sub-level's moving render pose at the start, middle and end of a
                // tick.
                for (float partial : new float[] {0f, 0.25f, 0.75f, 1f}) {
                    Pose3dc pose = ship.renderPose(partial);
                    // The block centre and a point two blocks along local +z are moved into world
                    // space by the same pose, so the ray follows the sub-level's rotation.
                    Vector3d centre = pose.transformPosition(new Vector3d(block.getX() + .5, block.getY() + .5, block.getZ() + .5));
                    Vector3d eye = pose.transformPosition(new Vector3d(block.getX() + .5, block.getY() + .5, block.getZ() + 2.5));
                    Vec3 origin = new Vec3(eye.x, eye.y, eye.z);
                    Vec3 direction = new Vec3(centre.x - eye.x, centre.y - eye.y, centre.z - eye.z).normalize();
                    PlanetPickRay ontoShip = new PlanetPickRay(origin, direction);
                    // Traces with reach 4; the hit must name the original block position, not a
                    // world-space one.
                    ShipClientRay.Hit exact = ShipClientRay.trace(mc.player, ontoShip, 4, partial);
                    if (exact == null || !exact.result().getBlockPos().equals(block)) {
                        throw new IllegalStateException("Visible contraption ray missed assist: " + exact);
                    }
                    // The camera is placed on the same ray and faces along it, so Jade traces what
                    // this test traced.
                    ray.set(camera, ontoShip);
                    setPosition.invoke(camera, origin);
                    ((PlanetCameraRayAccess) camera).stellarAscent$orientation(
                            new Quaternionf().rotationTo(new Vector3f(0, 0, -1),
                                    new org.joml.Vector3f((float) direction.x, (float) direction.y, (float) direction.z)));
                    mc.hitResult = exact.result();
                    // Jade's rayTrace is called with the player and 4.0 for both distance
                    // arguments.
                    HitResult hit = (HitResult) rayTrace.invoke(jade, mc.player, 4.0D, 4.0D);
                    if (!(hit instanceof BlockHitResult result) || !result.getBlockPos().equals(block)) {
                        throw new IllegalStateException("Jade selected wrong block: " + hit);
                    }
                }
                StellarAscent.LOGGER.info("CONTRAPTION JADE TARGETING PASSED: actual Jade independent rays, plot-local hits, four moving render-pose samples");
            } finally {
                // Restoration also runs when a check throws, so a failed check leaves the camera
                // as it was.
                ray.set(camera, oldRay);
                setPosition.invoke(camera, oldPosition);
                ((PlanetCameraRayAccess) camera).stellarAscent$orientation(oldRotation);
                mc.hitResult = oldHit;
            }
        } catch (ReflectiveOperationException exception) {
            // Reflection failures are rethrown unchecked, with the cause kept.
            throw new IllegalStateException(exception);
        }
    }

    private ContraptionTooltipValidation() {
    }
}
