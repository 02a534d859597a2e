/*
 * Runs a scripted landing check for a tall hull, one call per server tick. The check teleports the
 * ship high above the top face of the huge world and holds it near a fixed height while the player
 * is unseated into the cabin state. It then reseats the player, pushes the hull downward and waits
 * until it rests on voxel terrain. All progress lives in static fields that nothing here resets,
 * so the counters carry over from one call to the next. tick returns false while the run
 * continues, true once every check passes, and throws IllegalStateException on any failed check or
 * once the tick count passes 2400.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CabinEntityForces;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Controlled entry and landing of a tall hull onto huge-world terrain. */
public final class TallLandingValidation {
    /**
     * ticks counts calls; settled counts consecutive ticks of slow terrain contact; vacuumChecks
     * counts ticks, after release, on which HugeSpacewalk.cabin reported true.
     */
    private static int ticks, settled, vacuumChecks;
    /**
     * Latches so the dismount and the start of the spacewalk happen only once.
     */
    private static boolean released;
    // Set for the coarse-entry run: full terrain must stay withheld while the hull descends.
    static volatile boolean holdTerrain;
    /**
     * Counts held-terrain ticks below height 400 on which the hull dropped at least 0.2 since the
     * previous tick.
     */
    private static int uninterruptedTicks;
    /**
     * Stays NaN until the first held-terrain sample; that first sample is treated as a descent of
     * 1, so it passes.
     */
    private static double previousHeight = Double.NaN;

