/*
 * Every third client tick, while the player is within 272 units of a star's centre, this finds the
 * star's physical sub-level by its name and probes up to three points on the surface near the
 * player's cube-face column. It throws a lava particle outward from each solid point it finds.
 * Positions are worked out in the planet's local frame and matched to blocks in the sub-level's
 * plot to find solid surface. They are then moved into world space using the planet's current
 * motion and orientation.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.FaceOrientation;
import com.obrolio.stellarascent.world.PhysicalCube;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side lava particles thrown outward from the surface of a nearby star. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class StellarEffects {
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Spawning needs a live, unpaused planetary view of an active universe outside transit,
        // and the modulo limits it to one game tick in three.
        if (mc.level == null || mc.player == null || mc.isPaused()
                || !ClientSpaceState.planetary() || !ClientUniverse.active()
                || ClientUniverse.transit() || mc.level.getGameTime() % 3L != 0L) {
            return;
        }
        int id = ClientUniverse.planet();
        if (UniverseRegistry.entry(id).spec().kind() != UniverseCatalog.Kind.STAR) return;
        Vec3 local = PlanetMotion.worldToLocal(id, mc.player.position());
        // Radius is measured in the star's local frame, and only players within 272 of the centre
        // get particles; the scan below covers radii 204 down to 180.
        if (AtmosphericEntry.radius(local) > 272) return;

        AtmosphericEntry.Column column = AtmosphericEntry.column(local);
        // The column's face enum is mapped to FaceOrientation by ordinal, so both enums must list
        // their faces in the same order.
        FaceOrientation face = FaceOrientation.values()[column.face().ordinal()];
        ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        if (container == null) return;
        ClientSubLevel body = null;
        // The star's body is the first live sub-level whose name matches the fixed pattern built
        // from the planet name; without one there are no blocks to probe.
        for (ClientSubLevel candidate : container.getAllSubLevels()) {
            if (candidate != null && !candidate.isRemoved()
                    && Objects.equals(candidate.getName(), "Stellar Ascent - "
                    + PhysicalCube.planet(id).name() + " [virtualized Simulated contraption]")) {
                body = candidate;
                break;
            }
        }
        if (body == null) return;

        RandomSource random = mc.level.random;
        BlockPos.MutableBlockPos sphere = new BlockPos.MutableBlockPos();
        for (int column_particle = 0; column_particle < 3; column_particle++) {
            // nextInt(49) - 24 jitters the coordinate by -24..24; for example u 180 plus 20 gives
            // 200, which is clamped to 190.
            int u = Math.clamp(column.u() + random.nextInt(49) - 24, -190, 190);
            int v = Math.clamp(column.v() + random.nextInt(49) - 24, -190, 190);
            // Scan inward from above the surface to the first solid block.
            for (int r = 204; r >= 180; r--) {
                sphere.set((int) face.x(u, r, v), (int) face.y(u, r, v), (int) face.z(u, r, v));
                BlockPos plot = PlanetBodyFrame.toPlot(body, sphere);
                LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(plot)));
                // An unloaded chunk ends the scan for this column, and nothing is spawned for it.
                if (chunk == null) break;
                if (chunk.getBlockState(plot).isAir()) continue;

                Vec3 surfaceLocal = Vec3.atCenterOf(new BlockPos(sphere));
                // Normalising the block centre gives the radial direction from the local origin,
                // which the radius check above treats as the star's centre.
                Vec3 outward = surfaceLocal.normalize();
                Vec3 worldPoint = PlanetMotion.localToWorld(
                        id, Vec3.atCenterOf(new BlockPos(sphere)).add(outward.scale(1.3)));
                // The outward direction is rotated by the planet's orientation into world axes, so
                // particles fly radially even as the star turns.
                Vec3 veil = UniverseTravel.rotate(PlanetMotion.orientation(id), outward);
                Particle particle = mc.particleEngine.createParticle(
                        ParticleTypes.LAVA, worldPoint.x, worldPoint.y, worldPoint.z, 0.0, 0.0, 0.0);
                if (particle != null) {
                    // Speed runs from 0.65 to 1.15 along the world outward direction, and lifetime
                    // from 30 to 49 ticks.
                    Vec3 velocity = veil.scale(0.65 + random.nextDouble() * 0.50);
                    particle.setParticleSpeed(velocity.x, velocity.y, velocity.z);
                    particle.setLifetime(30 + random.nextInt(20));
                }
                // Only the first solid block in a column emits, so a spawn tick produces at most
                // three particles.
                break;
            }
        }
    }

    private StellarEffects() {}
}
