/*
 * Runs a staged check of one planetary-ring asteroid from the client tick: aiming and telescope
 * screenshots, then approach, mining, deflection and a reload check. Client-side steps aim the
 * camera and drive the telescope in stages 1, 3 and 4. Every 100 ms a task on the integrated
 * server thread runs the server step for the current stage. The stage counter is volatile and
 * shared by both threads, and each side advances it only at the points it owns, so a stage is
 * never skipped. Any server error is stored and rethrown on the client, and the fixture aborts
 * after 180 seconds.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.AsteroidScenes;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.DeflectionRuntime;
import com.obrolio.stellarascent.universe.PlanetaryRings;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

final class RingAsteroidValidation {
    /**
     * Stages run 0 to 7: the server owns 0, 2, 5 and 6, the client owns 1, 3 and 4, and 7 ends by
     * setting complete.
     */
    private static volatile int stage;
    private static volatile Throwable failure;
    /**
     * Catalog id of the chosen rock; while the rock is still part of the ring it is negative, -1
     * minus its ring slot.
     */
    private static volatile long id;
    private static volatile long seed;
    private static volatile UniverseRegistry.Entry parent;
    /**
     * True while a server task is queued or running, so at most one server step is in flight; the
     * task clears it in a finally block.
     */
    private static volatile boolean busy;
    private static volatile boolean complete;
    private static long started;
    private static long poll;
    private static long settled;
    private static int visualTicks;
    /**
     * Asteroid radius reported by the client renderer, compared later with the solid scene built
     * on the server.
     */
    private static int previewRadius;
    /**
     * Renderer draw count for the rock at the moment of the telescope shot, used to prove that
     * drawing continued after the zoom changed.
     */
    private static long drawCount;
    private static AsteroidScenes.Scene scene;
    private static BlockPos mined;
    private static UUID bodyId;

    static boolean tick(Minecraft mc) throws Exception {
        if (failure != null) throw new IllegalStateException("Ring asteroid fixture", failure);
        if (complete) return true;
        if (mc.player == null || mc.level == null
                || mc.getSingleplayerServer() == null || !ClientHugeWorld.enabled()) return false;
        // The fixture keeps running without window focus, and the GUI stays hidden so the
        // screenshots show only the scene.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        long now = System.nanoTime();
        if (started == 0L) started = now;
        // 180,000,000,000 ns is a 180-second budget for the whole run.
        if (now - started > 180_000_000_000L)
            throw new IllegalStateException("Ring fixture timeout at " + stage);

        // Aiming starts only once the client has switched to the ring's system and is in transit,
        // so the target positions resolve in the right frame.
        if ((stage == 1 || stage == 3)
                && ClientUniverse.system() == parent.system()
                && ClientUniverse.transit()) {
            // Clears the client pilot state on every stage-3 tick while the server keeps the
            // observer parked beside the rock.
            if (stage == 3) ClientPilot.reset();
            Vec3 point = stage == 1
                    ? ClientUniverse.body(parent.body())
                    : ClientRingAsteroids.resolve(id, seed).position();
            // Rotates the observer-to-target vector into scene axes before turning it into view
            // angles.
            Vec3 d = UniverseTravel.rotate(ClientUniverse.cosmicToScene(),
                    point.subtract(ClientUniverse.observer()));
            // Uses Minecraft's convention: a direction of (0, 0, 1) gives yaw 0, (-1, 0, 0) gives
            // yaw 90, and pitch is negative when the target is above.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(
                    d.y, Math.hypot(d.x, d.z)));
            if (FreeFlightCamera.active(mc.player)) FreeFlightCamera.aim(yaw, pitch);
            else {
                mc.player.setYRot(yaw);
                mc.player.setXRot(pitch);
            }
            visualTicks++;
            // After 100 aimed ticks the overview is captured, and stage 2 lets the server move the
            // observer next to the rock.
            if (stage == 1 && visualTicks == 100) {
                shot(mc, "rings037-overview.png");
                stage = 2;
                visualTicks = 0;
            } else if (stage == 3) {
                if (visualTicks == 80) {
                    shot(mc, "rings037-rock.png");
                    // Holding use with the telescope in hand keeps it active, and the zoom of -8
                    // five ticks later changes magnification while the telescope tracks the
                    // target.
                    mc.options.keyUse.setDown(true);
                    mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                }
                if (visualTicks == 85) StellarTelescope.zoomBy(-8);
                // Waits at least 60 ticks after activation and until the voxel renderer has drawn
                // this rock more than 20 times, so the check sees a rendered surface.
                if (visualTicks >= 140 && AsteroidVoxelRenderer.draws(seed) > 20L) {
                    require(StellarTelescope.trackingRock()
                                && StellarTelescope.rockSeed() == seed,
                            "ring telescope selected another body: target="
                                    + StellarTelescope.target()
                                    + " rock=" + StellarTelescope.rockSeed()
                                    + " requested=" + seed
                                    + " ratio=" + point.distanceTo(ClientUniverse.observer()) /
                                    ClientRingAsteroids.resolve(id, seed).radius());
                    StellarAscent.LOGGER.info("RING TELESCOPE GEOMETRY: zoom={} distance/radius={}",
                            StellarTelescope.zoom(),
                            point.distanceTo(ClientUniverse.observer()) /
                                    ClientRingAsteroids.resolve(id, seed).radius());
                    previewRadius = AsteroidVoxelRenderer.radius(seed);
                    drawCount = AsteroidVoxelRenderer.draws(seed);
                    shot(mc, "rings037-telescope.png");
                    // Changing zoom again before stage 4 checks that the rock's detail is kept
                    // rather than rebuilt after a zoom step.
                    StellarTelescope.zoomBy(1);
                    stage = 4;
                    visualTicks = 0;
                }
            }
        } else if (stage == 4) {
            // Forty ticks after the zoom change, the telescope must still hold the same seed and
            // more than 5 further draws must have occurred.
            if (++visualTicks > 40) {
                require(StellarTelescope.rockSeed() == seed
                                && AsteroidVoxelRenderer.draws(seed) > drawCount + 5L,
                        "ring detail reset across zoom");
                StellarAscent.LOGGER.info(
                        "RING OPTICAL SURFACE PASSED: permanent id={} seed={} native radius={} texture draws={}, retained across zoom",
                        id, seed, previewRadius,
                        AsteroidVoxelRenderer.draws(seed));
                mc.options.keyUse.setDown(false);
                mc.gameMode.releaseUsingItem(mc.player);
                stage = 5;
            }
        }

        // Polls the server at most once per 100 ms (100,000,000 ns) and never while the previous
        // task is still running.
        if (now < poll || busy) return false;
        poll = now + 100_000_000L;
        busy = true;
        UUID player = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                server(mc.getSingleplayerServer().getPlayerList().getPlayer(player));
            } catch (Throwable t) {
                failure = t;
            } finally {
                busy = false;
            }
        });
        return false;
    }

    private static void server(ServerPlayer p) {
        UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
        long tick = p.level().getGameTime();
        double age = data.age(tick);
        // Picks a ringed planet whose HUGE-scale terrain half-extent exceeds 8,192 and lies
        // closest to 60,000; orElseThrow fails the run if none qualifies.
        if (stage == 0) {
            parent = UniverseRegistry.entries().stream()
                    .filter(e -> PlanetaryRings.of(e.spec()) != null
                            && e.spec().kind() == UniverseCatalog.Kind.PLANET)
                    .filter(e -> HugeBody.terrain(e.spec(), WorldScale.HUGE)
                            .halfExtent() > 8_192L)
                    .min(Comparator.comparingDouble(e -> Math.abs(
                            HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent() - 60_000L)))
                    .orElseThrow();
            Vec3 center = CollisionPhysics.position(data.bodyNow(
                    parent.system(), parent.body(), tick));
            Vec3 sun = CollisionPhysics.position(data.bodyNow(parent.system(), 0, tick))
                    .subtract(center).normalize();
            AsteroidCatalog.Target chosen = null;
            double score = Double.MAX_VALUE;
            // Scans 2,048 ring slots for a rock whose direction from the planet has cosine in
            // (0.1, 0.6) with the direction to body 0 and whose block radius lies in [8, 32],
            // keeping the one closest to 24; a rock of 23 beats one of 30.
            for (int i = 0; i < 2_048; i++) {
                long candidate = -1L - RingAsteroids.slot(parent.body(), i);
                AsteroidCatalog.Target rock = RingAsteroids.find(
                        data, parent.system(), candidate,
                        RingAsteroids.seed(PlanetaryRings.of(parent.spec()), i));
                Vec3 relative = rock.position(age).subtract(center);
                double cosine = relative.normalize().dot(sun);
                double radius = rock.radius() * UniverseTravel.blocksPerAU(p)
                        / 4.508364648312666E06;
                if (cosine > 0.1 && cosine < 0.6 && radius >= 8 && radius <= 32
                        && Math.abs(radius - 24) < score) {
                    score = Math.abs(radius - 24);
                    chosen = rock;
                }
            }
            require(chosen != null, "no physical ring candidate");
            id = chosen.id();
            seed = chosen.seed();
            // Sets the player up for free flight: creative mode, departure into the universe,
            // space flight at speed 20 with flight assist, and the flight state synced to the
            // client.
            p.setGameMode(GameType.CREATIVE);
            UniverseTravel.depart(p);
            SpaceData settings = SpaceData.load(p);
            settings.spaceFlyEnabled = true;
            settings.spaceFlySpeed = 20.0;
            settings.save(p);
            UniverseTravel.flightAssist(p, true);
            SpaceNetwork.syncFlight(p, true);
            // The cross product of the ring directions at angles 0 and pi/2 gives the ring-plane
            // normal.
            Vec3 normal = PlanetaryRings.of(parent.spec()).at(1, 0)
                    .cross(PlanetaryRings.of(parent.spec()).at(1, Math.PI / 2)).normalize();
            double radius = data.impacts(parent.system()).radius(parent.body());
            // Parks the observer 11 planet radii off the ring plane and 7 radii toward body 0,
            // moving with the planet so the view stays steady.
            UniverseTravel.asteroidFrame(p, parent.system(), center
                    .add(normal.scale(radius * 11))
                    .add(sun.scale(radius * 7)),
                    CollisionPhysics.velocity(data.bodyNow(parent.system(), parent.body(), tick)));
            // Records the planet index in the travel tag before the universe state is sent to the
            // client.
            p.getPersistentData().getCompound("StellarAscentUniverseTravel").putInt("Planet", parent.planet());
            UniverseService.send(p);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TELESCOPE.get()));
            stage = 1;
        } else if (stage == 2) {
            AsteroidCatalog.Target rock = AsteroidCatalog.find(data, parent.system(), id, seed);
            Vec3 center = rock.position(age);
            Vec3 sun = CollisionPhysics.position(data.bodyNow(parent.system(), 0, tick))
                    .subtract(center).normalize();
            // Places the observer outward from the rock along the direction to body 0, at a
            // distance derived from 40 times the rock radius, with the rock's velocity so the gap
            // holds.
            UniverseTravel.asteroidFrame(p, parent.system(), center.add(sun.scale(
                    rock.radius() * 40 / 4.508364648312666E06)), rock.velocity(age));
            UniverseService.send(p);
            stage = 3;
        } else if (stage == 3) {
            AsteroidCatalog.Target rock = AsteroidCatalog.find(data, parent.system(), id, seed);
            Vec3 center = rock.position(age);
            Vec3 sun = CollisionPhysics.position(data.bodyNow(parent.system(), 0, tick))
                    .subtract(center).normalize();
            // Runs on every poll during client stage 3 and re-stores the same parked position with
            // assist off, so the observer stays beside the rock until the telescope checks finish.
            UniverseTravel.flightAssist(p, false);
            UniverseTravel.storeAsteroidPosition(p, center.add(sun.scale(
                    rock.radius() * 40 / 4.508364648312666E06)), rock.velocity(age));
            UniverseService.send(p);
        } else if (stage == 5) {
            AsteroidCatalog.Target rock = AsteroidCatalog.find(data, parent.system(), id, seed);
            UniverseTravel.approachAsteroid(p, rock);
            stage = 6;
        } else if (stage == 6) {
            // Waits on later polls until the approach has finished loading the asteroid scene.
            if (!AsteroidTravel.ready(p)) return;
            scene = AsteroidScenes.get(seed);
            // The solid scene must be ready and have the same radius as the preview measured by
            // the client in stage 3.
            require(scene != null && scene.ready && scene.radius == previewRadius,
                    "preview differs from solid ring terrain");
            AsteroidCatalog.Target live = AsteroidCatalog.find(data, parent.system(), id, seed);
            // Visiting must give the rock a positive id and mark its ring slot removed; (int) (-id
            // - 1) reverses the slot mapping, so id -1 gives slot 0.
            require(live != null && live.id() > 0L
                            && data.beltRemoved(parent.system(), (int) (-id - 1L)),
                    "ring source was not promoted permanently");
            int base = scene.body.getUserDataTag().getInt("BaseY");
            // Walks the local column x = 0, z = 0 from the top of the radius downward and breaks
            // the first solid block without drops; that position is kept for the persistence
            // check.
            for (int y = scene.radius; y >= -scene.radius; y--) {
                BlockPos local = new BlockPos(0, base + y, 0);
                BlockPos at = PlanetBodyFrame.toPlot(scene.body, local);
                if (!p.level().getBlockState(at).isAir()) {
                    mined = local;
                    require(p.serverLevel().destroyBlock(at, false),
                            "ring rock could not be mined");
                    break;
                }
            }
            require(mined != null, "empty ring terrain");
            bodyId = scene.body.getUniqueId();
            Vec3 before = live.position(age);
            Vec3 velocity = live.velocity(age);
            // Sizes an x-axis impulse from the rock's mass so that the velocity change is 8 /
            // blocksPerAU; the next checks require no position jump and that exact velocity
            // change, each within 1e-12.
            Vec3 impulse = new Vec3(
                    live.state().mass() / 4.004653407259235e-18 * 8, 0, 0);
            require(DeflectionRuntime.applyRock(data, live, impulse,
                            UniverseTravel.blocksPerAU(p), tick),
                    "ring asteroid deflection rejected");
            AsteroidCatalog.Target moved = AsteroidCatalog.find(
                    data, parent.system(), id, seed);
            require(moved.position(age).distanceTo(before) < 1.0e-12,
                    "deflection jumped position");
            require(moved.velocity(age).subtract(velocity).distanceTo(new Vec3(8.0 /
                            UniverseTravel.blocksPerAU(p), 0, 0)) < 1.0e-12,
                    "deflection velocity mismatch");
            // The deflected rock must no longer be found in the ring.
            require(RingAsteroids.find(data, parent.system(), id, seed) == null,
                    "deflected rock respawned in ring");
            StellarAscent.LOGGER.info("RING NATIVE MINING AND DEFLECTION PASSED: seed={} body={} {} solid chunk columns, exact preview recipe, source removed, continuous physical impulse",
                    seed, bodyId, scene.chunks().length);
            // Leaves the scene and puts it to sleep, then waits 2 seconds before trying to reload
            // it.
            AsteroidTravel.leave(p, null);
            AsteroidScenes.sleep(p.serverLevel(), scene);
            settled = System.nanoTime();
            stage = 7;
        } else if (stage == 7 && System.nanoTime() - settled > 2_000_000_000L) {
            AsteroidCatalog.Target rock = AsteroidCatalog.find(data, parent.system(), id, seed);
            // Reacquires the scene with a block radius derived the same way as in stage 0; until
            // it reports ready, the check retries on later polls.
            AsteroidScenes.Scene restored = AsteroidScenes.acquire(p.serverLevel(), seed,
                    rock.radius() * UniverseTravel.blocksPerAU(p) / 4.508364648312666E06,
                    rock.material());
            if (restored == null || !restored.ready) return;
            // Reloading must reuse the same body, and the block mined in stage 6 must still be
            // air.
            require(restored.body.getUniqueId().equals(bodyId),
                    "revisit allocated a fresh asteroid");
            require(p.level().getBlockState(PlanetBodyFrame.toPlot(restored.body, mined)).isAir(),
                    "mined block regenerated");
            StellarAscent.LOGGER.info("RING PERSISTENCE PASSED: same native body reloaded after unload; mined block remains absent; deflected source cannot respawn");
            complete = true;
        }
    }

    private static void shot(Minecraft mc, String name) throws Exception {
        // Captures the main render target and writes the image under the given name in the game
        // directory; try-with-resources closes the image.
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    private static void require(boolean pass, String message) {
        if (!pass) throw new IllegalStateException(message);
    }

    private RingAsteroidValidation() {}
}