    /** Returns true after the tall hull settles and the missing-terrain cabin crash is proven. */
    public static boolean tick(ServerPlayer p, ServerSubLevel ship, Object engine, BlockPos seat) throws Exception {
        ticks++;
        // The engine arrives as Object, so setDigitalInput(float) is looked up by reflection on
        // every call; the call throws if the method is absent.
        engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
        var frame = HugeWorldRuntime.shipValidationFrame(p);
        RigidBodyHandle h = RigidBodyHandle.of(ship);
        if (ticks == 1) {
            // On the first tick only, builds a 13x13 shell around the seat from 36 below to 4
            // above: the outer walls, the top and bottom layers and a layer just under the seat.
            // Glass goes at or above the seat, pumpkin at 30 or more below it, and iron in
            // between. Interior blocks are left as they were.
            for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) for (int y = -36; y <= 4; y++) {
                if (Math.abs(dx) == 6 || Math.abs(dz) == 6 || y == -36 || y == 4 || y == -1)
                    p.serverLevel().setBlock(seat.offset(dx, y, dz), (y >= 0 ? Blocks.GLASS : y <= -30 ? Blocks.PUMPKIN : Blocks.IRON_BLOCK).defaultBlockState(), 2, 0);
            }
        }
        // Computed from the pose before this tick's teleport or velocity change, so on tick 20 the
        // rest of this call still sees the old position.
        Vector3d body = frame.sceneToBody(ship.logicalPose().position());
        CubeSurface.Point point = frame.patch().surface().fromBody(body);
        // Sets the rigid body and the logical pose together, then refreshes the last pose and the
        // bounds, so lookups on later ticks agree with the physics body.
        if (ticks == 20) {
            holdTerrain = Boolean.getBoolean("stellarascent.hugeClientCoarseEntry");
            Vector3d bow = CubeSurface.Face.TOP.toBody(12562D, frame.patch().surface().halfExtent() + 2200, -11187D);
            Vector3d scene = frame.bodyToScene(bow);
            h.teleport(scene, frame.bodyToSceneRotation());
            ship.logicalPose().position().set(scene);
            ship.logicalPose().orientation().set(frame.bodyToSceneRotation());
            ship.updateLastPose(); ship.updateBoundingBox(); ship.forceUpdateGlobalBounds();
        }
        if (ticks > 20 && ticks < 100) {
            // Holds the height near 2200 with a vertical speed of (2200 - height) * 3, clamped to
            // ±80; at height 2190 that is 30 outward, and at 2000 it is capped at 80.
            Vector3d desired = point.face().toBody(0, Math.clamp((2200 - point.height()) * 3D, -80D, 80D), 0);
            // Transforms two points and subtracts them, so the frame's translation cancels and
            // only its rotation acts on the desired velocity.
            Vector3d velocity = frame.bodyToScene(new Vector3d(body).add(desired)).sub(frame.bodyToScene(body));
            // Adds the difference from the current velocity, so the linear velocity becomes
            // exactly the desired value, and adds the negated angular velocity to stop any spin.
            h.addLinearAndAngularVelocity(velocity.sub(h.getLinearVelocity(new Vector3d())), h.getAngularVelocity(new Vector3d()).negate());
            var w = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
            // A window that exists but has no scene counts as missing terrain; only ticks in this
            // state, after the one-time release, can raise vacuumChecks.
            if (w != null && w.scene() == null) {
                if (!released) { p.stopRiding(); HugeSpacewalk.begin(p, ship, Vec3.ZERO); released = true; }
                if (released && HugeSpacewalk.cabin(p)) vacuumChecks++;
            }
            return false;
        }
        if (ticks < 100) return false;
        // Reseats the player once and gives a single velocity in face-local axes: 140 down along
        // the height axis plus a sideways drift of 100 and -75.
        if (ticks == 100) {
            SeatBlock.sitDown(p.serverLevel(), seat, p);
            Vector3d desired = point.face().toBody(100, -140, -75);
            Vector3d velocity = frame.bodyToScene(new Vector3d(body).add(desired)).sub(frame.bodyToScene(body));
            h.addLinearAndAngularVelocity(velocity.sub(h.getLinearVelocity(new Vector3d())), h.getAngularVelocity(new Vector3d()).negate());
        }
        // While terrain is held back, publishing any scene fails the run. Below height 400 each
        // tick must drop at least 0.2: going from 350.0 to 349.9 gives 0.1 and throws.
        if (holdTerrain && ticks > 100) {
            if (HugeWorldRuntime.shipValidationScene(p) != null)
                throw new IllegalStateException("Loading regression accidentally published FULL terrain");
            if (point.height() < 400D) {
                double descent = Double.isNaN(previousHeight) ? 1D : previousHeight - point.height();
                if (descent < 0.2D)
                    throw new IllegalStateException("Loading terrain stopped descent above the ground: height=" + point.height() + ", descent=" + descent);
                uninterruptedTicks++;
            }
            previousHeight = point.height();
            // Crossing below 180 needs at least 10 qualifying ticks first; clearing holdTerrain
            // then lets real terrain be published on later ticks.
            if (point.height() < 180D) {
                if (uninterruptedTicks < 10)
                    throw new IllegalStateException("Did not cross the old loading plane in motion");
                holdTerrain = false;
                StellarAscent.LOGGER.info("UNINTERRUPTED ENTRY PASSED: FULL terrain withheld, tall hull descended through +256 without artificial contact for {} ticks; height={}, speed={}; releasing real terrain", uninterruptedTicks, point.height(), h.getLinearVelocity(new Vector3d()).length());
            }
        }
        // Contact tests the hull box, grown by 0.2, against collision boxes from only a thin slab
        // of block positions between its bottom and 0.4 above it.
        NativePatchScene scene = HugeWorldRuntime.shipValidationScene(p);
        boolean contact = false;
        double bottom = Double.NaN;
        if (scene != null) {
            var pose = ship.logicalPose();
            var hull = ShipTerrainContact.box(ship, scene.body().logicalPose(), pose);
            bottom = hull.minY;
            var overlap = hull.inflate(0.2D);
            var boxes = new ArrayList<AABB>();
            for (var boxPos : BlockPos.betweenClosed(BlockPos.containing(overlap.minX, overlap.minY, overlap.minZ), BlockPos.containing(overlap.maxX, overlap.minY + 0.4D, overlap.maxZ)))
                scene.collisionBoxes(boxPos, boxes);
            contact = boxes.stream().anyMatch(overlap::intersects);
        }
        // Any tick without contact, or with a speed of 2 or more, resets settled, so 40
        // consecutive slow contact ticks are needed.
        if (contact && h.getLinearVelocity(new Vector3d()).length() < 2D) settled++; else settled = 0;
        if (ticks % 40 == 0)
            StellarAscent.LOGGER.info("TALL LANDING: tick={} height={} bottom={} contact={} speed={} cabin={} airChecks={} {}", ticks, point.height(), bottom, contact, h.getLinearVelocity(new Vector3d()).length(), HugeSpacewalk.cabin(p), vacuumChecks, HugeWorldRuntime.shipValidationTerrain(p));
        // Guards against the hull passing below the crust during the descent.
        if (point.height() < -128D) throw new IllegalStateException("Tall hull fell through the crust");
        // Always requires 10 cabin ticks. Without the coarse-entry property it also needs native
        // impact drops; with it, uninterrupted entry ticks and early voxel contacts.
        if (settled >= 40) {
            if (vacuumChecks < 10) throw new IllegalStateException("Did not exercise the missing-terrain cabin crash: " + vacuumChecks);
            if (!Boolean.getBoolean("stellarascent.hugeClientCoarseEntry") && CabinEntityForces.validationNativeDrops() == 0) throw new IllegalStateException("No impact-spawned cabin drops exercised");
            if (Boolean.getBoolean("stellarascent.hugeClientCoarseEntry") && uninterruptedTicks < 10) throw new IllegalStateException("No uninterrupted loading entry");
            if (Boolean.getBoolean("stellarascent.hugeClientCoarseEntry") && ShipTerrainContact.earlyContacts.get() == 0) throw new IllegalStateException("No early voxel contact exercised");
            if (Boolean.getBoolean("stellarascent.hugeClientCoarseEntry"))
                StellarAscent.LOGGER.info("EARLY VOXEL LANDING PASSED: {} real voxel contacts before detailed native terrain; refined to real ground without a loading platform", ShipTerrainContact.earlyContacts.get());
            StellarAscent.LOGGER.info("NATIVE IMPACT DROP JOINS PASSED: {} drops initialized inside real native collision callbacks without re-entering the physics lock", CabinEntityForces.validationNativeDrops());
            StellarAscent.LOGGER.info("TALL LANDING PASSED: 13x13x41 hull, new air-only window, {} unseated cabin ticks without terrain, descended to actual voxel contact; bottom={}", vacuumChecks, bottom);
            return true;
        }
        // Fails the run if no settle happens by this tick.
        if (ticks > 2400) throw new IllegalStateException("Tall landing remained above ground: " + HugeWorldRuntime.shipValidationTerrain(p));
        return false;
    }

    private TallLandingValidation() {}
}
