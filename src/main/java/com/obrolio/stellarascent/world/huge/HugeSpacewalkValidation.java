/*
 * Runs a server-side, tick-driven test fixture for an unseated astronaut near a large physics
 * ship, throwing IllegalStateException whenever a check fails. prepare lifts the ship and holds it
 * still, and on its 40th call it checks for vacuum and calls begin. begin gives the ship a scaled
 * velocity and force-loads it. tick then follows a fixed timeline: coasting, detaching, deck
 * contact, reseating, a spinning-hull contact and a creative-mode handoff. It shares private
 * static counters across calls and reads client-side results from the public volatile fields.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HugeSpacewalkValidation {
    /**
     * Set by begin once the ship has its fixture velocity and the player is in survival mode.
     */
    public static volatile boolean started;
    /**
     * Nothing in this class assigns this field or the other client* fields; tick only reads them
     * as the client's reported progress and offsets.
     */
    public static volatile int clientTicks;
    public static volatile double clientSeparation;
    public static volatile double clientX;
    public static volatile double clientY;
    public static volatile double serverSeparation;
    public static volatile int unloadedClientTicks;
    /**
     * The first body point passed to observeUnloaded becomes the origin and is never cleared, so a
     * second run measures from the first run's origin.
     */
    private static Vector3d unloadedStart;
    private static volatile double unloadedDistance;
    public static volatile boolean spinContactTest;
    public static volatile int spinContacts;
    public static volatile double spinKick;
    public static volatile boolean creativeContactCheck;
    public static volatile boolean creativeContactPassed;
    private static double pushSpeed;
    /**
     * ticks is the timeline position; coastWait and distanceWait count calls spent waiting at one
     * tick; boundarySamples is a bitmask of distance bands seen.
     */
    private static int ticks, coastWait, distanceWait, boundarySamples;
    private static double speed;
    private static Vector3d start;
    private static int preparing;

    /**
     * The first call fixes the origin, and every call stores the straight-line distance from it;
     * at tick 200, tick requires this distance to reach speed * 0.4.
     */
    public static void observeUnloaded(Vector3d bodyPoint) {
        if (unloadedStart == null) unloadedStart = new Vector3d(bodyPoint);
        unloadedDistance = bodyPoint.distance(unloadedStart);
    }

    public static void prepare(ServerPlayer p, ServerSubLevel ship, Object engine) throws Exception {
        RigidBodyHandle h = RigidBodyHandle.of(ship);
        // The teleport and engine reset happen only on the first call, but every call cancels the
        // ship's motion.
        if (++preparing == 1) {
            // Reflection fails with an exception if the engine has no public
            // setDigitalInput(float) method.
            engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
            Vector3d at = new Vector3d(ship.logicalPose().position()).add(0, 250000, 0);
            h.teleport(at, ship.logicalPose().orientation());
            // The logical pose, last pose and bounding box are updated to match the teleported
            // rigid body.
            ship.logicalPose().position().set(at);
            ship.updateLastPose();
            ship.updateBoundingBox();
        }
        // Cancel all linear and angular motion while the fixture settles.
        h.addLinearAndAngularVelocity(h.getLinearVelocity(new Vector3d()).negate(),
                h.getAngularVelocity(new Vector3d()).negate());
        // The check runs only on exactly the 40th call, so begin is reached once; later calls
        // still cancel velocity but do nothing else.
        if (preparing == 40) {
            if (HugeShipPhysics.pressure(p.level(), p.position()) > 1.0e-6)
                throw new IllegalStateException("EVA fixture did not reach vacuum");
            begin(p, ship);
        }
    }

    public static void begin(ServerPlayer p, ServerSubLevel ship) {
        // Runs only when the system property stellarascent.hugeClientSpacewalk is true.
        if (!Boolean.getBoolean("stellarascent.hugeClientSpacewalk"))
            throw new IllegalStateException("Not a spacewalk test");
        // The scale defaults to 1. Text that does not parse throws NumberFormatException, and NaN,
        // infinite values and anything outside 1..1000 are rejected.
        double scale = Double.parseDouble(System.getProperty(
                "stellarascent.hugeClientSpacewalkScale", "1"));
        if (!Double.isFinite(scale) || scale < 1 || scale > 1000)
            throw new IllegalStateException("Invalid fixture speed");
        RigidBodyHandle h = RigidBodyHandle.of(ship);
        // Set the ship to the scaled fixture velocity and stop its spin.
        h.addLinearAndAngularVelocity(new Vector3d(1000, 1400, -500).mul(scale)
                .sub(h.getLinearVelocity(new Vector3d())), h.getAngularVelocity(new Vector3d()).negate());
        // Keep the ship loaded for the whole test.
        SubLevelContainer.getContainer(p.serverLevel()).addForceLoadTicket(ship,
                SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        p.setGameMode(GameType.SURVIVAL);
        started = true;
    }

    /**
     * Call this once per server tick after begin. It returns true only when the freefall-only run
     * passes at tick 201, or when creativeContactPassed becomes true after tick 374.
     */
    public static boolean tick(ServerPlayer p, ServerSubLevel ship, Object engine, BlockPos seat) throws Exception {
        ticks++;
        serverSeparation = p.position().distanceTo(new Vec3(ship.logicalPose().position().x,
                ship.logicalPose().position().y, ship.logicalPose().position().z));
        // During the first 19 ticks, only serverSeparation is updated.
        if (ticks < 20) return false;
        // At tick 20 the ship's speed is recorded. The player is unseated, placed 4 blocks above
        // the seat in world space and started as a spacewalker with the ship's velocity, and the
        // start point is saved in body coordinates.
        if (ticks == 20) {
            speed = ship.latestLinearVelocity.length();
            p.stopRiding();
            HugeSpacewalk.end(p);
            Vec3 at = ship.logicalPose().transformPosition(new Vec3(seat.getX() + .5, seat.getY() + 4, seat.getZ() + .5));
            TravelTeleport.move(p, at.x, at.y, at.z, 0, 0);
            Vector3d v = RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d());
            HugeSpacewalk.begin(p, ship, new Vec3(v.x, v.y, v.z));
            start = HugeWorldRuntime.shipValidationFrame(p).sceneToBody(
                    new Vector3d(p.getX(), p.getY(), p.getZ()));
            StellarAscent.LOGGER.info("SPACEWALK START: speed={} inherited={} position={}", speed,
                    HugeSpacewalk.velocity(p), p.position());
        }
        // Outside the seated phases the player must stay an unseated spacewalker.
        if (ticks > 25 && ((ticks < 201) || (ticks > 225 && ticks < 304))
                && (!HugeSpacewalk.active(p) || p.isPassenger()))
            throw new IllegalStateException("Spacewalk did not stay in native flight scene");
        if (ticks % 20 == 0) StellarAscent.LOGGER.info(
                "SPACEWALK: ticks={} playerTick={} serverV={} clientTicks={} separation={} clientSeparation={}",
                ticks, p.tickCount, HugeSpacewalk.velocity(p), clientTicks,
                p.position().distanceTo(new Vec3(ship.logicalPose().position().x, ship.logicalPose().position().y,
                        ship.logicalPose().position().z)), clientSeparation);
        if (ticks < 140) return false;
        // Decrementing ticks holds the timeline at 140 until the client reports 80 ticks, with at
        // most 400 extra calls.
        if (ticks == 140 && clientTicks < 80) {
            if (++coastWait > 400) throw new IllegalStateException("Client did not simulate the spacewalk");
            ticks--;
            return false;
        }
        if (ticks == 140) {
            Vector3d end = HugeWorldRuntime.shipValidationFrame(p).sceneToBody(
                    new Vector3d(p.getX(), p.getY(), p.getZ()));
            // The distance must reach speed * 4; at speed 1791.6 that is 7166.4 blocks.
            if (end.distance(start) < speed * 4)
                throw new IllegalStateException("Unseated astronaut did not coast: distance=" + end.distance(start));
            // The speed may differ from the recorded speed by at most 2%; at 1791.6 that allows
            // about 1755.8 to 1827.4.
            if (Math.abs(HugeSpacewalk.velocity(p).length() / speed - 1) > .02)
                throw new IllegalStateException("Vacuum astronaut lost momentum");
            if (clientTicks < 80) throw new IllegalStateException("Client did not simulate the spacewalk");
            // At speed 1791.6 the limit is 4 + 89.58 = 93.58 blocks.
            if (clientSeparation > 4 + speed * .05)
                throw new IllegalStateException("Astronaut drifted beyond one coasting playback interval: "
                        + clientSeparation);
            StellarAscent.LOGGER.info("SPACEWALK COAST PASSED: distance={} speed={} -> {} clientTicks={}",
                    end.distance(start), speed, HugeSpacewalk.velocity(p).length(), clientTicks);
        }
        // Accelerate the ship along +X away from the astronaut.
        if (ticks > 140 && ticks <= 200) {
            RigidBodyHandle h = RigidBodyHandle.of(ship);
            h.addLinearAndAngularVelocity(new Vector3d(1, 0, 0), new Vector3d());
        }
        // While waiting here, ticks is held at 200, so each waiting call also repeats the +1 x
        // acceleration above and the flight-state check.
        if (ticks == 200 && (Boolean.getBoolean("stellarascent.hugeClientFreefallOnly")
                || Boolean.getBoolean("stellarascent.hugeClientFreefallDistance"))) {
            // Wait until the client reports the player far from the ship, recording which distance bands were crossed.
            if (clientSeparation < 2600) {
                if (++distanceWait > 450)
                    throw new IllegalStateException("Distance-independent freefall fixture stalled: "
                            + clientSeparation);
                if (Math.abs(HugeSpacewalk.velocity(p).length() / speed - 1) > .02)
                    throw new IllegalStateException("Ship proximity changed astronaut momentum at "
                            + clientSeparation);
                // The bits mark the bands 16..256, 256..2048 and above 2048, so 7 means all three
                // were seen. Values of exactly 256 or 2048 set no bit.
                if (clientSeparation > 16 && clientSeparation < 256) boundarySamples |= 1;
                if (clientSeparation > 256 && clientSeparation < 2048) boundarySamples |= 2;
                if (clientSeparation > 2048) boundarySamples |= 4;
                ticks--;
                return false;
            }
            if (boundarySamples != 7)
                throw new IllegalStateException("Missing near/far trajectory samples: " + boundarySamples);
            if (unloadedClientTicks < 20)
                throw new IllegalStateException("Did not test motion after ship geometry stopped tracking");
            if (unloadedDistance < speed * .4)
                throw new IllegalStateException("Astronaut stopped moving when the ship untracked: "
                        + unloadedDistance);
            StellarAscent.LOGGER.info(
                    "DISTANCE INDEPENDENT FREEFALL PASSED: near/256/2048 boundaries crossed, separation={}, playerSpeed={} initialSpeed={} shipSpeed={} unloadedClientTicks={}",
                    clientSeparation, HugeSpacewalk.velocity(p).length(), speed, ship.latestLinearVelocity.length(),
                    unloadedClientTicks);
        }
        if (ticks == 201) {
            // The player's x offset must be -50 or less, and the ship must be at least 45 blocks/s
            // faster in x than the player. The +60 added during ticks 141..200 normally exceeds
            // this.
            if (clientX > -50 || ship.latestLinearVelocity.x - HugeSpacewalk.velocity(p).x < 45)
                throw new IllegalStateException("Accelerating ship tethered astronaut: separation=" + clientX);
            StellarAscent.LOGGER.info("SPACEWALK DETACH PASSED: ship accelerated away, offset={} speed difference={}",
                    clientX, ship.latestLinearVelocity.x - HugeSpacewalk.velocity(p).x);
            // The freefall-only run ends here by returning true.
            if (Boolean.getBoolean("stellarascent.hugeClientFreefallOnly")) return true;
            // Lay a deck around the seat, then seat the player again.
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++)
                    if (x != 0 || z != 0) p.serverLevel().setBlock(seat.offset(x, -1, z),
                            Blocks.IRON_BLOCK.defaultBlockState(), 2, 0);
            SeatBlock.sitDown(p.serverLevel(), seat, p);
        }
        // Unseat the player, then push the ship upward into them.
        if (ticks == 221) {
            p.stopRiding();
            pushSpeed = HugeSpacewalk.velocity(p).y;
        }
        // Ticks 222..281 add 1 to the ship's y velocity each time (+60 in total) and cancel any
        // spin.
        if (ticks > 221 && ticks <= 281) {
            RigidBodyHandle h = RigidBodyHandle.of(ship);
            h.addLinearAndAngularVelocity(new Vector3d(0, 1, 0),
                    h.getAngularVelocity(new Vector3d()).negate());
        }
        if (ticks == 282) {
            // The player's y velocity must not exceed the ship's by more than 2, and the client
            // height must stay within -0.5..3.
            if (HugeSpacewalk.velocity(p).y > ship.latestLinearVelocity.y + 2 || clientY < -.5 || clientY > 3)
                throw new IllegalStateException("Native deck contact added unsupported motion: player="
                        + HugeSpacewalk.velocity(p) + " ship=" + ship.latestLinearVelocity + " height=" + clientY);
            StellarAscent.LOGGER.info("SPACEWALK CONTACT PASSED: actual solid deck normal reaction; " +
                    "velocity change={} blocks/s; relative height={}", HugeSpacewalk.velocity(p).y - pushSpeed, clientY);
            // The baseline is replaced with the full speed so that tick 304 can check that
            // momentum is kept.
            pushSpeed = HugeSpacewalk.velocity(p).length();
        }
        if (ticks == 304) {
            // The speed must stay within 2% of the value taken at tick 282.
            if (Math.abs(HugeSpacewalk.velocity(p).length() / pushSpeed - 1) > .02)
                throw new IllegalStateException("Contact momentum decayed after pushing stopped");
            SeatBlock.sitDown(p.serverLevel(), seat, p);
        }
        if (ticks == 324) {
            // After reseating, the player must be a passenger of this same ship, and the spacewalk
            // state must be off.
            if (!p.isPassenger() || HugeShipPhysics.ridden(p) != ship || HugeSpacewalk.active(p))
                throw new IllegalStateException("Re-seating did not restore native passenger movement");
            StellarAscent.LOGGER.info("SPACEWALK RESEAT PASSED: Survival astronaut retained post-contact " +
                    "momentum then returned to the same native ship");
            // Extend the deck, then restart the walk beside the ship and set it spinning.
            for (int x = 1; x <= 10; x++) p.serverLevel().setBlock(seat.offset(x, -1, 0),
                    Blocks.IRON_BLOCK.defaultBlockState(), 2, 0);
            p.stopRiding();
            HugeSpacewalk.end(p);
            RigidBodyHandle h = RigidBodyHandle.of(ship);
            // A fresh Quaterniond is the identity, so the body and the logical orientation are
            // both reset to no rotation.
            Quaterniond q = new Quaterniond();
            h.teleport(ship.logicalPose().position(), q);
            ship.logicalPose().orientation().identity();
            ship.updateLastPose();
            Vec3 at = ship.logicalPose().transformPosition(new Vec3(seat.getX() + 7.5, seat.getY() + 1,
                    seat.getZ() + .5));
            TravelTeleport.move(p, at.x, at.y, at.z, 0, 0);
            Vector3d v = h.getLinearVelocity(new Vector3d());
            HugeSpacewalk.begin(p, ship, new Vec3(v.x, v.y, v.z));
            // Linear velocity is left unchanged, while angular velocity is set to exactly (0, 0,
            // 2) by subtracting the current value.
            h.addLinearAndAngularVelocity(new Vector3d(), new Vector3d(0, 0, 2)
                    .sub(h.getAngularVelocity(new Vector3d())));
            spinContactTest = true;
        }
        // Ticks 325..373 let the spinning contact run with no checks.
        if (ticks < 374) return false;
        if (ticks > 374) {
            // After tick 374, this polls creativeContactPassed until tick 450, then fails.
            if (ticks > 450) throw new IllegalStateException("Creative post-contact check timed out");
            return creativeContactPassed;
        }
        spinContactTest = false;
        // At tick 374 there must be at least one contact, a peak kick of no more than 20 blocks/s
        // and a separation of no more than 60.
        if (spinContacts == 0 || spinKick > 20 || clientSeparation > 60)
            throw new IllegalStateException("Spinning hull contact failed: contacts=" + spinContacts
                    + " kick=" + spinKick + " separation=" + clientSeparation);
        StellarAscent.LOGGER.info("SPACEWALK SPIN PASSED: {} actual hull contacts, peak relative velocity={} " +
                "blocks/s, separation={}", spinContacts, spinKick, clientSeparation);
        // Continue with the creative-mode contact check.
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        creativeContactCheck = true;
        return false;
    }

    /**
     * Only static members are used, so instances are blocked.
     */
    private HugeSpacewalkValidation() {}
}
