/*
 * Runs a scripted in-game check of creature rendering and behaviour, one step per client tick, and
 * returns true only when the whole script has passed. A stage number and a tick count within that
 * stage pick what happens. The script checks sun glare and sets up the world, follows an orbiting
 * whale, spawns every alien body plan and captures each one, and watches a worm dig. It then views
 * that whale from space, and finally a naturally spawned whale at another body. Work that touches
 * the world is queued on the integrated server with execute. Volatile fields carry the results
 * back to the client thread: ready clears while a task is pending, and failure holds any exception
 * until the next tick rethrows it. Screenshots are written into the game directory.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.world.huge.AlienBehaviourValidation;
import com.obrolio.stellarascent.world.huge.PlanetEaterEntity;
import com.obrolio.stellarascent.world.huge.ProceduralLife;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/** Runtime fixture: whale orbit, alien body plans, worm excavation and a natural whale seen from space. */
public final class CreatureValidation {
    /**
     * ticks counts calls since the current stage or step began and resets at each stage change;
     * plan is the alien sample index, from 0 to 30.
     */
    private static int ticks, stage, plan;
    /**
     * Written by server tasks and read on the client thread, which is why they are volatile.
     */
    private static volatile UUID worm, whale, alien;
    /**
     * Set by any server task that throws; tick rethrows it, wrapped, on its next call.
     */
    private static volatile Throwable failure;
    /**
     * Cleared on the client before a server task is queued and set when that task finishes, so
     * later stages pause until the world change has happened.
     */
    private static volatile boolean ready;
    /**
     * Worm's removed-block count, fetched at tick 400 and checked at tick 480.
     */
    private static volatile long removed;
    /**
     * Previous unit direction from the eye to the whale, used to measure the angle the whale moves
     * each tick.
     */
    private static Vec3 lastWhale;
    /**
     * Largest angle between two directions in a row, in radians.
     */
    private static double maxAngle;
    /**
     * Worm frame count taken at tick 420; it must still be the same at tick 480.
     */
    private static int buriedFrames;
    /**
     * Average carve time from the worm; it is only logged.
     */
    private static volatile double carveMicros;
    /**
     * Non-null only during stage 3; while it is set, aim turns this stand instead of the player.
     */
    private static ArmorStand observationCamera;

