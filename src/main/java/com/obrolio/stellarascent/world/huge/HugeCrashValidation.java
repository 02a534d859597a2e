/*
 * Runs a high-speed crash-landing test one server tick at a time, with a client-side floor check
 * for the seat-exit variant. tick() first steers the ship to hover near surface height 500. At
 * tick 120 it drives it into the terrain with a single velocity kick. It then counts settled ticks
 * until the ship passes, or throws if a check fails. System properties choose a tethered, a
 * seat-exit or a tall-landing variant. In the seat-exit variant, tick() publishes the ship, seat
 * and release tick in static fields; client() reads them each client tick and reports back through
 * clientChecks.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.SpaceEquipmentClient;
import com.obrolio.stellarascent.physics.PlayerCollisionShape;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;
import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HugeCrashValidation {
    /**
     * Server tick counter that the whole schedule keys off; nothing here resets it.
     */
    private static int ticks;
    /**
     * Consecutive ticks with terrain contact and speed under 2; any tick failing either condition
     * drops it back to 0.
     */
    private static int landed;
    /**
     * Lowest surface height of the ship position seen after launch, reported in the pass log.
     */
    private static double minimum = Double.POSITIVE_INFINITY;
    /**
     * Tick at which the seat was released; 0 means not yet, and client() does nothing until it is
     * set.
     */
    private static volatile int releasedAt;
    /**
     * Incremented by client() after each floor check it passes; the server needs at least 100
     * before it can pass the seat-exit run.
     */
    private static volatile int clientChecks;
    /**
     * Latches once the client first sees the player unseated and in cabin mode, so later checks no
     * longer wait for that.
     */
    private static boolean clientStarted;
    private static double minimumPlayer = Double.POSITIVE_INFINITY;
    /**
     * Published by tick() so client() can look up the same sub-level and compare against the same
     * seat height.
     */
    private static volatile UUID trialShip;
    private static volatile BlockPos trialSeat;
    /**
     * Returns true once the run passes and false to keep going, and throws IllegalStateException
     * on any failed check; the engine is only an Object, so it is driven by reflection.
     */
    public static boolean tick(ServerPlayer p, ServerSubLevel ship, Object engine, BlockPos seat) throws Exception {
        // The tall-landing variant replaces this method entirely and none of the state below is
        // updated.
        if (Boolean.getBoolean("stellarascent.hugeClientTallLanding")) return TallLandingValidation.tick(p, ship, engine, seat);
        ticks++;
        trialShip = ship.getUniqueId();
        trialSeat = seat;
        engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
        var frame = HugeWorldRuntime.shipValidationFrame(p);
        var handle = RigidBodyHandle.of(ship);
        // Ship position in the frame's body space, then projected onto the patch surface to get
        // the height and face used for steering.
        var body = frame.sceneToBody(ship.logicalPose().position());
        var point = frame.patch().surface().fromBody(body);
        if (ticks == 1) {
            // An 11x11 iron floor one block below the seat, skipping the seat column; its top face
            // is at seat.getY(), which the later floor checks compare against.
            for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) if (x != 0 || z != 0)
                p.serverLevel().setBlock(seat.offset(x, -1, z), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
            // Glass walls where |x| or |z| is 5, plus a roof at y=4, close off a room around the
            // seat.
            if (Boolean.getBoolean("stellarascent.hugeClientTetheredCrash") || Boolean.getBoolean("stellarascent.hugeClientCrashDismount"))
                for (int x = -5; x <= 5; x++) for (int y = 0; y <= 4; y++) for (int z = -5; z <= 5; z++)
                    if (Math.abs(x) == 5 || Math.abs(z) == 5 || y == 4)
                        p.serverLevel().setBlock(seat.offset(x, y, z), Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
            if (Boolean.getBoolean("stellarascent.hugeClientCrashDismount")) {
                // Tilt the hull so the later seat exit lands on a rotated floor.
                var q = new Quaterniond(ship.logicalPose().orientation()).rotateZ(0.3).rotateX(0.2);
                // The physics body is teleported and the same orientation is copied into the
                // logical pose, last pose and bounds, so both agree on the tilted hull.
                handle.teleport(ship.logicalPose().position(), q);
                ship.logicalPose().orientation().set(q);
                ship.updateLastPose();
                ship.updateBoundingBox();
            }
        }
        // In the tethered variant the player leaves the seat at tick 110 and rides
        // out the crash on a harness anchored inside the hull.
        boolean tethered = Boolean.getBoolean("stellarascent.hugeClientTetheredCrash") && ticks >= 110;
        // Only on tick 110: the player is unseated into a spacewalk that carries the ship's
        // current linear velocity, and is tethered to a pulley at seat+(2,3,2), just under the
        // roof.
        if (tethered && ticks == 110) {
            p.stopRiding();
            HugeSpacewalk.begin(p, ship, new Vec3(handle.getLinearVelocity(new Vector3d()).x,
                    handle.getLinearVelocity(new Vector3d()).y, handle.getLinearVelocity(new Vector3d()).z));
            BlockPos anchor = seat.offset(2, 3, 2);
            p.serverLevel().setBlock(anchor, AllBlocks.ROPE_PULLEY.getDefaultState(), 3);
            PlayerTethers.attach(p, anchor);
        }
        if (tethered) {
            if (!HugeSpacewalk.cabin(p) || !PlayerTethers.attached(p))
                throw new IllegalStateException("Crash lost tethered cabin occupant");
            if (!ShipCabin.inside(ship, HugeSpacewalk.cabinFeet(p)))
                throw new IllegalStateException("Crash occupant escaped its hull");
        } else if (releasedAt == 0 && (!p.isPassenger() || HugeShipPhysics.ridden(p) != ship))
            throw new IllegalStateException("Crash landing lost passenger");
        // After release the ship is no longer steered; each tick only checks the player's
        // ship-local position against the floor and hull.
        if (releasedAt > 0) {
            var feet = HugeSpacewalk.cabin(p) ? HugeSpacewalk.cabinFeet(p) : ship.logicalPose().transformPositionInverse(p.position());
            var envelope = HugeSpacewalk.cabinBounds(p);
            // The cabin collision bounds are used when present, otherwise the feet height; sinking
            // more than 0.05 below the floor top fails.
            double bottom = envelope == null ? feet.y : envelope.minY;
            minimumPlayer = Math.min(minimumPlayer, bottom - seat.getY());
            if (bottom < seat.getY() - 0.05 || !ShipCabin.inside(ship, feet))
                throw new IllegalStateException("Crash seat exit fell through the hull: local=" + feet + " bottom=" + bottom + " seat=" + seat);
            // 220 ticks after release is the eleven seconds named in the log.
            if (ticks - releasedAt >= 220) {
                if (clientChecks < 100)
                    throw new IllegalStateException("Crash seat exit lacked client collision checks: " + clientChecks);
                StellarAscent.LOGGER.info("CRASH SEAT EXIT PASSED: real tilted 12000 blocks/s terrain impact, seat release after contact, eleven seconds standing/walking; minimum floor clearance={} clientChecks={}",
                        minimumPlayer, clientChecks);
                return true;
            }
            return false;
        }
        if (ticks < 120) {
            // Vertical speed is (500 - height) * 3, clamped to ±150: height 480 gives 60, height
            // 400 gives 300, clamped to 150.
            var desired = point.face().toBody(0.0, Math.clamp((500.0 - point.height()) * 3.0, -150.0, 150.0), 0.0);
            // The body-space offset becomes a scene velocity by mapping two points and
            // subtracting, and the current velocity is subtracted so the body ends up at exactly
            // that velocity; adding the negated angular velocity stops any spin.
            var v = frame.bodyToScene(new Vector3d(body).add(desired)).sub(frame.bodyToScene(body));
            handle.addLinearAndAngularVelocity(v.sub(handle.getLinearVelocity(new Vector3d())), handle.getAngularVelocity(new Vector3d()).negate());
            return false;
        }
        if (ticks == 120) {
            // One kick with a vertical component of -12000 and sideways components of 250 and 80;
            // after this tick the motion is left to the physics.
            var desired = point.face().toBody(250.0, -12_000.0, 80.0);
            var v = frame.bodyToScene(new Vector3d(body).add(desired)).sub(frame.bodyToScene(body));
            handle.addLinearAndAngularVelocity(v.sub(handle.getLinearVelocity(new Vector3d())), handle.getAngularVelocity(new Vector3d()).negate());
            StellarAscent.LOGGER.info("HUGE CRASH LAUNCH: height={} speed={} hull={}", point.height(), v.length(), ship.getPlot().getBoundingBox());
            return false;
        }
        minimum = Math.min(minimum, point.height());
        if (point.height() < -128) throw new IllegalStateException("High-speed craft fell through the crust: " + point.height());
        var scene = HugeWorldRuntime.shipValidationScene(p);
        boolean contact = false;
        if (scene != null) {
            // Only a 0.3-thick slab at the bottom of the inflated hull box is scanned, so contact
            // means terrain touching the underside.
            var hull = ShipTerrainContact.box(ship, scene.body().logicalPose(), ship.logicalPose()).inflate(0.15);
            var boxes = new ArrayList<AABB>();
            for (var pos : BlockPos.betweenClosed(BlockPos.containing(hull.minX, hull.minY, hull.minZ), BlockPos.containing(hull.maxX, hull.minY + 0.3, hull.maxZ)))
                scene.collisionBoxes(pos, boxes);
            contact = boxes.stream().anyMatch(hull::intersects);
        }
        // For example, three ticks in a row with contact at speed 1.5 make landed 3; one tick
        // above 2 resets it.
        landed = contact && handle.getLinearVelocity(new Vector3d()).length() < 2.0 ? landed + 1 : 0;
        if (Boolean.getBoolean("stellarascent.hugeClientCrashDismount") && landed >= 3) {
            // Release the seat once the hull rests on terrain; the player must end up
            // in the cabin without keeping the flight enabled here.
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.stopRiding();
            releasedAt = ticks;
            if (p.isPassenger() || !HugeSpacewalk.cabin(p) || p.getAbilities().flying)
                throw new IllegalStateException("Impact seat exit discarded collision lease or retained inherited flight: cabin=" + HugeSpacewalk.cabin(p) + " seated=" + p.isPassenger() + " flying=" + p.getAbilities().flying);
            return false;
        }
        if (ticks % 40 == 0) StellarAscent.LOGGER.info("HUGE CRASH: tick={} height={} speed={} voxelContact={} settled={}",
                ticks, point.height(), handle.getLinearVelocity(new Vector3d()).length(), contact, landed);
        // Only reached outside the seat-exit variant, which returns at landed 3; here 30 settled
        // ticks are needed.
        if (landed >= 30) {
            if (tethered) {
                PlayerTethers.detach(p);
                StellarAscent.LOGGER.info("TETHERED CRASH PASSED: unseated harness occupant remained inside the same hull; 12000 blocks/s oblique impact stopped on real voxel terrain");
            }
            StellarAscent.LOGGER.info("HUGE CRASH PASSED: 11x11 hull, 12000 blocks/s oblique impact, minimum={} settled on real voxel terrain with same passenger", minimum);
            return true;
        }
        if (ticks > 1000) throw new IllegalStateException("Crash landing did not settle: " + HugeWorldRuntime.shipValidationTerrain(p));
        return false;
    }

    private HugeCrashValidation() {
    }

    /**
     * Runs each client tick and does nothing until release, until the ship is present, and until
     * the player is first seen unseated in cabin mode.
     */
    public static void client(Minecraft mc) {
        if (releasedAt == 0 || mc.player == null || mc.level == null) return;
        if (trialShip == null) return;
        var body = SubLevelContainer.getContainer(mc.level).getSubLevel(trialShip);
        if (body == null) return;
        if (!clientStarted) {
            if (mc.player.isPassenger() || !ClientSpacewalk.cabin(mc.player)) return;
            clientStarted = true;
        }
        var feet = ClientSpacewalk.cabin(mc.player) ? ClientSpacewalk.cabinFeet()
                : body.logicalPose().transformPositionInverse(mc.player.position());
        double bottom = feet.y;
        // In cabin mode the bottom comes from the player collision shape: centered half a standing
        // height along the cabin's up axis, and rotated by the body pose relative to the ship.
        if (ClientSpacewalk.cabin(mc.player)) {
            double height = mc.player.getDimensions(Pose.STANDING).height();
            var center = feet.add(Vec3.atLowerCornerOf(
                    ClientSpacewalk.cabinDown().getOpposite().getNormal()).scale(height * 0.5));
            var rotation = new Quaterniond(body.logicalPose().orientation()).conjugate()
                    .mul(SpaceEquipmentClient.bodyPose(mc.player));
            bottom = PlayerCollisionShape.centered(center, mc.player.getBbWidth(), height, rotation).minY;
        }
        if (bottom < trialSeat.getY() - 0.05)
            throw new IllegalStateException("Client crash seat exit phased through ship floor: " + feet
                    + " bottom=" + bottom + " cabin=" + ClientSpacewalk.cabin(mc.player)
                    + " orientation=" + body.logicalPose().orientation());
        clientChecks++;
        // Walk forward for twenty checks starting at the ninetieth, then leave the controls idle.
        mc.options.keyUp.setDown(clientChecks >= 90 && clientChecks < 110);
        // Yaw and pitch are zeroed when walking starts, so the forward key moves along a fixed
        // heading.
        if (clientChecks == 90) {
            mc.player.setYRot(0.0f);
            mc.player.setXRot(0.0f);
        }
    }
}
