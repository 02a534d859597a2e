/*
 * Runs a server-side lunar arrival test one tick at a time: tick returns false while the test is
 * still running, true once it passes, and throws IllegalStateException on any failed check. The
 * setup tick moves the player's current ship to an approach point above the Moon, with a velocity
 * that matches the Moon's motion. Later ticks wait until the validation frame's surface body is
 * the Moon, then track altitude, seat and cabin state, and count ticks spent resting near the
 * surface. System properties select the oblique, smooth or disembark variants. All progress sits
 * in static fields that nothing here resets, so each call continues from the last.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.LunarHandoffViewValidation;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import gravitychanger.api.GravityChangerAPI;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HugeLunarValidation {
    public static volatile UUID relocationSession;

    /**
     * Planet id of Luna, found on the setup tick; -1 before that.
     */
    public static int moon = -1;
    /**
     * Counts every call to tick, including the smooth variant's waiting ticks.
     */
    private static int ticks;
    /**
     * Consecutive ticks spent slow, below 40 blocks and with terrain present; any other tick
     * resets it to zero.
     */
    private static int landed;
    /**
     * Ticks since the frame first reported the Moon as its surface body; the impact, dismount and
     * landing steps are keyed to this count.
     */
    private static int arrivalTicks;
    private static UUID shipId;
    private static UUID seatId;
    /**
     * Body-frame position from the previous oblique tick, used with stationary to detect a ship
     * that stalls above the surface.
     */
    private static Vector3d previous;
    private static int stationary;
    /**
     * Zero until disembark begins; after that it counts the ticks of the gravity handoff.
     */
    private static int disembarkTicks;

    public static boolean tick(ServerPlayer p, ServerSubLevel ship, Object engine, BlockPos seat)
            throws Exception {
        ServerLevel level = p.serverLevel();
        HugeSurfaceFrame frame = HugeWorldRuntime.shipValidationFrame(p);
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        ticks++;
        boolean oblique = Boolean.getBoolean("stellarascent.hugeClientLunarOblique");
        boolean smooth = Boolean.getBoolean("stellarascent.hugeClientSmoothLunar");
        boolean disembark = Boolean.getBoolean("stellarascent.hugeClientLunarDisembark");
        // Sets the engine's digital input to zero through reflection on every tick, so the ship
        // only coasts; if the method is missing, the call throws, which is why tick declares
        // Exception.
        engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
        // Once disembark has started, only this branch runs. It passes after more than 60 handoff
        // ticks if the player is off the spacewalk, has gravity and the client view check is
        // verified; it fails after 220.
        if (disembarkTicks > 0) {
            if (++disembarkTicks > 220) {
                throw new IllegalStateException("Lunar touchdown retained space locomotion: cabin="
                        + HugeSpacewalk.active(p) + " noGravity=" + p.isNoGravity()
                        + " gravity=" + GravityChangerAPI.getGravityStrength(p));
            }
            if (disembarkTicks > 60 && !HugeSpacewalk.active(p) && !p.isNoGravity()
                    && GravityChangerAPI.getGravityStrength(p) > 0 && LunarHandoffViewValidation.verified) {
                StellarAscent.LOGGER.info("NATIVE MOON DISEMBARK PASSED: physical voxel touchdown, real seat exit, "
                        + "restored lunar gravity={} and upright camera", GravityChangerAPI.getGravityStrength(p));
                return true;
            }
            return false;
        }
        // The smooth variant builds its shell on the first call: a 13 by 13 footprint with walls
        // where |x| or |z| is 6, and iron layers at y = -20, -1 and 4 relative to the seat. It
        // then idles until tick 41.
        if (smooth && ticks == 1) {
            // Iron shell around the seat, with a floor just below it.
            for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) for (int y = -20; y <= 4; y++) {
                if (Math.abs(x) == 6 || Math.abs(z) == 6 || y == -20 || y == 4 || y == -1) {
                    level.setBlock(seat.offset(x, y, z), Blocks.IRON_BLOCK
                            .defaultBlockState(), 2, 0);
                }
            }
        }
        if (smooth && ticks < 41) return false;
        // Setup happens on tick 41 for the smooth variant and on tick 1 otherwise.
        if (ticks == (smooth ? 41 : 1)) {
            if (oblique || disembark) {
                // Glass enclosure around the seat.
                for (int x = -3; x <= 3; x++) for (int y = -2; y <= 5; y++) for (int z = -3; z <= 3; z++) {
                    if (Math.abs(x) == 3 || Math.abs(z) == 3 || y == -2 || y == 5) {
                        level.setBlock(seat.offset(x, y, z), Blocks.GLASS
                                .defaultBlockState(), 2, 0);
                    }
                }
            }
            // Throws if system 0 has no body whose spec is named Luna.
            moon = UniverseRegistry.inSystem(0).stream().filter(e -> e.spec().name().equals("Luna"))
                    .findFirst().orElseThrow().planet();
            shipId = ship.getUniqueId();
            seatId = p.getVehicle().getUUID();
            UniverseRegistry.Entry e = UniverseRegistry.entry(moon);
            UniverseSavedData saved = UniverseSavedData.get(level);
            OrbitalGravity.State state = saved.bodyNow(e.system(), e.body(), level.getGameTime());
            Quaterniond spin = HugePlanetDynamics.orientation(level, moon, level.getGameTime());
            double radius = HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent();
            // Start point in the Moon's body frame, in blocks: 20,000 above the terrain
            // half-extent for smooth, an offset point for oblique, and 1,200 straight up
            // otherwise.
            Vector3d start = smooth ? new Vector3d(0, radius + 20_000, 0)
                    : oblique ? new Vector3d(-13_650, radius + 809, 510)
                    : new Vector3d(0, radius + 1_200, 0);
            // Rotates the start point by the Moon's spin, converts blocks to AU and adds the
            // Moon's AU position, which gives the ship's cosmic location.
            Vector3d cosmic = new Quaterniond(spin).transform(start).div(WorldScale.HUGE.blocksPerAU())
                    .add(state.x(), state.y(), state.z());
            Vector3d position = frame.auToScene(cosmic);
            Quaterniond q = frame.cosmicToScene().mul(spin);
            // Move the same ship to the approach point above the Moon.
            handle.teleport(position, q);
            // Copies the teleported pose into the logical pose, because the later altitude and
            // position checks read logicalPose().
            ship.logicalPose().position().set(position);
            ship.logicalPose().orientation().set(q);
            ship.updateLastPose();
            ship.updateBoundingBox();
            ship.forceUpdateGlobalBounds();
            // The owner is the body the frame is currently attached to, which is not yet the Moon;
            // the velocity below is made relative to it, because the frame converts velocities
            // relative to that body.
            UniverseRegistry.Entry owner = UniverseRegistry.entry((int) frame.patch().surface().body());
            OrbitalGravity.State own = saved.bodyNow(owner.system(), owner.body(), level.getGameTime());
            Vec3 cosmicPoint = new Vec3(cosmic.x, cosmic.y, cosmic.z);
            // The Moon's velocity plus omega × r, where r runs from the Moon's centre to the ship,
            // makes the ship co-move with the surface point below it.
            Vec3 orbital = CollisionPhysics.velocity(state).add(
                    HugePlanetDynamics.angularVelocity(level, moon)
                            .cross(cosmicPoint.subtract(CollisionPhysics.position(state))));
            if (oblique) {
                // The oblique variant adds a sideways-and-down drift of (80, -120, 25) blocks per
                // unit time in the Moon's frame, converted to AU.
                Vector3d approach = new Quaterniond(spin).transform(
                        new Vector3d(80, -120, 25)).div(WorldScale.HUGE.blocksPerAU());
                orbital = orbital.add(approach.x, approach.y, approach.z);
            }
            if (smooth) {
                // The smooth variant adds a 12,000 block descent along the Moon's local down axis.
                Vector3d approach = new Quaterniond(spin).transform(
                        new Vector3d(0, -12_000, 0)).div(WorldScale.HUGE.blocksPerAU());
                orbital = orbital.add(approach.x, approach.y, approach.z);
            }
            Vec3 relative = OrbitalField.relativeVelocity(orbital,
                    HugePlanetDynamics.angularVelocity(level, owner.planet()),
                    cosmicPoint.subtract(CollisionPhysics.position(own)), CollisionPhysics.velocity(own));
            Vector3d initial = frame.relativeVelocityToScene(
                    new Vector3d(relative.x, relative.y, relative.z));
            // Replace the current linear velocity with the initial one and cancel any spin.
            handle.addLinearAndAngularVelocity(initial.sub(handle.getLinearVelocity(new Vector3d())),
                    handle.getAngularVelocity(new Vector3d()).negate());
            HugeWorldRuntime.validationShipRecenter(p, ship);
            StellarAscent.LOGGER.info("LUNAR FIXTURE: same ship moved to lunar approach, Moon={} ship={}",
                    moon, shipId);
            return false;
        }
        // Smooth timing begins on the first tick after setup.
        if (smooth && ticks == 42) LunarTransitTiming.measuring = true;

        if (!shipId.equals(ship.getUniqueId()) || ship.isRemoved())
            throw new IllegalStateException("Ship lost during lunar approach");
        // The oblique variant dismounts on purpose, so arrival ticks 20 through 59 are exempt from
        // the seat check.
        if (!((oblique && arrivalTicks >= 20 && arrivalTicks < 60)
                || (p.isPassenger() && HugeShipPhysics.ridden(p) == ship
                && seatId.equals(p.getVehicle().getUUID()))))
            throw new IllegalStateException("Seat lost during lunar approach");
        // The limit counts from the first call: 1,800 ticks for oblique and 600 otherwise, which
        // includes smooth's 40 idle ticks.
        if (ticks > (oblique ? 1_800 : 600)) throw new IllegalStateException(
                "Lunar landing timed out: planet=" + frame.patch().surface().body());
        if (frame.patch().surface().body() != moon) {
            if (ticks % 20 == 0) {
                UniverseRegistry.Entry e = UniverseRegistry.entry(moon);
                OrbitalGravity.State state = UniverseSavedData.get(level)
                        .bodyNow(e.system(), e.body(), level.getGameTime());
                // For logging, the ship's position relative to the Moon: subtract the Moon's AU
                // position, scale to blocks, then undo the spin with the conjugate quaternion.
                Vector3d at = frame.sceneToAU(ship.logicalPose().position())
                        .sub(state.x(), state.y(), state.z()).mul(WorldScale.HUGE.blocksPerAU());
                HugePlanetDynamics.orientation(level, moon, level.getGameTime())
                        .conjugate().transform(at);
                StellarAscent.LOGGER.info(
                        "LUNAR FIXTURE awaiting destination: ticks={} point={} owner={} vehicle={}",
                        ticks, at, frame.patch().surface().body(), p.position());
            }
            return false;
        }

        Vector3d body = frame.sceneToBody(ship.logicalPose().position());
        double altitude = frame.patch().surface().fromBody(body).height();
        arrivalTicks++;
        // A reading more than 128 blocks below the surface counts as passing through the terrain.
        if (altitude < -128) throw new IllegalStateException("Ship tunneled through lunar terrain: " + altitude);
        if (oblique) {
            // A movement under 0.1 blocks (squared distance below 0.01) while above 80 blocks
            // counts as a stall; more than 5 such consecutive ticks fails.
            if (previous != null && altitude > 80 && body.distanceSquared(previous) < 0.01) stationary++;
            else stationary = 0;
            previous = new Vector3d(body);
            if (stationary > 5) {
                throw new IllegalStateException("Ship parked waiting for pages during descent at " + body);
            }
            // Above 80 blocks, a speed over 500 would mean something pushed the ship during an
            // ordinary descent.
            if (altitude > 80 && handle.getLinearVelocity(new Vector3d()).length() > 500) {
                throw new IllegalStateException("Unexpected launch during ordinary lunar descent");
            }
            // At arrival tick 20 the player dismounts; both velocities must stay within 1e-6 of
            // their values before, and the sealed cabin must hold without the deck flag.
            if (arrivalTicks == 20) {
                Vector3d before = handle.getLinearVelocity(new Vector3d());
                Vector3d spinBefore = handle.getAngularVelocity(new Vector3d());
                p.stopRiding();
                if (!HugeSpacewalk.cabin(p) || HugeSpacewalk.deck(p)) {
                    throw new IllegalStateException("Dismount did not retain sealed cabin");
                }
                if (handle.getLinearVelocity(new Vector3d()).distance(before) > 1.0E-6
                        || handle.getAngularVelocity(new Vector3d()).distance(spinBefore) > 1.0E-6) {
                    throw new IllegalStateException("Dismount changed spacecraft momentum");
                }
                StellarAscent.LOGGER.info("LUNAR CABIN: dismounted at height={} velocity={} with no impulse",
                        altitude, before);
            }
            if (arrivalTicks > 20 && arrivalTicks < 60 && !HugeSpacewalk.cabin(p)) {
                throw new IllegalStateException("Cabin lost while terrain streamed");
            }
            // At arrival tick 60 the player is reseated. seatId is refreshed so the seat check
            // compares against the vehicle in use now.
            if (arrivalTicks == 60) {
                SeatBlock.sitDown(level, seat, p);
                if (!p.isPassenger() || HugeShipPhysics.ridden(p) != ship) {
                    throw new IllegalStateException("Could not reseat descending ship");
                }
                seatId = p.getVehicle().getUUID();
                StellarAscent.LOGGER.info("LUNAR CABIN: reseated at height={} velocity={}",
                        altitude, handle.getLinearVelocity(new Vector3d()));
            }
        }
        // Only the plain variant runs the impact test, once, at arrival tick 15.
        if (!oblique && !smooth && !disembark && arrivalTicks == 15) {
            // Impact test: 100 million blocks/s inward.
            Vector3d down = frame.cosmicToScene().mul(HugePlanetDynamics.orientation(level, moon, level.getGameTime()))
                    .transform(new Vector3d(0, -100_000_000, 0));
            // Replace the current velocity rather than adding to it.
            handle.addLinearAndAngularVelocity(down.sub(handle.getLinearVelocity(new Vector3d())),
                    new Vector3d());
            StellarAscent.LOGGER.info("LUNAR FIXTURE: 100 million blocks/s impact launched at height={}",
                    altitude);
        }
        // From arrival tick 21 on, the ship must stay within 1,500 blocks of the surface.
        if (arrivalTicks > 20) {
            if (altitude > 1_500) throw new IllegalStateException("Swept lunar contact missed near face: " + altitude);
            // Hold an 80 blocks/s descent while above 40 blocks.
            if (!oblique && !smooth && altitude > 40) {
                Vector3d down = frame.cosmicToScene().mul(
                        HugePlanetDynamics.orientation(level, moon, level.getGameTime()))
                        .transform(new Vector3d(0, -80, 0));
                handle.addLinearAndAngularVelocity(down.sub(handle.getLinearVelocity(new Vector3d())),
                        new Vector3d());
            }
            ServerSubLevel terrain = HugeWorldRuntime.shipValidationBody(p);
            // Count consecutive ticks resting slowly near the surface with terrain present.
            if (altitude < 40 && terrain != null && handle.getLinearVelocity(new Vector3d()).length() < (smooth ? 10 : 2)) {
                landed++;
            } else landed = 0;
            if (landed > 30) {
                if (disembark) {
                    // The disembark variant also needs actual hull contact; landed stays above 30,
                    // so this check repeats each tick until contact.
                    if (!ShipTerrainContact.touchdown(ship)) return false;
                    LunarHandoffViewValidation.disembarking = true;
                    p.setGameMode(GameType.SURVIVAL);
                    p.setInvulnerable(true);
                    p.stopRiding();
                    if (!HugeSpacewalk.cabin(p)) {
                        throw new IllegalStateException("Lunar seat exit lost protected cabin before gravity handoff");
                    }
                    // Setting this to 1 sends the following ticks into the handoff branch at the
                    // top of the method.
                    disembarkTicks = 1;
                    StellarAscent.LOGGER.info("NATIVE MOON TOUCHDOWN PASSED: actual hull/voxel support and stable relative motion; disembarking at height={}",
                            altitude);
                    return false;
                }
                if (smooth) LunarTransitTiming.finish();
                StellarAscent.LOGGER.info("LUNAR FIXTURE PASSED: native terrain arrested ship height={} body={} same seat={} obliqueCabin={}",
                        altitude, terrain.getUniqueId(), seatId, oblique);
                return true;
            }
        }
        // Progress is logged every 40 ticks while the test waits.
        if (ticks % 40 == 0)
            StellarAscent.LOGGER.info("LUNAR FIXTURE: tick={} height={} speed={} body={}",
                    ticks, altitude, handle.getLinearVelocity(new Vector3d()).length(),
                    HugeWorldRuntime.shipValidationBody(p) != null);
        return false;
    }

    private HugeLunarValidation() {}
}