    /**
     * Returns false while waiting or still running and true once stage 5 passes; any failed check
     * throws.
     */
    public static boolean tick(Minecraft mc) throws Exception {
        // Both failure sources are checked first on every call, so an error on the server thread
        // stops the run on the next tick.
        if (AlienBehaviourValidation.failure != null) {
            throw new IllegalStateException("Alien behaviour fixture failed", AlienBehaviourValidation.failure);
        }
        if (failure != null)
            throw new IllegalStateException("Creature validation failed", failure);
        // While this gate holds, ticks is not advanced; the local huge-world check applies only
        // before stage 4, because later stages are viewed from space.
        if (mc.player == null || mc.level == null
                || !ClientUniverse.active()
                || stage < 4 && !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Applied every tick so that every capture has no pause on focus loss and no HUD, with a
        // narrower 45-degree field of view only for the alien close-ups of stage 2.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        mc.options.fov().set(stage == 2 ? 45 : 75);
        // ticks advances before the ready check below, so the timings in each stage also count the
        // time spent waiting for the server.
        ticks++;
        if (stage == 0 && ticks > 80) {
            HugeSurfaceRenderer.validateCreatureOcclusion();
            // A downward glare ray must be blocked by native terrain; an upward ray must still reach open sky.
            if (SunSight.visible(mc.player.getEyePosition(), new Vec3(0, -1, 0)))
                throw new IllegalStateException("Glare ray ignored native terrain");
            if (!SunSight.visible(mc.player.getEyePosition(), new Vec3(0, 1, 0)))
                throw new IllegalStateException("Open sky incorrectly occluded");
            StellarAscent.LOGGER.info("SUN SIGHT PASSED: native ground blocks glare, open sky remains visible");
            // The server task puts the player in creative mode, sets the day time and clear
            // weather, runs both alien commands at permission level 4 and then removes every
            // procedural alien before spawning the fixture whale.
            var server = mc.getSingleplayerServer();
            var id = mc.player.getUUID();
            server.execute(() -> {
                try {
                    var p = server.getPlayerList().getPlayer(id);
                    p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                    p.serverLevel().setDayTime(6000);
                    p.serverLevel().setWeatherParameters(6000, 0, false, false);
                    var source = p.createCommandSourceStack().withPermission(4);
                    server.getCommands().performPrefixedCommand(source, "stellaralien");
                    server.getCommands().performPrefixedCommand(source, "stelleralien");
                    for (var e : p.serverLevel().getAllEntities())
                        if (e instanceof com.obrolio.stellarascent.world.huge.ProceduralAlienEntity)
                            e.discard();
                    AlienBehaviourValidation.started = true;
                    var s = ProceduralLife.spawnSpaceWhale(p);
                    whale = s.getUUID();
                    // ready is set last, after whale, so the client sees the UUID once ready reads
                    // true.
                    ready = true;
                } catch (Throwable e) {
                    failure = e;
                }
            });
            // Stage 1 is set at once, but the ready check blocks it until the whale has spawned.
            stage = 1;
            ticks = 0;
            return false;
        }
        if (!ready)
            return false;
        if (stage == 1) {
            var target = com.obrolio.stellarascent.client.StellarCreatureClient.target(whale,
                    mc.player.getEyePosition(), 1.0f);
            // Waits for the whale's client snapshot, giving up once ticks passes 160.
            if (target == null) {
                if (ticks > 160)
                    throw new IllegalStateException("No whale snapshot");
                return false;
            }
            var dir = target.subtract(mc.player.getEyePosition()).normalize();
            if (lastWhale != null)
                maxAngle = Math.max(maxAngle, Math.acos(Math.clamp(dir.dot(lastWhale), -1, 1)));
            lastWhale = dir;
            aim(mc, target);
            if (ticks == 60)
                capture(mc, "creature-whale-early.png");
            if (ticks == 180) {
                capture(mc, "creature-whale-later.png");
                // Passes only with at least 60 drawn frames and no step above 0.020 rad, which is
                // about 1.15 degrees in one tick.
                if (com.obrolio.stellarascent.client.StellarCreatureClient.drawnFrames(whale) < 60
                        || maxAngle > 0.020)
                    throw new IllegalStateException("Whale discontinuity " + maxAngle);
                StellarAscent.LOGGER.info(
                        "CREATURE ORBIT: max angular step={} degrees, frames={}",
                        Math.toDegrees(maxAngle),
                        com.obrolio.stellarascent.client.StellarCreatureClient.drawnFrames(whale));
                // Shift the whale's orbit epoch so it is further along its orbit for the next capture.
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var e = ProceduralLife.creature(whale);
                    if (e != null)
                        e.getPersistentData().putLong("OrbitEpoch",
                                e.getPersistentData().getLong("OrbitEpoch") - 7_200L);
                });
            }
            if (ticks == 240) {
                capture(mc, "creature-whale-behind-planet.png");
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var e = ProceduralLife.creature(whale);
                    if (e != null)
                        e.getPersistentData().putLong("OrbitEpoch",
                                e.getPersistentData().getLong("OrbitEpoch") + 7_200L);
                });
                stage = 2;
                ticks = 0;
                // spawnAlien clears ready, so stage 2 waits until plan 0 exists.
                spawnAlien(mc, 0);
                return false;
            }
        }
        if (stage == 2) {
            // findId returns -1 when no rendered entity has the alien's UUID.
            var entity = mc.level.getEntity(findId(mc, alien));
            if (entity != null)
                aim(mc, entity.position().add(0, 1.5, 0));
            // Plays one sound per plan; the fields are built from the plan number, e.g. plan 10
            // gives 741, 1 and 2.
            if (ticks == 20) AlienSounds.play(new com.obrolio.stellarascent.network.AlienSoundPacket(
                    731 + plan, plan % 9, plan % 4, 1.0f, mc.player.position()));
            if (ticks == 60) {
                capture(mc, "creature-alien-plan-" + plan + ".png");
                if (entity == null)
                    throw new IllegalStateException("Alien not tracked for plan " + plan);
                // There are 31 samples: spawnAlien maps indices 0 to 21 to those body plans and 22
                // to 30 to plan 13 with shells 0 to 8.
                if (++plan < 31) {
                    spawnAlien(mc, plan);
                    ticks = 0;
                } else {
                    stage = 3;
                    ticks = 0;
                    spawnWorm(mc);
                }
            }
        }
        if (stage == 3) {
            // Watch the worm from a stationary armour-stand camera placed away from the player.
            if (observationCamera == null) {
                // The stand is placed 180 blocks toward -x, 130 up and 120 toward -z from the
                // player; it is built on the client and not added to the level here, serving only
                // as the camera.
                var fixed = mc.player.position().add(-180, 130, -120);
                observationCamera = new ArmorStand(mc.level, fixed.x, fixed.y, fixed.z);
                // Copying the position into both sets of previous-position fields means render
                // interpolation starts at the stand's real position rather than sweeping in from
                // another point.
                observationCamera.xOld = fixed.x;
                observationCamera.yOld = fixed.y;
                observationCamera.zOld = fixed.z;
                observationCamera.xo = fixed.x;
                observationCamera.yo = fixed.y;
                observationCamera.zo = fixed.z;
                mc.setCameraEntity(observationCamera);
            }
            var target = com.obrolio.stellarascent.client.StellarCreatureClient.target(worm,
                    observationCamera.getEyePosition(), 1.0f);
            if (target != null)
                aim(mc, target);
            if (ticks == 40)
                capture(mc, "creature-worm-burrowing.png");
            if (ticks == 160)
                capture(mc, "creature-worm-breach.png");
            if (ticks == 300)
                capture(mc, "creature-worm-dive.png");
            // The worm statistics are fetched on the server here and read at tick 480, which gives
            // the task 80 ticks to run.
            if (ticks == 400) {
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var e = ProceduralLife.creature(worm);
                    if (e instanceof PlanetEaterEntity w) {
                        removed = w.removedBlocks();
                        carveMicros = w.averageExcavationMicros();
                    }
                });
            }
            // If the count is unchanged at tick 480, the buried worm was not drawn in those 60
            // ticks.
            if (ticks == 420)
                buriedFrames = com.obrolio.stellarascent.client.StellarCreatureClient.drawnFrames(worm);
            if (ticks == 480) {
                if (com.obrolio.stellarascent.client.StellarCreatureClient.drawnFrames(worm) != buriedFrames)
                    throw new IllegalStateException("Buried worm was still submitted for rendering");
                capture(mc, "creature-worm-tunnel.png");
                // Requires at least 30,000 removed blocks and 100 drawn worm frames.
                if (removed < 30_000
                        || com.obrolio.stellarascent.client.StellarCreatureClient.drawnFrames(worm) < 100)
                    throw new IllegalStateException("Worm failed to excavate/render: removed="
                            + removed);
                StellarAscent.LOGGER.info(
                        "CREATURE EXCAVATION: removed={} blocks, frames={}, average carve={} us; complete burial hidden",
                        removed, com.obrolio.stellarascent.client.StellarCreatureClient.drawnFrames(worm),
                        carveMicros);
                // The player's view is restored before the stage changes, so that aim turns the
                // player again.
                mc.setCameraEntity(mc.player);
                observationCamera = null;
                stage = 4;
                ticks = 0;
                ready = false;
                var server = mc.getSingleplayerServer();
                var id = mc.player.getUUID();
                // The server task departs the planet and then places the spacecraft at the
                // planet's current centre plus an offset of radial × r × 2.7 / blocksPerAU, a
                // block distance converted to AU. With the (0,1,0) fallback, that is 2.7
                // half-extents straight up. The velocity is copied from the planet's velocity.
                server.execute(() -> {
                    try {
                        var p = server.getPlayerList().getPlayer(id);
                        var planet = com.obrolio.stellarascent.universe.UniverseTravel.planet(p);
                        var spec = com.obrolio.stellarascent.universe.UniverseRegistry.entry(planet);
                        var data = com.obrolio.stellarascent.universe.UniverseSavedData
                                .get(p.serverLevel());
                        var center = data.bodyNow(spec.system(), spec.body(), p.serverLevel().getGameTime());
                        var c = new Vec3(center.x(), center.y(), center.z());
                        var whaleEntity = p.serverLevel().getEntity(whale);
                        var radial = whaleEntity instanceof com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity w
                                ? w.snapshot().position()
                                : new Vec3(0, 1, 0);
                        var r = com.obrolio.stellarascent.world.huge.HugeBody
                                .terrain(spec.spec(), com.obrolio.stellarascent.world.huge.WorldScale.HUGE)
                                .halfExtent();
                        com.obrolio.stellarascent.universe.UniverseTravel.depart(p);
                        // Park the spacecraft outward from the planet along the whale's direction.
                        com.obrolio.stellarascent.universe.UniverseTravel.storeAsteroidPosition(p,
                                c.add(radial.scale(r * 2.7 / com.obrolio.stellarascent.world.huge.WorldScale.HUGE
                                        .blocksPerAU())),
                                new Vec3(center.vx(), center.vy(), center.vz()));
                        com.obrolio.stellarascent.universe.UniverseService.send(p);
                        ready = true;
                    } catch (Throwable e) {
                        failure = e;
                    }
                });
                return false;
            }
        }
        if (stage == 4) {
            // Waits for transit, failing after 200 ticks; that limit also counts the time spent
            // waiting for ready.
            if (!ClientUniverse.transit()) {
                if (ticks > 200)
                    throw new IllegalStateException("Whale space view never entered transit");
                return false;
            }
            var target = com.obrolio.stellarascent.client.StellarCreatureClient.target(whale,
                    mc.player.getEyePosition(), 1.0f);
            // From here on the whale must stay tracked on every tick.
            if (target == null)
                throw new IllegalStateException("Whale lost on departure");
            aim(mc, target);
            if (ticks == 100)
                capture(mc, "creature-whale-space.png");
            if (ticks == 160) {
                capture(mc, "creature-whale-space-later.png");
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var e = ProceduralLife.creature(whale);
                    if (e != null)
                        e.getPersistentData().putLong("OrbitEpoch",
                                e.getPersistentData().getLong("OrbitEpoch") - 7_200L);
                });
            }
            if (ticks == 220) {
                capture(mc, "creature-whale-occluded-from-space.png");
                // Before leaving, the separate alien behaviour fixture must have passed and at
                // least 9 procedural sounds must have been streamed.
                if (!AlienBehaviourValidation.passed)
                    throw new IllegalStateException("Alien behaviour fixture did not complete");
                if (AlienSounds.streamed() < 9) throw new IllegalStateException("Procedural sounds did not reach native audio: " + AlienSounds.streamed());
                // Move the view to a naturally spawned whale whose home is not the player's planet.
                stage = 5;
                ticks = 0;
                ready = false;
                var server = mc.getSingleplayerServer();
                var id = mc.player.getUUID();
                server.execute(() -> {
                    try {
                        var p = server.getPlayerList().getPlayer(id);
                        // Picks the first naturally spawned whale whose home planet is not the
                        // player's; if none exists, orElseThrow throws, and the exception is
                        // stored in failure and rethrown on the next tick.
                        var w = ProceduralLife.creatures().stream()
                                .filter(m -> m instanceof com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity
                                        && m.getPersistentData().getBoolean("NaturallySpawned")
                                        && m.getPersistentData().getInt("StellarHomePlanet")
                                        != com.obrolio.stellarascent.universe.UniverseTravel.planet(p))
                                .map(m -> (com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity) m)
                                .findFirst().orElseThrow();
                        whale = w.getUUID();
                        var snapshot = w.snapshot();
                        var host = com.obrolio.stellarascent.universe.UniverseRegistry
                                .entry(snapshot.planet());
                        var data = com.obrolio.stellarascent.universe.UniverseSavedData
                                .get(p.serverLevel());
                        var c = data.bodyNow(host.system(), host.body(), p.serverLevel().getGameTime());
                        // View the whale from space, far out along its direction from the host body.
                        var radial = snapshot.position();
                        var radius = com.obrolio.stellarascent.world.huge.HugeBody
                                .terrain(host.spec(), com.obrolio.stellarascent.world.huge.WorldScale.HUGE)
                                .halfExtent();
                        // The frame is placed in the host's system, 8 half-extents out along the
                        // whale's snapshot position, converted to AU as in stage 4, and moving
                        // with the host body.
                        com.obrolio.stellarascent.universe.UniverseTravel.asteroidFrame(p, host.system(),
                                new Vec3(c.x(), c.y(), c.z()).add(radial.scale(
                                        radius * 8.0
                                                / com.obrolio.stellarascent.world.huge.WorldScale.HUGE
                                                        .blocksPerAU())),
                                new Vec3(c.vx(), c.vy(), c.vz()));
                        com.obrolio.stellarascent.universe.UniverseService.send(p);
                        ready = true;
                        StellarAscent.LOGGER.info(
                                "NATURAL WHALE: observing predetermined {} at unvisited body {} from space",
                                whale, host.planet());
                    } catch (Throwable e) {
                        failure = e;
                    }
                });
            }
        }
        if (stage == 5) {
            var target = com.obrolio.stellarascent.client.StellarCreatureClient.target(whale,
                    mc.player.getEyePosition(), 1.0f);
            if (target != null)
                aim(mc, target);
            if (ticks == 160) {
                capture(mc, "creature-natural-whale-unvisited.png");
                // The natural whale must be drawn in at least 20 frames; this is the script's only
                // successful exit.
                if (com.obrolio.stellarascent.client.StellarCreatureClient.drawnFrames(whale) < 20)
                    throw new IllegalStateException("Unvisited natural whale was not rendered");
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan over the entities being rendered; it returns -1 when none match, which includes
     * a null id.
     */
    private static int findId(Minecraft mc, UUID id) {
        for (var e : mc.level.entitiesForRendering())
            if (e.getUUID().equals(id))
                return e.getId();
        return -1;
    }

    /**
     * Clears ready at once so tick waits, then on the server replaces the previous alien with one
     * whose generated genome matches the wanted sample.
     */
    private static void spawnAlien(Minecraft mc, int wanted) {
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        ready = false;
        server.execute(() -> {
            try {
                var p = server.getPlayerList().getPlayer(id);
                // Replace the previous sample with a new alien of the wanted body plan.
                if (alien != null) {
                    var old = p.serverLevel().getEntity(alien);
                    if (old != null)
                        old.discard();
                }
                var e = com.obrolio.stellarascent.world.ModEntities.PROCEDURAL_ALIEN.get()
                        .create(p.serverLevel());
                long seed = 0;
                // Search seeds until the genome has the wanted body plan (from 22 on, plan 13 with the wanted shell).
                do {
                    e.generateGenome(ProceduralUniverse.mix(0xA71E123L + ++seed));
                } while (e.bodyPlan() != (wanted < 22 ? wanted : 13)
                        || (wanted >= 22 && com.obrolio.stellarascent.world.huge.AlienVariation.of(e.genomeSeed()).shell()
                                != wanted - 22)
                        // Plan 0 must have an odd eye count.
                        || (wanted == 0 && e.eyeCount() % 2 == 0)
                        // Plan 1 must have rear eyes.
                        || (wanted == 1 && !com.obrolio.stellarascent.world.huge.AlienAnatomy
                                .features(e.genomeSeed()).rearEyes()));
                // No AI and no gravity keep the sample still for its capture; it is scaled to 1.6
                // and placed 8 blocks toward -x, 1 up and 1 toward +z from the player, with head
                // and body both turned to -55.
                e.getPersistentData().putBoolean("StellarCommandSpawn", true);
                e.setNoAi(true);
                e.setNoGravity(true);
                e.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE)
                        .setBaseValue(1.6);
                e.moveTo(p.getX() - 8, p.getY() + 1, p.getZ() + 1, -55, 0);
                e.setYHeadRot(-55);
                e.yBodyRot = -55;
                e.setCustomNameVisible(false);
                p.serverLevel().addFreshEntity(e);
                // alien is written before ready, so the client never sees ready without the new
                // UUID.
                alien = e.getUUID();
                ready = true;
            } catch (Throwable e) {
                failure = e;
            }
        });
    }

    /**
     * Removes the last alien, spawns the worm and records its UUID, then turns on flying for the
     * player and pushes the changed abilities before it signals ready.
     */
    private static void spawnWorm(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        ready = false;
        server.execute(() -> {
            try {
                var p = server.getPlayerList().getPlayer(id);
                if (alien != null) {
                    var e = p.serverLevel().getEntity(alien);
                    if (e != null)
                        e.discard();
                }
                var w = ProceduralLife.spawnPlanetEater(p);
                worm = w.getUUID();
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                ready = true;
            } catch (Throwable e) {
                failure = e;
            }
        });
    }

    /**
     * Uses Minecraft's angle convention: a target along +z gives yaw 0, one along +x gives yaw
     * -90, and one straight below gives pitch 90. The stand's previous rotation fields are also
     * set so that it does not turn gradually between frames.
     */
    private static void aim(Minecraft mc, Vec3 target) {
        var d = target.subtract(observationCamera == null ? mc.player.getEyePosition() : observationCamera.getEyePosition()).normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.asin(d.y));
        if (observationCamera != null) {
            observationCamera.setYRot(yaw);
            observationCamera.setXRot(pitch);
            observationCamera.yRotO = yaw;
            observationCamera.xRotO = pitch;
            observationCamera.yHeadRot = observationCamera.yHeadRotO = observationCamera.yBodyRot = observationCamera.yBodyRotO = yaw;
        } else if (FreeFlightCamera.active(mc.player))
            FreeFlightCamera.aim(yaw, pitch);
        else {
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
        }
    }

    /**
     * Saves the main render target under the given name in the game directory; try-with-resources
     * frees the image after writing.
     */
    private static void capture(Minecraft mc, String name) throws Exception {
        try (var pic = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            pic.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
        StellarAscent.LOGGER.info("CREATURE FIXTURE capture {}", name);
    }

    private CreatureValidation() {
    }
}
