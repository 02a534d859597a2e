/*
 * Runs a server-tick flight test, gated by system properties. It builds a small ship from a
 * physics assembler and a creative thruster beside the first overworld player, seats that player,
 * then throttles the engine and checks the climb into vacuum. All state lives in static fields
 * that carry over between calls, so tick must run once per server tick; the run ends when passed
 * is set or failure holds a throwable. After setup, several property flags hand the ship, engine
 * and seat to other validation classes in place of the default ascent checks. The default path
 * checks the seat, the loading lease, spin, rebases and vacuum acceleration, and can optionally
 * coast, resume, test steering and fly a controlled return.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ShipReconnectValidation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Runtime check that an assembled creative-thruster ship carries a seated player up into vacuum. */
public final class HugeRocketValidation {
    /**
     * Set when a run succeeds; together with failure it makes tick return at once. Volatile, so a
     * read from another thread sees the latest write.
     */
    public static volatile boolean passed;
    /**
     * Holds the throwable caught in tick; once it is non-null the run is over.
     */
    public static volatile Throwable failure;
    /**
     * Set once the ascent target is met with the return flag. From then on tick drives the descent
     * and skips the vacuum-growth and fall-back checks.
     */
    public static volatile boolean returning;
    /**
     * Counts ticks spent below 210 during the return. It is never reset, so the ten ticks need not
     * be consecutive.
     */
    private static int returnWait;

    private static ServerSubLevel ship;
    /**
     * Thruster block entity, reached only through reflective method calls.
     */
    private static Object engine;
    /**
     * Seat position, one block above the thruster inside the ship's plot.
     */
    private static net.minecraft.core.BlockPos seat;
    /**
     * ticks first counts the wait before assembly, then restarts at 0 as the flight clock. rebases
     * counts changes of the ship's window UUID.
     */
    private static int ticks, rebases;
    private static java.util.UUID session;
    /**
     * Peak altitude, peak angular speed, and the speed and gain recorded at the last vacuum
     * sample.
     */
    private static double peak, peakSpin, lastVacuumSpeed, lastVacuumGain;
    /**
     * Flight-tick marks for the coast phases; 0 means the phase has not been reached.
     */
    private static int vacuumSamples, coastStarted, coastSettled, resumed;
    /**
     * Speed recorded when coasting begins, then overwritten once thrust reads zero, to serve as
     * the steady-coast baseline.
     */
    private static double coastSpeed;

    /**
     * Altitude the rocket must exceed before it passes, coasts or turns back. It is 50 000
     * normally, or the hugeClientRocketTarget property (default 1 000 000) when the stress flag is
     * set.
     */
    public static double target() {
        return Boolean.getBoolean("stellarascent.hugeClientRocketStress")
                ? Double.parseDouble(System.getProperty("stellarascent.hugeClientRocketTarget", "1000000")) : 50_000;
    }

