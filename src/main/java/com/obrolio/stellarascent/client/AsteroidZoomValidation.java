/*
 * Runs a scripted client check that an asteroid stays optically locked through a series of
 * telescope zoom changes. On its first call, tick hands setup to the integrated server thread.
 * That setup puts the player in creative, picks a target rock from the family chosen by a system
 * property, places the observer at a stand-off on a slow drift, and gives a telescope. Later ticks
 * count up, steer the aim, raise the telescope at tick 100, zoom at fixed ticks, check lock and
 * draw counters, and save screenshots. The frame handler samples aim offset, range and bearing on
 * every frame, and tick 250 judges those samples before returning true. The static fields carry
 * state between the two threads and the two entry points.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Fixed-client check that the asteroid optical lock survives zoom changes. The camera stays on
 * one physical rock while the lens is driven through four zoom changes.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class AsteroidZoomValidation {
    /**
     * Baseline of the tracked-rock draw counter, taken at tick 100 and again after each check at
     * 160, 200 and 240, so each window must add its own draws.
     */
    private static long draws;
    /**
     * Baseline of completed voxel draws from tick 100, compared once at tick 250.
     */
    private static long blockDraws;
    /**
     * Written by the server-thread setup and read by the client only after ready is set.
     */
    private static long targetId;
    private static long targetSeed;
    /**
     * "meteor" and "ring" pick those families, and any other value takes the belt path.
     */
    private static final String FAMILY = System.getProperty("stellarascent.hugeClientAsteroidFamily", "belt");
    private static double firstRange;
    private static double lastRange;
    private static double bearingMotion;
    private static org.joml.Vector3d firstBearing;
    private static int ticks;
    private static int frames;
    /**
     * A negative value means frame has not sampled yet; the first sample replaces it with a real
     * offset.
     */
    private static double offset = -1.0;
    private static double maxDrift;
    private static boolean started;
    /**
     * Volatile because the server-thread lambda writes it and the client tick reads it.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;

    /**
     * Returns true once, when every tick-250 check passes; false means call again next tick; any
     * failed check throws IllegalStateException.
     */
    static boolean tick(net.minecraft.client.Minecraft mc) throws java.io.IOException {
        // Rethrows a setup error caught on the server thread here, on the calling thread.
        if (failure != null) throw new IllegalStateException("Asteroid zoom fixture", failure);
        if (mc.player == null || !ClientUniverse.active()) return false;
        // Keeps the run going without window focus and hides the HUD so screenshots show only the
        // scene.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        // The started flag makes sure setup is scheduled only once, even while tick keeps
        // returning false.
        if (!started) {
            started = true;
            var id = mc.player.getUUID();
            // Mutate the player on the server thread, not the client render thread.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                    com.obrolio.stellarascent.universe.UniverseTravel.depart(p);
                    var data = com.obrolio.stellarascent.universe.UniverseSavedData.get(p.serverLevel());
                    com.obrolio.stellarascent.universe.AsteroidCatalog.Target target;
                    // Stays 0 for the meteor path until replaced, and for the ring path when no
                    // body has rings.
                    int targetParent = 0;
                    if (FAMILY.equals("meteor")) {
                        targetParent = com.obrolio.stellarascent.universe.UniverseRegistry.entry(0).body();
                        var field = com.obrolio.stellarascent.universe.MeteorCatalog.field(data, 0, targetParent);
                        // Pick the largest rock that is not mostly ice.
                        target = field.stream()
                                .filter(r -> r.material().fraction(com.obrolio.stellarascent.universe.ImpactMaterial.Element.ICE) <= 0.4)
                                .max(java.util.Comparator.comparingDouble(com.obrolio.stellarascent.universe.AsteroidCatalog.Target::radius))
                                .orElseThrow();
                    } else if (FAMILY.equals("ring")) {
                        var bodies = data.catalog().system(0).bodies();
                        // Starts at index 1, so body 0 is never chosen as the ring parent.
                        for (int i = 1; i < bodies.size(); i++) {
                            if (com.obrolio.stellarascent.universe.PlanetaryRings.of(bodies.get(i)) != null) {
                                targetParent = i;
                                break;
                            }
                        }
                        target = com.obrolio.stellarascent.universe.RingAsteroids.field(data, 0, targetParent).getFirst();
                    } else {
                        // The belt target is the first catalog entry with a negative id;
                        // orElseThrow fails setup if there is none.
                        target = com.obrolio.stellarascent.universe.AsteroidCatalog.targets(data, 0).stream()
                                .filter(r -> r.id() < 0).findFirst().orElseThrow();
                    }
                    targetId = target.id();
                    targetSeed = target.seed();
                    // Position and velocity are both taken at this one elapsed age, so they match
                    // each other.
                    double elapsed = data.age(p.level().getGameTime());
                    Vec3 planet = target.position(elapsed);
                    Vec3 parent = com.obrolio.stellarascent.universe.CollisionPhysics.position(
                            data.bodyNow(0, targetParent, p.level().getGameTime()));
                    // Unit vector from the rock toward its parent, so the observer stands on the
                    // side facing the parent.
                    Vec3 surface = parent.subtract(planet).normalize();
                    Vec3 tangent = surface.cross(new Vec3(0, 1, 0)).normalize();
                    // Stand off between 16 and 2500 rock radii, capped at a quarter of the distance to the parent body.
                    double range = Math.max(
                            target.radius() * 16.0 / 4_508_364.648_312_666,
                            Math.min(target.radius() * 2_500.0
                                    / 4_508_364.648_312_666, planet.distanceTo(parent) * 0.25));
                    Vec3 observer = planet.add(surface.scale(range));
                    // The camera drifts relative to the rock so its bearing must change; a frozen
                    // camera fails the bearing check.
                    com.obrolio.stellarascent.universe.UniverseTravel.storeAsteroidPosition(p, observer,
                            target.velocity(elapsed).add(surface.scale(range * 0.03)).add(tangent.scale(range * 0.008)));
                    p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                            new net.minecraft.world.item.ItemStack(com.obrolio.stellarascent.world.ModItems.TELESCOPE.get()));
                    // The client state is sent before ready is set, so the transit check can pass
                    // once it arrives.
                    com.obrolio.stellarascent.universe.UniverseService.send(p);
                    ready = true;
                } catch (Throwable t) { failure = t; }
            });
            return false;
        }
        // Ticks count only after setup has finished and the client reports transit.
        if (!ready || !ClientUniverse.transit()) return false;
        ticks++;
        var observer = ClientUniverse.observer();
        // The rock is looked up again each tick from its id and seed at the current observer; null
        // fails the run.
        var rock = com.obrolio.stellarascent.client.TelescopeRocks.resolve(targetId, targetSeed, observer);
        if (rock == null) throw new IllegalStateException("Fixture asteroid unavailable: " + FAMILY + " " + targetId);
        Vec3 target = rock.position().subtract(observer);
        // Aim deliberately off-centre, 0.3 radii to the side of the rock.
        Vec3 offsetAxis = target.normalize().cross(new Vec3(0, 1, 0)).normalize();
        // The aim vector is turned from cosmic into scene axes before yaw and pitch are derived
        // from it.
        Vec3 direction = com.obrolio.stellarascent.universe.UniverseTravel.rotate(
                com.obrolio.stellarascent.client.ClientUniverse.cosmicToScene(),
                target.add(offsetAxis.scale(rock.radius() * 0.3)));
        // Yaw uses atan2(-x, z) to match Minecraft's yaw, and pitch is negated because positive
        // pitch looks down.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y, Math.hypot(direction.x, direction.z)));
        // Steer the view only until the telescope is raised at tick 100.
        if (ticks <= 100) {
            // Free-flight mode has its own camera aim, so player rotation would not steer it.
            if (com.obrolio.stellarascent.client.FreeFlightCamera.active(mc.player)) {
                com.obrolio.stellarascent.client.FreeFlightCamera.aim(yaw, pitch);
            } else {
                mc.player.setYRot(yaw);
                mc.player.setXRot(pitch);
            }
        }
        // Tick 80 captures the scene before the telescope is raised.
        if (ticks == 80) {
            try (var shot = net.minecraft.client.Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                shot.writeToFile(mc.gameDirectory.toPath().resolve("asteroid-block-overview.png"));
            } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        }
        if (ticks == 100) {
            // Raise the telescope and record baseline draw counts.
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, net.minecraft.world.InteractionHand.MAIN_HAND);
            draws = com.obrolio.stellarascent.client.CollisionSkyRenderer.trackedRockDraws;
            blockDraws = com.obrolio.stellarascent.client.AsteroidVoxelRenderer.completedDraws;
        }
        // The one zoom-out, before the three zoom-ins at 130, 170 and 210.
        if (ticks == 105) StellarTelescope.zoomBy(-3.0);
        if (ticks == 120) try (var shot = net.minecraft.client.Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            shot.writeToFile(mc.gameDirectory.toPath().resolve("asteroid-block-medium.png"));
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        if (ticks == 130 || ticks == 170 || ticks == 210) {
            StellarTelescope.zoomBy(8.0);
            // Lock must hold right after each zoom-in; the message lists the telescope state, the
            // angle to the rock and the blocking test.
            if (!StellarTelescope.trackingRock()) {
                throw new IllegalStateException("Asteroid optical lock lost: tick=" + ticks
                        + " family=" + FAMILY
                        + " active=" + StellarTelescope.active()
                        + " precise=" + StellarTelescope.precise()
                        + " planetTarget=" + StellarTelescope.target()
                        + " angle=" + com.obrolio.stellarascent.client.TelescopeFrame.angle(
                                new org.joml.Vector3d(target.x, target.y, target.z),
                                StellarTelescope.cosmicForward())
                        + " blocked=" + com.obrolio.stellarascent.client.CollisionSkyRenderer
                                .meteorBlocked(observer, rock.position()));
            }
        }
        if (ticks == 140 || ticks == 180) com.obrolio.stellarascent.client.OpticalContextValidation.check();
        if (ticks == 160 || ticks == 200 || ticks == 240) {
            // Each 40-tick window must add more than 10 tracked-rock draws over the last baseline.
            if (com.obrolio.stellarascent.client.CollisionSkyRenderer.trackedRockDraws <= draws + 10) {
                throw new IllegalStateException("Tracked asteroid not drawn at " + StellarTelescope.zoom());
            }
            // Re-baseline so the next window is judged on its own draws.
            draws = com.obrolio.stellarascent.client.CollisionSkyRenderer.trackedRockDraws;
            try (var shot = net.minecraft.client.Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                shot.writeToFile(mc.gameDirectory.toPath().resolve("asteroid041-" + FAMILY + "-zoom-" + ticks + ".png"));
            }
        }
        if (ticks == 250) {
            // The voxel surface must finish more than 10 draws over the whole span since tick 100.
            if (com.obrolio.stellarascent.client.AsteroidVoxelRenderer.completedDraws <= blockDraws + 10) {
                throw new IllegalStateException("Zoomed rock never rendered its mining blocks");
            }
            StellarAscent.LOGGER.info("ASTEROID BLOCK SURFACE PASSED: {} complete textured block draws at telescope zoom", com.obrolio.stellarascent.client.AsteroidVoxelRenderer.completedDraws - blockDraws);
            // Requires precise mode and a zoom of at least 500000 after the three zoom-ins.
            if (!StellarTelescope.precise() || StellarTelescope.zoom() < 500_000.0) {
                throw new IllegalStateException("Extreme zoom not reached");
            }
            // Needs at least 80 sampled frames, an offset of at least 0.01 radii, a drift of at
            // most 1e-6, range grown by at least 3%, and a bearing change of at least 0.001
            // radians.
            if (frames < 80 || offset < 0.01 || maxDrift > 1.0e-6 || lastRange / firstRange < 1.03
                    || bearingMotion < 0.001) {
                throw new IllegalStateException("Asteroid camera moved off its selected surface: family="
                        + FAMILY + " frames=" + frames + " offset=" + offset + " drift=" + maxDrift
                        + " range=" + (lastRange / firstRange) + " bearing=" + bearingMotion);
            }
            com.obrolio.stellarascent.client.OrbitalAtmosphere.validate();
            StellarAscent.LOGGER.info("ASTEROID SURFACE AIM PASSED: {} frames, off-centre aim {} radii, drift {} through repeated zoom changes", frames, offset, maxDrift);
            StellarAscent.LOGGER.info("ASTEROID MOVING PATCH PASSED: family={} seed={} range ratio={} bearing change={} radians",
                    FAMILY, targetSeed, lastRange / firstRange, bearingMotion);
            StellarAscent.LOGGER.info("ASTEROID ZOOM PASSED: id={} zoom={} draws={}", targetId, StellarTelescope.zoom(), draws);
            return true;
        }
        return false;
    }

    /**
     * Runs only when the stellarascent.hugeClientAsteroidZoom property is set, after tick 100, in
     * precise mode, and at the AFTER_SKY stage, which gives one sample per frame. The lock must
     * stay on the rock with the target's seed, or it throws.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void frame(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientAsteroidZoom") || ticks < 101
                || !StellarTelescope.precise()
                || event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) return;
        var rock = StellarTelescope.trackedRock();
        if (rock == null || rock.seed() != targetSeed) {
            throw new IllegalStateException("Asteroid lock lost or switched identity while zooming: " + FAMILY);
        }
        // The observer is interpolated to this frame's partial tick, so samples match what is
        // drawn.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 frameObserver = ClientUniverse.renderObserver(event.getCamera().getPosition(), partial);
        Vec3 bearing = rock.position().subtract(frameObserver);
        double miss = com.obrolio.stellarascent.client.TelescopeFrame.angle(
                new org.joml.Vector3d(bearing.x, bearing.y, bearing.z), StellarTelescope.cosmicForward());
        // tan(miss) times range gives the sideways miss distance, divided by the radius. For
        // example, a 0.003 rad miss at range 100 with radius 1 gives about 0.3 radii, the aim
        // offset set in tick.
        double normalized = Math.tan(miss) * bearing.length() / rock.radius();
        // The first sample sets the offset, range and bearing baselines that later frames are
        // compared with.
        if (offset < 0) {
            offset = normalized;
            firstRange = bearing.length();
            firstBearing = new org.joml.Vector3d(bearing.x, bearing.y, bearing.z);
        } else {
            // Drift is the largest change in normalized offset from the first frame.
            maxDrift = Math.max(maxDrift, Math.abs(offset - normalized));
        }
        lastRange = bearing.length();
        // Keeps the largest angle between the first bearing and any later one.
        bearingMotion = Math.max(bearingMotion, com.obrolio.stellarascent.client.TelescopeFrame.angle(
                firstBearing, new org.joml.Vector3d(bearing.x, bearing.y, bearing.z)));
        frames++;
    }
}
