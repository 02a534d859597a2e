/*
 * Finds the planet Sub-Level a falling block belongs to and uses the gravity API to drive its
 * gravity. frame gives the block's position in the Sub-Level's plot space and relative to the plot
 * origin corner. tick uses that Frame each tick to choose gravity direction and strength, and
 * spawned uses it once to place a new falling block on its start block. Frames are built fresh on
 * each call, never cached.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.PhysicalCube;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity frame for a falling block moving relative to a planet Sable Sub-Level.
 */
public final class PlanetFallingBlocks {
    /**
     * body is the planet Sub-Level and embedded is true when the entity is contained in it. plot
     * is the box center in Sub-Level coordinates, and local is that center minus the plot origin
     * corner.
     */
    public record Frame(SubLevel body, boolean embedded, Vec3 plot, Vec3 local) {
        /** Local face down for the voxel blocks. */
        public Direction localDown() {
            // Reads the face straight from the plot-relative position and ignores the pose, unlike
            // entityDown.
            return PhysicalCube.faceLocal(local.x, local.y, local.z).gravity();
        }

        public Direction entityDown() {
            return PlanetFallingFrame.down(local, embedded, body.logicalPose());
        }
    }
    /**
     * Only a non-null, non-removed, named Sub-Level whose name ends with this suffix counts as a
     * planet.
     */
    private static boolean planet(SubLevel body) {
        return body != null && !body.isRemoved() && body.getName() != null
            && body.getName().endsWith("[virtualized Simulated contraption]");
    }

    /**
     * Returns null outside the overworld, or when none of the three lookups finds a planet.
     */
    public static Frame frame(FallingBlockEntity entity) {
        if (entity.level().dimension() != Level.OVERWORLD) return null;

        SubLevel planet = Sable.HELPER.getContaining(entity);
        // Set to true whenever anything contains the entity. It is reset to false below if that
        // container is not a planet and a fallback lookup is used.
        boolean grandfathered = planet != null;
        if (!planet(planet)) {
            planet = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
            if (!planet(planet)) planet = Sable.HELPER.getContaining(entity.level(), entity.getStartPos());
            if (!planet(planet)) return null;
            grandfathered = false;
        }

        Vec3 position = entity.getBoundingBox().getCenter();
        Vec3 local = grandfathered
            ? position : planet.logicalPose().transformPositionInverse(position);
        BlockPos plotOrigin = PlanetBodyFrame.toPlot(planet, BlockPos.ZERO);
        Vec3 offset = local.subtract(Vec3.atLowerCornerOf(plotOrigin));
        return new Frame(planet, grandfathered, local, offset);
    }

    /**
     * The gravity tick runs on both sides, but base direction and strength are written only on the
     * server. With no frame, or a non-embedded one, in space, gravity is zeroed. The frame
     * returned is computed again after the gravity tick.
     */
    public static Frame tick(FallingBlockEntity entity) {
        Frame frame = frame(entity);
        if (!entity.level().isClientSide
                && (frame == null || !frame.embedded)
                && SceneOrbitalGravity.inSpace(entity.level(), entity.position())) {
            GravityChangerAPI.setBaseGravityDirection(entity, Direction.DOWN);
            GravityChangerAPI.setBaseGravityStrength(entity, 0.0);
            GravityChangerAPI.getGravityData(entity).commonTick();
            return frame;
        }
        if (!entity.level().isClientSide && frame != null) {
            // Example: local (10, 20, 0) has length about 22.4, so the unrotated face-local
            // direction and base strength 0.16 apply. At length 30, entityDown and 1.0 are used
            // instead.
            boolean core = frame.local.length() <= 26.0;
            Direction down = core
                ? PhysicalCube.faceLocal(frame.local.x, frame.local.y, frame.local.z).gravity()
                : frame.entityDown();
            // Each setter runs only when the value differs, so the same value is not written every
            // tick.
            if (GravityChangerAPI.getBaseGravityDirection(entity) != down)
                GravityChangerAPI.setBaseGravityDirection(entity, down);
            double earthStrength = core ? 0.16 : 1.0;
            // Scale by the planet's surface gravity.
            if (frame.body instanceof ServerSubLevel server
                    && server.getUserDataTag() != null
                    && UniverseRegistry.catalog() != null) {
                earthStrength *= UniverseRegistry.surfaceGravity(
                    server.getUserDataTag().getInt("StellarAscentPlanet"));
            }
            if (GravityChangerAPI.getBaseGravityStrength(entity) != earthStrength)
                GravityChangerAPI.setBaseGravityStrength(entity, earthStrength);
        }
        GravityChangerAPI.getGravityData(entity).commonTick();
        return frame(entity);
    }

    /**
     * Does nothing unless the start block lies in a planet. Runs tick first so gravity is set,
     * then places the entity half its height from the start block center along down. For example,
     * with down DOWN and height 1.0, a center at y 64.5 gives feet at y 64.0.
     */
    public static void spawned(FallingBlockEntity entity, BlockPos start) {
        SubLevel planet = Sable.HELPER.getContaining(entity.level(), start);
        if (!planet(planet)) return;
        Frame frame = tick(entity);
        if (frame == null) return;

        Vec3 center = Vec3.atCenterOf(start);
        if (!frame.embedded) center = planet.logicalPose().transformPosition(center);
        Vec3 feet = PlanetFallingFrame.feet(center, frame.entityDown(), entity.getBbHeight());
        entity.setPos(feet);
        // Old positions are set as well, so the entity does not interpolate from where it was
        // before the snap.
        entity.xo = entity.xOld = feet.x;
        entity.yo = entity.yOld = feet.y;
        entity.zo = entity.zOld = feet.z;
        entity.setDeltaMovement(Vec3.ZERO);
    }

    private PlanetFallingBlocks() {}
}