    public static void tick(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientRocketOnly") || passed || failure != null) return;
        try {
            var level = event.getServer().overworld();
            // Nothing happens until a player is in the overworld; the first player in the list is
            // the test subject.
            if (level == null || level.players().isEmpty()) return;
            var p = level.players().getFirst();
            HugeSurfaceFrame frame = HugeWorldRuntime.shipValidationFrame(p);
            // In planet-cabin mode, each tick waits here until the cabin validation reports that
            // it is prepared.
            if (Boolean.getBoolean("stellarascent.hugeClientPlanetCabin")
                    && frame != null && !HugePlanetCabinValidation.prepare(p)) return;
            // Without a surface frame, the test continues only when a ship already exists and the
            // reconnect or orbit-gateway flag is set. Before assembly, a validation body must also
            // exist.
            if (frame == null && (ship == null || (!Boolean.getBoolean("stellarascent.hugeClientShipReconnect")
                    && !Boolean.getBoolean("stellarascent.hugeClientOrbitGateway"))) || ship == null && HugeWorldRuntime.shipValidationBody(p) == null) return;
            if (ship == null) {
                // Waits 60 ticks (400 with the smooth-lunar flag) before building, then reuses
                // ticks from 0.
                if (++ticks < (Boolean.getBoolean("stellarascent.hugeClientSmoothLunar") ? 400 : 60)) return;
                ticks = 0;
                p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                var parent = HugeWorldRuntime.shipValidationBody(p);
                // The build point, 6 along X and 60 above the player, is converted into the body's
                // local frame so the blocks land in the body's plot.
                var local = parent.logicalPose().transformPositionInverse(new org.joml.Vector3d(p.getX() + 6, p.getY() + 60, p.getZ()));
                var pos = net.minecraft.core.BlockPos.containing(local.x, local.y, local.z);
                var assemblerBlock = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                        net.minecraft.resources.ResourceLocation.parse("simulated:physics_assembler"));
                // getStickyFacing is invoked with a null receiver, so it must be static. The first
                // state whose sticky face points down is used, and orElseThrow fails the run if
                // none does.
                java.lang.reflect.Method getFacing = assemblerBlock.getClass().getMethod("getStickyFacing", net.minecraft.world.level.block.state.BlockState.class);
                var state = assemblerBlock.getStateDefinition().getPossibleStates().stream()
                        .filter(s -> {
                            try { return getFacing.invoke(null, s) == net.minecraft.core.Direction.DOWN; }
                            catch (Exception e) { throw new IllegalStateException(e); }
                        }).findFirst().orElseThrow();
                var thruster = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                        net.minecraft.resources.ResourceLocation.parse("createpropulsion:creative_thruster"));
                // The upward thruster goes directly below the assembler. Flag 2 sends the change
                // to clients, and the last argument is the update recursion budget.
                level.setBlock(pos.below(), thruster.defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING, net.minecraft.core.Direction.UP), 2, 0);
                level.setBlock(pos, state, 2, 0);
                var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
                // Snapshots the existing sub-level IDs, so the ship made by the assembler is the
                // one sub-level missing from the set afterwards.
                java.util.HashSet<java.util.UUID> ids = new java.util.HashSet<>();
                for (var sub : container.getAllSubLevels()) ids.add(sub.getUniqueId());
                level.getBlockEntity(pos).getClass().getMethod("assembleOrDisassemble").invoke(level.getBlockEntity(pos));
                // If assembly created no new sub-level, orElseThrow reaches the catch and ends the
                // run.
                ship = container.getAllSubLevels().stream().filter(s -> !ids.contains(s.getUniqueId())).map(s -> s).findFirst().orElseThrow();
                var box = ship.getPlot().getBoundingBox();
                // Scans every block in the ship's plot bounds. If several thrusters matched, the
                // last one would be kept and the seat placed above it.
                for (int x = box.minX(); x <= box.maxX(); x++) for (int y = box.minY(); y <= box.maxY(); y++)
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        var bp = new net.minecraft.core.BlockPos(x, y, z);
                        if (level.getBlockState(bp).is(thruster)) { engine = level.getBlockEntity(bp); seat = bp.above(); }
                    }
                if (engine == null) throw new IllegalStateException("Creative thruster not assembled");
                // seat.below() is the thruster's own position.
                HugeThrusterValidation.prepare(level, seat.below());
                level.setBlock(seat, net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse("create:red_seat")).defaultBlockState(), 2, 0);
                // Seats the player; the default checks later require this ride to stay on this
                // ship.
                com.simibubi.create.content.contraptions.actors.seat.SeatBlock.sitDown(level, seat, p);
                // Setup takes the whole tick, and flight checks start on the next tick with ticks
                // counting from 1.
                return;
            }
            // At flight tick 20 the engine is configured once, with an optional tilt applied
            // first.
            if (++ticks == 20) {
                if (Boolean.getBoolean("stellarascent.hugeClientRocketTilt")) {
                    // Rotates about 0.28 rad around Z, then 0.19 around X. The rigid body is
                    // teleported and the logical pose, last pose and bounds are updated so that
                    // all of them agree.
                    var q = new org.joml.Quaterniond(ship.logicalPose().orientation()).rotateZ(.28).rotateX(.19);
                    dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship).teleport(ship.logicalPose().position(), q);
                    ship.logicalPose().orientation().set(q);
                    ship.updateLastPose();
                    ship.updateBoundingBox();
                }
                // The nested ControlMode enum is loaded by name and the PERIPHERAL constant is
                // matched by its toString; if it is missing, orElseThrow fails the run.
                var type = Class.forName("dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity$ControlMode");
                var mode = java.util.Arrays.stream(type.getEnumConstants()).filter(e -> e.toString().equals("PERIPHERAL")).findFirst().orElseThrow();
                engine.getClass().getMethod("setControlMode", type).invoke(engine, mode);
                engine.getClass().getMethod("setThrustConfig", int.class).invoke(engine, 99);
                // Full throttle only in the stress case; otherwise throttle scales with ship mass.
                float throttle = Boolean.getBoolean("stellarascent.hugeClientRocketStress") ? 1 : (float) Math.min(1, ship.getMassTracker().getMass() * 70 / 10_000);
                // For example, mass 100 gives 100 × 70 / 10 000 = 0.7; any mass above about 142.9
                // caps the throttle at 1.
                engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, throttle);
                StellarAscent.LOGGER.info("HUGE ROCKET: actual creative engine enabled mass={} throttle={}", ship.getMassTracker().getMass(), throttle);
            }
            // No checks run until flight tick 40.
            if (ticks < 40) return;
            // From here, each flag in this order hands ship, engine and seat to another validation
            // and returns, so the first flag that is set takes over every tick.
            if (Boolean.getBoolean("stellarascent.hugeClientSpin")) {
                passed = HugeSpinValidation.tick(p, ship, engine, seat); return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientOrbitGateway")) {
                passed = HugeOrbitGatewayValidation.tick(p, ship, engine, seat); return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSpaceControls")) {
                HugeSpaceControlsValidation.tick(p, ship, engine, seat);
                passed = HugeSpaceControlsValidation.passed; return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPlanetCabin")) {
                HugePlanetCabinValidation.tick(p, ship, engine, seat);
                passed = HugePlanetCabinValidation.passed; return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientDamage")) {
                passed = ThrusterDamageValidation.tick(p, ship, engine, seat); return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCrash")) {
                passed = HugeCrashValidation.tick(p, ship, engine, seat); return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCruise")) {
                passed = HugeCruiseValidation.tick(p, ship, engine); return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientDeck")) {
                HugeDeckValidation.tick(p, ship, engine, seat);
                passed = HugeDeckValidation.passed; return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLunar")) {
                passed = HugeLunarValidation.tick(p, ship, engine, seat); return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientShipReconnect")) {
                passed = ShipReconnectValidation.server(p, ship, engine, seat); return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCabin")) {
                HugeCabinValidation.tick(p, ship, engine, seat);
                passed = HugeCabinValidation.passed; return;
            }
            // Spacewalk calls prepare each tick until its started flag is set; after that the next
            // branch ticks it.
            if (Boolean.getBoolean("stellarascent.hugeClientSpacewalk") && !HugeSpacewalkValidation.started) {
                HugeSpacewalkValidation.prepare(p, ship, engine); return;
            }
            // This branch also picks up a spacewalk started by begin from the coast phase further
            // down.
            if (HugeSpacewalkValidation.started) {
                passed = HugeSpacewalkValidation.tick(p, ship, engine, seat); return;
            }
            // Default ascent checks: the player must still ride this exact ship.
            if (!p.isPassenger() || HugeShipPhysics.ridden(p) != ship)
                    throw new IllegalStateException("Rocket lost seated passenger: shipRemoved=" + ship.isRemoved()
                            + " pos=" + ship.logicalPose().position() + " vehicle=" + p.getVehicle()
                            + " tag=" + ship.getUserDataTag());
            // The ship must be among the container's force-loaded sub-levels.
            if (!dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level).collectForceLoadedSubLevels().contains(ship))
                throw new IllegalStateException("Occupied ship has no server loading lease");
            // Altitude is the player's height above the frame's surface patch, found by mapping
            // the scene position into body coordinates.
            var point = frame.sceneToBody(new org.joml.Vector3d(p.getX(), p.getY(), p.getZ()));
            double altitude = frame.patch().surface().fromBody(point).height();
            var velocity = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship).getLinearVelocity(new org.joml.Vector3d());
            // The peak only grows; the fall-back check and the return log use it.
            peak = Math.max(peak, altitude);
            if (Boolean.getBoolean("stellarascent.hugeClientThrusters")) {
                peakSpin = Math.max(peakSpin, dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle
                        .of(ship).getAngularVelocity(new org.joml.Vector3d()).length());
                // A centred creative thruster must not spin the ship during ascent or rebasing.
                if (peakSpin > .08) throw new IllegalStateException("Centred test rocket spun during ascent/rebasing: " + peakSpin);
            }
            // A change of the window UUID in the ship's user-data tag counts as one rebase. The
            // first UUID seen only sets session. Success needs more than three rebases.
            var tag = ship.getUserDataTag();
            if (tag != null && tag.hasUUID("StellarHugeShipWindow")) {
                var next = tag.getUUID("StellarHugeShipWindow");
                if (session != null && !session.equals(next)) rebases++;
                session = next;
            }
            // Logs the flight state every 40 flight ticks, using the same reflective thrust getter
            // as the coast phase.
            if (ticks % 40 == 0) StellarAscent.LOGGER.info(
                    "HUGE ROCKET: altitude={} v={} thrust={} pressure={} gravity={} rebases={}",
                    altitude, velocity, engine.getClass().getMethod("getCurrentThrust").invoke(engine),
                    HugeShipPhysics.pressure(level, p.position()), HugeShipPhysics.acceleration(ship, p.position(),
                    new net.minecraft.world.phys.Vec3(velocity.x, velocity.y, velocity.z)).length(), rebases);
            // In vacuum, the speed gained over each two-second sample must keep growing.
            if (!returning && (coastStarted == 0 || resumed > 0) && ticks % 40 == 0 &&
                    HugeShipPhysics.pressure(level, p.position()) == 0) {
                // lastVacuumSpeed starts at 0, so the first sample's gain is the full speed and is
                // never compared. From the third sample on, gains of 1000 then 1100 require the
                // next gain to be at least 1155.
                double speed = velocity.length(), gain = speed - lastVacuumSpeed;
                if (vacuumSamples >= 2 && gain < lastVacuumGain * 1.05)
                    throw new IllegalStateException("Vacuum thrust stopped growing: previous gain=" + lastVacuumGain + " next=" + gain);
                if (vacuumSamples > 0) StellarAscent.LOGGER.info("HUGE ROCKET VACUUM: speed={} two-second gain={} previous gain={}",
                        speed, gain, lastVacuumGain);
                lastVacuumSpeed = speed;
                lastVacuumGain = gain;
                vacuumSamples++;
            }
            // Once past 500, the powered rocket must not drop more than 100 below its peak.
            if (!returning && peak > 500 && altitude < peak - 100)
                throw new IllegalStateException("Powered rocket fell back: peak=" + peak + " height=" + altitude);
            // 4800 flight ticks is the overall limit for the default path, covering coast and
            // return too.
            if (ticks > 4800) throw new IllegalStateException("Actual rocket flight timed out at " + altitude);
            // Coast phase: runs after coastStarted is set and until resumed is set.
            if (coastStarted > 0 && resumed == 0) {
                // Once begin has started the thruster validation, it is ticked until it returns
                // true; then the engine resumes at full throttle.
                if (HugeThrusterValidation.started) {
                    if (!HugeThrusterValidation.tick(p, ship, engine)) return;
                    engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 1f);
                    // Setting resumed ends the coast phase. Sampling restarts from zero, so
                    // post-coast gains are never compared with pre-coast ones.
                    resumed = ticks; vacuumSamples = 0; lastVacuumSpeed = 0; lastVacuumGain = 0; return;
                }
                // Thrust must read exactly 0 within 100 ticks of the cut.
                double thrust = ((Number) engine.getClass().getMethod("getCurrentThrust").invoke(engine)).doubleValue();
                if (thrust != 0) {
                    if (ticks - coastStarted > 100) throw new IllegalStateException("Thruster failed to shut off");
                    return;
                }
                // The baseline speed is retaken once thrust is zero; 60 more ticks must then pass.
                if (coastSettled == 0) { coastSettled = ticks; coastSpeed = velocity.length(); return; }
                if (ticks - coastSettled < 60) return;
                // The speed must stay within 3% of the baseline; a baseline of 2000 allows 1940 to
                // 2060.
                if (Math.abs(velocity.length() / coastSpeed - 1) > .03)
                    throw new IllegalStateException("Engine-off vacuum coasting changed speed unexpectedly: " + coastSpeed + " -> " + velocity.length());
                StellarAscent.LOGGER.info("HUGE ROCKET COAST PASSED: engine off for three seconds; speed {} -> {}", coastSpeed, velocity.length());
                // The steering check runs once here, with the engine off.
                if (Boolean.getBoolean("stellarascent.hugeClientControls")) validateSteering();
                if (Boolean.getBoolean("stellarascent.hugeClientThrusters")) {
                    // These two branches return without resuming; later ticks continue in the
                    // branches that check their started flags.
                    HugeThrusterValidation.begin(p, engine); return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientSpacewalk")) {
                    HugeSpacewalkValidation.begin(p, ship); return;
                }
                // With neither branch chosen, full throttle resumes at once.
                engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 1f);
                resumed = ticks; vacuumSamples = 0; lastVacuumSpeed = 0; lastVacuumGain = 0;
                return;
            }
            // Return and success logic wait 40 ticks after resuming; the checks above still run.
            if (resumed > 0 && ticks - resumed < 40) return;
            if (Boolean.getBoolean("stellarascent.hugeClientRocketReturn") && returning) {
                engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
                // Engine off; drive the hull down at a capped descent speed that shrinks near the ground.
                double descent = Math.min(50_000, Math.max(60, (altitude - 180) * .3));
                // Descent speed is (altitude − 180) × 0.3, clamped to 60–50 000; at altitude 10
                // 180 it is 3000, and below 380 it stays at 60. Adding the target minus the
                // current velocity sets the linear velocity to straight down at that speed, with
                // no angular change.
                dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship).addLinearAndAngularVelocity(
                        new org.joml.Vector3d(0, -descent, 0).sub(velocity), new org.joml.Vector3d());
                // The test passes once ten ticks have been counted below altitude 210.
                if (altitude < 210 && ++returnWait >= 10) {
                    passed = true;
                    StellarAscent.LOGGER.info("HUGE ROCKET RETURN PASSED: same ship and seat, peak={} returned height={} rebases={}", peak, altitude, rebases);
                }
                return;
            }
            // Success gate: above the target altitude, rising faster than 1000, more than three
            // rebases, and zero pressure.
            if (altitude > target() && velocity.y > 1000 && rebases > 3 && HugeShipPhysics.pressure(level, p.position()) == 0) {
                // The first time with the coast flag set, the engine is cut and coasting begins
                // instead of passing.
                if (Boolean.getBoolean("stellarascent.hugeClientRocketCoast") && coastStarted == 0) {
                    engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
                    coastStarted = ticks; coastSpeed = velocity.length(); return;
                }
                // After resuming, the second arrival must be more than 20% faster than the coast
                // baseline.
                if (resumed > 0 && velocity.length() < coastSpeed * 1.2)
                    throw new IllegalStateException("Engine failed to resume acceleration after coasting");
                if (Boolean.getBoolean("stellarascent.hugeClientRocketReturn")) {
                    returning = true;
                    StellarAscent.LOGGER.info("HUGE ROCKET ASCENT PASSED: height={} speed={}; controlled return begins", altitude, velocity.length());
                    return;
                }
                // Default outcome: the engine is cut and the run passes.
                engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
                passed = true;
                StellarAscent.LOGGER.info("HUGE ROCKET PASSED: actual engine thrust in vacuum, altitude={} speed={} rebases={} peakSpin={}",
                        altitude, velocity.length(), rebases, peakSpin);
            }
        } catch (Throwable t) {
            // Any throwable, including reflection failures, is stored here, and tick returns at
            // once from then on.
            failure = t;
            StellarAscent.LOGGER.error("HUGE ROCKET FAILED", t);
        }
    }

    /** Prove native nozzle off-centre torque, then restore the captured manoeuvre exactly. */
    private static void validateSteering() throws Exception {
        // Uses the ship's queued force group registered as sable:propulsion.
        var force = ship.getOrCreateQueuedForceGroup(dev.ryanhcode.sable.api.physics.force.ForceGroups.REGISTRY.get(
                net.minecraft.resources.ResourceLocation.parse("sable:propulsion")));
        var total = force.getForceTotal();
        // Copies taken before the reset let the finally block restore the queued totals.
        var savedForce = new org.joml.Vector3d(total.getLocalForce());
        var savedTorque = new org.joml.Vector3d(total.getLocalTorque());
        // The impulse is applied 5 units along X from the centre of mass.
        var point = new org.joml.Vector3d(ship.getMassTracker().getCenterOfMass()).add(5, 0, 0);
        try {
            total.reset();
            // An impulse of (0, 0.05, 0) at offset (5, 0, 0) gives r × F = (0, 0, 5 × 0.05) = (0,
            // 0, 0.25), the torque checked to 1e-10. The force's Y must also exceed the raw 0.05.
            Class.forName("dev.propulsionteam.propulsionsimulated.content.thruster.SimulatedThrustAdapter")
                    .getMethod("applyImpulseAtPoint", ServerSubLevel.class,
                            org.joml.Vector3d.class, org.joml.Vector3d.class)
                    .invoke(null, ship, point, new org.joml.Vector3d(0, .05, 0));
            var torque = total.getLocalTorque();
            if (torque.distance(new org.joml.Vector3d(0, 0, .25)) > 1.0e-10 || total.getLocalForce().y <= .05)
                throw new IllegalStateException("Exploration boost changed nozzle torque: " + torque + " force=" + total.getLocalForce());
            StellarAscent.LOGGER.info("HUGE STEERING PASSED: boosted linear impulse={}, native off-centre torque={}",
                    total.getLocalForce(), total.getLocalTorque());
        } finally {
            total.reset();
            // Runs even when the check throws, so the propulsion group ends up with the same
            // queued force and torque as before.
            total.applyLinearAndAngularImpulse(savedForce, savedTorque);
        }
    }

    /**
     * Private constructor; the class has only static members.
     */
    private HugeRocketValidation() {}
}
