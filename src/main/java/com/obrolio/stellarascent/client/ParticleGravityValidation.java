/*
 * Checks, only once per session, that vanilla terrain particles follow planet gravity far outside
 * the surface half-extent. For each of the six cube faces, it places a point 1200 blocks past the
 * half-extent, converts it to scene coordinates and asks PlanetParticleForces for the acceleration
 * there. A stone TerrainParticle created at that point with zero velocity is ticked once, and its
 * displacement must match that acceleration. The first face that fails throws; done is set only
 * after all six pass.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Checks that terrain particles on every cube face, 1200 blocks past the surface half-extent, move with planet gravity. */
final class ParticleGravityValidation {
    private static boolean done;
    static void tick(Minecraft mc) {
        // Waits for a local huge world with a player present, and for a frame to exist.
        if (done || !ClientHugeWorld.local() || mc.player == null) return;
        HugeSurfaceFrame frame = ClientHugeWorld.frame(1f);
        if (frame == null) return;
        for (CubeSurface.Face face : CubeSurface.Face.values()) {
            Vector3d scene = frame.bodyToScene(face.toBody(0, frame.patch().surface().halfExtent() + 1_200L, 0));
            Vec3 point = new Vec3(scene.x, scene.y, scene.z), force = PlanetParticleForces.acceleration(point.x, point.y, point.z, 0.04D);
            if (force == null || force.lengthSqr() < 1.0E-8D) throw new IllegalStateException("Missing particle gravity on " + face);
            TerrainParticle p = new TerrainParticle(mc.level, point.x, point.y, point.z, 0, 0, 0, Blocks.STONE.defaultBlockState(), BlockPos.containing(point));
            // With zero starting speed, the movement over one tick comes only from the applied
            // forces, so it should equal the acceleration vector.
            p.setParticleSpeed(0, 0, 0); Vec3 before = p.getBoundingBox().getCenter(); p.tick();
            Vec3 moved = p.getBoundingBox().getCenter().subtract(before);
            // Allows a tolerance of 1e-6 between the measured movement and the expected
            // acceleration.
            if (moved.distanceTo(force) > 1.0E-6D) throw new IllegalStateException("Block-break particle ignored huge gravity on " + face + ": expected=" + force + " moved=" + moved);
        }
        done = true;
        StellarAscent.LOGGER.info("HUGE PARTICLE GRAVITY PASSED: native TerrainParticle followed all six faces beyond the old 1000-block cutoff");
    }

    private ParticleGravityValidation() {}
}
