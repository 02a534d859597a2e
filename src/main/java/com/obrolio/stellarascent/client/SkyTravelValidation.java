/*
 * Drives a scripted client check of planet-surface visuals, high-speed flight and telescope rock
 * tracking as a numbered stage machine advanced from two threads. tick runs on the client each
 * tick, aiming the camera, holding keys, taking screenshots and asserting conditions. Every fifth
 * tick it queues server on the integrated server, which moves the player, places blocks and runs
 * commands before advancing the stage. frame measures how far the locked rock sits from screen
 * centre during stage 8. Volatile fields carry state between the threads, and a server-side error
 * is stored and rethrown by the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SkyTravelValidation {
    /**
     * Written by both threads. The order runs 0, 100, 101, 1, 2, 3, 4, 40, 5, 6, 60, 7, 8, 9, and
     * each value is handled by tick, by server, or by both.
     */
    private static volatile int stage;
    /**
     * Client ticks counted since the player and universe became available; past 3500 the run fails
     * as timed out.
     */
    private static int ticks;
    private static int stageTicks;
    /**
     * Starts at -1 so the first real stage is logged and its counter reset.
     */
    private static int old = -1;
    private static int frames;
    /**
     * Set from the moment a server task is queued until it finishes, so at most one is pending.
     */
    private static volatile boolean busy;
    private static volatile Throwable failure;
    private static volatile Vec3 garden;
    /**
     * Unit direction to the chosen rock in cosmic axes, refreshed by the server during stage 7 and
     * read by the client to aim.
     */
    private static volatile Vec3 aim;
    /**
     * rockId and seed together identify the rock chosen in stage 60, for lookups on both sides.
     */
    private static volatile long rockId;
    private static volatile long seed;
    /**
     * Body-frame surface point picked in stage 0 and compared with the player's position in stage
     * 100.
     */
    private static Vector3d daySite;
    private static BlockPos gardenSource;
    /**
     * Garden centre in plot coordinates and the identifier of the body it sits on, both set before
     * the stage becomes 1.
     */
    private static volatile BlockPos gardenPlot;
    private static volatile UUID gardenBody;
    /**
     * Previous observer offset and the largest per-tick movement in blocks, reset at the start of
     * each flight leg.
     */
    private static Vec3 previous;
    private static double maxStep;
    /**
     * Largest off-centre distance of the tracked rock in pixels, raised by frame.
     */
    private static double maxPixels;
    /**
     * Game time at which the current server-timed stage began.
     */
    private static long since;

    /**
     * Returns true once, when the script passes; failed checks and server errors surface as
     * IllegalStateException.
     */
    public static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Sky/flight fixture", failure);
        }
        // Until the player, level and universe view exist nothing happens and no ticks are
        // counted.
        if (mc.player == null || mc.level == null || !ClientUniverse.active()) {
            return false;
        }
        // Keeps the integrated server from pausing when the window loses focus, and keeps
        // screenshots and aim on the player's own view.
        mc.options.pauseOnLostFocus = false;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        ticks++;
        if (ticks > 3500) {
            throw new IllegalStateException("Sky fixture timeout stage=" + stage);
        }
        if (stage != old) {
            old = stage;
            stageTicks = 0;
            StellarAscent.LOGGER.info("SKY TRAVEL stage {}", stage);
        }
        stageTicks++;
        // The plot position is in the body's local frame, so the body's current pose turns its
        // centre into scene space before the camera is pointed at it.
        if (stage == 1 && gardenPlot != null) {
            SubLevel body = SubLevelContainer.getContainer(mc.level)
                    .getSubLevel(gardenBody);
            if (body != null) {
                var view = body.logicalPose().transformPosition(new Vector3d(
                        gardenPlot.getX() + 0.5, gardenPlot.getY() + 0.5, gardenPlot.getZ() + 0.5));
                look(mc, new Vec3(view.x, view.y, view.z).subtract(mc.player.getEyePosition()));
            }
            // By the 45th tick the daisy placed by the server must have reached the client; the
            // screenshot follows the check.
            if (stageTicks == 45) {
                require(mc.level.getBlockState(gardenPlot).is(Blocks.OXEYE_DAISY),
                        "client received actual flower blocks");
                capture(mc, "dev68-flowers.png");
            }
        }
        if (stage == 2) {
            // Direction from the observer to body 0, rotated from cosmic into scene axes.
            Vec3 sun = UniverseTravel.rotate(ClientUniverse.cosmicToScene(),
                    ClientUniverse.body(0).subtract(ClientUniverse.observer()));
            look(mc, sun);
            if (stageTicks == 45) {
                capture(mc, "dev68-sky.png");
            }
        }
        // Stages 3 and 5 wait 30 ticks, then face cosmic +Z, hold forward and move to measuring
        // stage 4 or 6; the early return also skips queuing a server task on those ticks.
        if (stage == 3 || stage == 5) {
            if (stageTicks < 30) {
                return false;
            }
            look(mc, UniverseTravel.rotate(ClientUniverse.cosmicToScene(), new Vec3(0, 0, 1)));
            mc.options.keyUp.setDown(true);
            previous = null;
            maxStep = 0.0;
            stage++;
            stageTicks = 0;
        }
        if (stage == 4 || stage == 6) {
            // Measured relative to the entry-0 body, so the body's own orbital motion does not
            // count as a step.
            Vec3 relative = ClientUniverse.observer()
                    .subtract(ClientUniverse.body(UniverseRegistry.entry(0).body()));
            if (previous != null) {
                // Converted from AU to blocks; a snap after the server stall shows up as one large
                // step.
                maxStep = Math.max(maxStep, relative.distanceTo(previous) * ClientUniverse.blocksPerAU());
            }
            previous = relative;
            if (stageTicks == 55) {
                // Parks the server thread for 0.8 s to stall it while the client keeps flying.
                mc.getSingleplayerServer().execute(() -> LockSupport.parkNanos(800_000_000L));
            }
            if (stageTicks == 100) {
                capture(mc, "dev68-flight-" + (stage == 4 ? 20_000 : 200_000) + ".png");
            }
            if (stageTicks == 140) {
                require(ClientPilot.active(), "remained in the flight frame");
                double speed = stage == 4 ? 20_000 : 200_000;
                // The limit is 30% of the leg's speed: 6000 blocks per tick at 20000 and 60000 at
                // 200000.
                require(maxStep < speed * 0.30,
                        "no large backward correction after server stall: " + maxStep);
                StellarAscent.LOGGER.info("FLIGHT STALL CHECK: speed={} maximum rendered tick step={}",
                        speed, maxStep);
                mc.options.keyUp.setDown(false);
                // 40 and 60 have no client handler; they wait for the server to issue the next
                // command.
                stage = stage == 4 ? 40 : 60;
            }
        }
        // Runs once the server has computed aim and 35 ticks have passed, repeating until the
        // telescope tracks a rock with the chosen seed.
        if (stage == 7 && stageTicks > 35 && aim != null) {
            look(mc, UniverseTravel.rotate(ClientUniverse.cosmicToScene(), aim));
            // When the telescope is not active it is reset, and the item is used again to start a
            // fresh session.
            if (!StellarTelescope.active()) {
                StellarTelescope.reset();
                mc.options.keyUse.setDown(true);
                mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            }
            if (StellarTelescope.trackingRock() && StellarTelescope.rockSeed() == seed) {
                stage = 8;
                stageTicks = 0;
            }
        }
        if (stage == 8) {
            if (stageTicks == 20) {
                StellarTelescope.zoomBy(2.0);
            }
            if (stageTicks == 80) {
                capture(mc, "dev68-telescope-lock.png");
            }
            // By tick 180, frame must have counted more than 30 measured frames, none more than 2
            // pixels off centre.
            if (stageTicks == 180) {
                require(StellarTelescope.rockSeed() == seed, "same moving rock remains locked");
                require(frames > 30 && maxPixels < 2.0,
                        "smooth centred rock: frames=" + frames + " pixels=" + maxPixels);
                // A large horizontal mouse movement checks that manual panning drops the lock.
                StellarTelescope.mouse(mc.player, 40_000, 0);
                stage = 9;
                stageTicks = 0;
            }
        }
        if (stage == 9 && stageTicks > 10) {
            require(!StellarTelescope.trackingRock(), "mouse pan releases tracking");
            mc.options.keyUse.setDown(false);
            mc.gameMode.releaseUsingItem(mc.player);
            StellarAscent.LOGGER.info("SKY TRAVEL CLIENT PASSED: native flowers/sky, 20k and 200k flight with server stalls, {} tracked rock frames, maximum error {} pixels and manual release", frames, maxPixels);
            return true;
        }
        // The player is looked up by UUID on the server thread. Any Throwable goes to failure for
        // the next tick to rethrow, and busy is cleared either way.
        if (ticks % 5 == 0 && !busy) {
            busy = true;
            var id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    server(mc, mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    busy = false;
                }
            });
        }
        return false;
    }

    /**
     * Runs on the server thread. Stages 0, 100 and 101 return unchanged until their conditions
     * hold, and 1 and 2 each advance after more than 80 game ticks.
     */
    private static void server(Minecraft mc, ServerPlayer p) {
        UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
        long now = p.level().getGameTime();
        // Waits for a habitat, then scores 6 faces times a 7x7 grid of points 220 above the
        // surface. The score is four times the dot of the face's up axis with the sun direction,
        // minus eight times the sampled rain.
        if (stage == 0) {
            var h = HugeWorldRuntime.habitat(p);
            if (h == null) {
                return;
            }
            UniverseRegistry.Entry e = UniverseRegistry.entry(h.planet());
            double radius = h.frame().patch().surface().halfExtent();
            Vec3 sun = OrbitalField.unit(CollisionPhysics.position(data.body(0, 0))
                    .subtract(CollisionPhysics.position(data.body(0, e.body()))));
            // The conjugate of the planet's current orientation rotates the sun direction into the
            // body frame used by the face axes.
            Vector3d local = HugePlanetDynamics.orientation(p.serverLevel(), e.planet(), now)
                    .conjugate().transform(new Vector3d(sun.x, sun.y, sun.z));
            // The very low start means the first sampled point is accepted.
            double best = -1_000_000_000;
            for (CubeSurface.Face face : CubeSurface.Face.values()) {
                for (int u = -3; u <= 3; u++) {
                    for (int v = -3; v <= 3; v++) {
                        Vector3d point = face.toBody(u * radius * 0.22, radius + 220, v * radius * 0.22);
                        PlanetWeather.State weather =
                                PlanetWeather.sample(PlanetEnvironment.of(e.spec()), 288, radius,
                                        point.x, point.y, point.z, 220, 0.8, true, now);
                        double score = face.toBody(0, 1, 0).dot(local) * 4 - weather.rain() * 8;
                        if (score > best) {
                            best = score;
                            daySite = point;
                        }
                    }
                }
            }
            // Creative flight keeps the player from falling while arrival and chunk loading
            // finish.
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            HugeWorldRuntime.validationImpactArrival(p, 0, daySite);
            stage = 100;
            return;
        }
        if (stage == 100) {
            var h = HugeWorldRuntime.habitat(p);
            // Waits until the player is within 128 blocks of daySite in the body frame.
            if (h == null || h.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ()))
                    .distance(daySite) > 128) {
                return;
            }
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            // The garden centre is 3 blocks up and 8 along +Z from the player's source position.
            gardenSource = h.source(p.position()).above(3).offset(0, 0, 8);
            stage = 101;
            since = now;
        }
        if (stage == 101) {
            var h = HugeWorldRuntime.habitat(p);
            if (h == null) {
                return;
            }
            // Gives the area 80 game ticks, then requires every column from x -5 to 5 and z -3 to
            // 5 loaded at floor level and 3 above before placing anything.
            if (now - since < 80) {
                return;
            }
            BlockPos center = gardenSource;
            for (int x = -5; x <= 5; x++) {
                for (int z = -3; z <= 5; z++) {
                    if (!h.loaded(center.offset(x, -1, z)) || !h.loaded(center.offset(x, 3, z))) {
                        return;
                    }
                }
            }
            for (int x = -5; x <= 5; x++) {
                for (int z = -3; z <= 5; z++) {
                    BlockPos at = center.offset(x, 0, z);
                    if (!h.loaded(at) || !h.loaded(at.above(3))) {
                        continue;
                    }
                    // Rows with z > 2 get snow and no flowers. The rest get grass, with daisies on
                    // even x (including negatives such as -4) and dandelions on odd x, and air
                    // above.
                    BlockState ground = (z > 2 ? Blocks.SNOW_BLOCK
                            : Blocks.GRASS_BLOCK).defaultBlockState();
                    // Positions go through plot before writing, with flag 3 so clients receive the
                    // change; the floor is read back to confirm it landed.
                    p.level().setBlock(h.plot(at.below()), ground, 3);
                    require(p.level().getBlockState(h.plot(at.below())).equals(ground),
                            "placed garden floor " + at + " plot=" + h.plot(at.below()));
                    for (int y = 0; y < 4; y++) {
                        p.level().setBlock(h.plot(at.above(y)), y == 0 && z < 3
                                ? (x % 2 == 0 ? Blocks.OXEYE_DAISY
                                : Blocks.DANDELION).defaultBlockState()
                                : Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
            gardenPlot = h.plot(center);
            gardenBody = h.scene().body().getUniqueId();
            // The camera spot is 8 blocks behind and 3 above the centre, moved into scene space by
            // the body's pose.
            BlockPos view = h.plot(center.offset(0, 3, -8));
            var camera = h.scene().body().logicalPose().transformPosition(new Vector3d(
                    view.getX() + 0.5, view.getY(), view.getZ() + 0.5));
            TravelTeleport.move(p, camera.x, camera.y, camera.z);
            stage = 1;
            since = now;
            return;
        }
        if (stage == 1 && now - since > 80) {
            stage = 2;
            since = now;
            return;
        }
        if (stage == 2 && now - since > 80) {
            // Leaves the planet and places the player four body radii along +Z from body 0, moving
            // with its velocity, before running the 20000 spaceflight command.
            UniverseTravel.depart(p);
            UniverseRegistry.Entry e = UniverseRegistry.entry(0);
            OrbitalGravity.State body = data.bodyNow(0, e.body(), now);
            double r = StellarSizes.radiusAU(e.spec(), true);
            UniverseTravel.storeAsteroidPosition(p, CollisionPhysics.position(body)
                            .add(0, 0, r * 4), CollisionPhysics.velocity(body));
            UniverseService.send(p);
            command(p, "spaceflight 20000");
            stage = 3;
            return;
        }
        if (stage == 40) {
            command(p, "spaceflight 200000");
            stage = 5;
            return;
        }
        if (stage == 60) {
            UniverseRegistry.Entry e = UniverseRegistry.entry(0);
            // Takes the first rock in body 0's field whose enlarged radius is at least 700 and
            // below 1024; if none qualifies, orElseThrow fails the run through failure.
            var r = MeteorField.field(data.catalog(), 0, e.body(), true).rocks().stream()
                    .filter(a -> {
                        double b = a.radius() * StellarSizes.enlargement();
                        return b >= 700.0 && b < 1024.0;
                    }).findFirst().orElseThrow();
            rockId = r.id();
            seed = r.seed();
            AsteroidCatalog.Target target = AsteroidCatalog.find(data, 0, rockId, seed);
            // With flight assist off and speed 20, the player is put beside the rock at a fixed
            // normalized offset scaled by its radius, moving with it, and given a telescope.
            UniverseTravel.flightAssist(p, false);
            command(p, "spaceflight 20");
            UniverseTravel.storeAsteroidPosition(p, target.position(data.age(now))
                    .add(new Vec3(0.3, 0.7, 0.64).normalize()
                            .scale(target.radius() / 4.508364648312666E06 * 350)),
                    CollisionPhysics.velocity(target.state()));
            UniverseService.send(p);
            p.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.TELESCOPE.get()));
            p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            p.inventoryMenu.broadcastChanges();
            stage = 7;
            return;
        }
        if (stage == 7) {
            // Refreshed on every server run so the client keeps aiming at the moving rock.
            AsteroidCatalog.Target r = AsteroidCatalog.find(data, 0, rockId, seed);
            aim = OrbitalField.unit(r.position(data.age(now))
                    .subtract(UniverseTravel.observer(p)));
        }
    }

    /**
     * Only runs after the sky pass, while the system property is set, stage is 8 and the telescope
     * reports precise mode; the rock is resolved from the interpolated eye.
     */
    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientSkyTravel") || stage != 8
                || !StellarTelescope.precise()
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 eye = ClientUniverse.renderObserver(event.getCamera().getPosition(), partial);
        TelescopeRocks.Target r = TelescopeRocks.resolve(rockId, seed, eye);
        require(r != null, "locked rock still exists");
        Vector3d d = StellarTelescope.viewPosition(UniverseTravel.rotate(
                ClientUniverse.cosmicToScene(partial), r.position().subtract(eye)));
        // The off-axis tangent times m11 gives NDC, and half the window height turns that into
        // pixels; an offset of 0.001 with m11 = 2 at 1080 rows is 1.08 pixels. The view looks down
        // -Z, hence -d.z.
        double pixels = Math.hypot(d.x, d.y) / -d.z
                * event.getProjectionMatrix().m11()
                * Minecraft.getInstance().getWindow().getHeight() * 0.5;
        maxPixels = Math.max(maxPixels, pixels);
        frames++;
    }

    private static void command(ServerPlayer p, String command) {
        // Permission level 4 lets the spaceflight commands run regardless of the player's own
        // level.
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4),
                command);
    }

    /**
     * Without the free-flight camera, the direction is first rotated into the player's
     * gravity-relative frame. Yaw is atan2(-x, z), so +Z gives 0° and +X gives -90°; pitch is
     * minus the arcsine of y, so straight up is -90°.
     */
    private static void look(Minecraft mc, Vec3 d) {
        if (!FreeFlightCamera.active(mc.player)) {
            d = RotationUtil.vecWorldToPlayer(d,
                    GravityChangerAPI.getGravityDirection(mc.player));
        }
        d = OrbitalField.unit(d);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // The clamp keeps asin in its domain if rounding pushes y past ±1.
        float pitch = (float) -Math.toDegrees(Math.asin(Math.clamp(d.y, -1, 1)));
        if (FreeFlightCamera.active(mc.player)) {
            FreeFlightCamera.aim(yaw, pitch);
        } else {
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
        }
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    private static void capture(Minecraft mc, String name) {
        // Saves the main render target under the game directory; the completion message is
        // ignored.
        Screenshot.grab(mc.gameDirectory, name,
                mc.getMainRenderTarget(), message -> {
                });
    }

    private SkyTravelValidation() {
    }
}
