/*
 * Runs a scripted end-to-end check of the rock scanner in a single-player session, advanced once
 * per client tick by tick, which returns true on success and throws on failure or timeout.
 * Client-side actions (aiming, holding use, pressing screen buttons, screenshots) and server-side
 * actions (placing the player, reading discovery records, moving fragments between systems) are
 * keyed to one shared stage counter. Server work is posted to the integrated server thread at most
 * one task at a time. A throwable from that task is stored and rethrown on the next client tick.
 * The stellarascent.hugeClientRingScanner property switches the target from a meteor-field rock to
 * a planetary-ring asteroid.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.AsteroidScenes;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.PlanetaryRings;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.discovery.RockDiscovery;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Client fixture that drives the rock scanner through an optical telescope scan,
 * shared GUI rename and tracking, landing with a native terrain scan, promotion,
 * inter-system transfer and the history of a destroyed body.
 */
public final class RockScannerClientValidation {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the property's value equals
     * "true", ignoring case.
     */
    private static final boolean RING = Boolean.getBoolean("stellarascent.hugeClientRingScanner");
    /**
     * Volatile because both the client thread and the server task advance it; the client sees a
     * change made by the server on its next tick.
     */
    private static volatile int stage;
    private static int ticks;
    /**
     * Client ticks since the stage last changed, reset when tick notices stage differs from
     * lastStage.
     */
    private static int stageTicks;
    private static int lastStage = -1;
    /**
     * Set before a server task is posted and cleared in its finally block, so tasks never overlap.
     */
    private static volatile boolean busy;
    /**
     * Written by the server task, then rethrown on the client thread as the cause.
     */
    private static volatile Throwable failure;
    /**
     * rockId and seed identify the target for every AsteroidCatalog lookup; seed also keys the
     * discovery record and the asteroid scene.
     */
    private static long rockId;
    private static long seed;
    private static long since;
    /**
     * The record's "Last" value at the optical scan; stage 6 treats any later value as proof that
     * the terrain rescan happened.
     */
    private static long firstObserved;
    /**
     * Unit direction from the observer to the target in cosmic coordinates, written by the server
     * in stage 1 and read by the client to point the camera.
     */
    private static volatile Vec3 aim = Vec3.ZERO;

    public static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Rock scanner fixture", failure);
        }
        // Returns not-done while the world or universe view is missing; such ticks do not count
        // toward the timeout.
        if (mc.player == null || mc.level == null || !ClientUniverse.active()) {
            return false;
        }
        // Reapplied every tick so key handling and screenshots happen in first person, with the
        // GUI shown, and without pausing when the window loses focus.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = false;
        ticks++;
        // The whole script must finish within 4400 counted client ticks, about 220 seconds at 20
        // ticks per second.
        if (ticks > 4400) {
            throw new IllegalStateException("Rock scanner fixture timeout stage=" + stage);
        }
        if (stage != lastStage) {
            lastStage = stage;
            stageTicks = 0;
            StellarAscent.LOGGER.info("ROCK SCANNER stage {}", stage);
        }
        stageTicks++;

        // A length squared above 0.5 separates a unit aim written by the server from the initial
        // Vec3.ZERO.
        if (stage == 1 && ClientPilot.active() && aim.lengthSqr() > 0.5
                && mc.player.getMainHandItem().is(ModItems.TELESCOPE.get())) {
            // Yaw comes from atan2(-x, z) and pitch from asin(y) of the scene-frame direction;
            // local (0,0,1) gives yaw 0 and pitch 0, and (-1,0,0) gives yaw 90. The clamp keeps
            // rounding error from making asin return NaN.
            Vec3 local = UniverseTravel.rotate(ClientUniverse.cosmicToScene(), aim);
            FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-local.x, local.z)),
                    (float) -Math.toDegrees(Math.asin(Math.clamp(local.y, -1.0, 1.0))));
            if (stageTicks % 7 == 0) {
                StellarTelescope.reset();
            }
            // Starts use only when the key is not already held, so the scan is begun once and then
            // kept held.
            if (!mc.options.keyUse.isDown()) {
                begin(mc);
            }
            if (stageTicks % 30 == 0) {
                capture(mc, "dev67-optical-scan.png");
                StellarAscent.LOGGER.info(
                        "ROCK SCANNER optical: precise={} forward={} aim={}",
                        StellarTelescope.precise(), StellarTelescope.cosmicForward(), aim);
            }
        }
        // Stage 2 acts at fixed offsets (25, 55, 70, 85, 100) so that each server response has 15
        // to 30 ticks to arrive before it is checked.
        if (stage == 2 && mc.screen instanceof DiscoveryScreen screen) {
            // Ends the held telescope use while the discovery screen is open.
            release(mc);
            if (stageTicks == 25) {
                capture(mc, "dev67-rock-origin.png");
                for (var child : screen.children()) {
                    // The edit box is found by its message text, which here serves as its label.
                    if (child instanceof EditBox box && box.getMessage().getString().equals("Shared discovery name")) {
                        box.setValue("Aurora Wanderer");
                    }
                }
                press(screen, "Rename");
            }
            if (stageTicks == 55) {
                require(screen.selectedName().equals("Aurora Wanderer"), "real shared rename response");
                // The expected classification and origin text both depend on RING.
                require(screen.selectedScan().getString("BodyType").equals(RING ? "asteroid" : "meteoroid"),
                        "meteoroid classification");
                require(screen.selectedScan().getString("OriginDescription")
                                .contains(RING ? "Original planetary ring" : "Original meteor stream"),
                        "origin shown in GUI");
                press(screen, "Track");
            }
            if (stageTicks == 70) {
                // Track, stop, then track again exercises both directions of the toggle and leaves
                // tracking on for stage 3.
                require(DiscoveryClient.trackedId().equals(DiscoveryData.asteroid(seed)), "tracking active");
                press(screen, "Stop tracking");
            }
            if (stageTicks == 85) {
                require(DiscoveryClient.trackedId().isEmpty(), "stop tracking response");
                press(screen, "Track");
            }
            if (stageTicks == 100) {
                require(DiscoveryClient.trackedId().equals(DiscoveryData.asteroid(seed)), "track button response");
                capture(mc, "dev67-renamed-tracked.png");
                // Closing the screen and moving to stage 3 happen on the client; the stage change
                // check resets stageTicks again on the next tick.
                mc.setScreen(null);
                stage = 3;
                stageTicks = 0;
            }
        }
        // The screenshot at 20 ticks comes before the server's tracking check, which waits for
        // more than 45 ticks.
        if (stage == 3 && stageTicks == 20) {
            capture(mc, "dev67-live-tracker.png");
        }
        if (stage == 6) {
            // Setting xRotO as well as the pitch stops the view from interpolating from the old
            // angle, so the player looks straight down at the terrain below.
            mc.player.setXRot(90.0F);
            mc.player.xRotO = 90.0F;
            // Waits 10 ticks after the teleport and starts use only while no screen is open and
            // the key is not already held.
            if (mc.screen == null && stageTicks > 10 && !mc.options.keyUse.isDown()) {
                begin(mc);
            }
        }
        if (stage == 7) {
            release(mc);
            if (stageTicks == 20) {
                capture(mc, "dev67-native-rock-scan.png");
            }
            if (stageTicks == 35) {
                mc.setScreen(null);
            }
        }
        // The screen checked here is the one the server opened at the end of stage 7, after moving
        // the fragment.
        if (stage == 8 && stageTicks == 35 && mc.screen instanceof DiscoveryScreen transferScreen) {
            require(transferScreen.selectedScan().getInt("System") == 1, "GUI follows inter-system transfer");
            require(transferScreen.selectedName().equals("Aurora Wanderer"), "transfer retains shared name");
            capture(mc, "dev67-transfer.png");
        }
        // Reaching this check with the history text is the only path that returns true.
        if (stage == 9 && stageTicks == 35 && mc.screen instanceof DiscoveryScreen historyScreen) {
            require(historyScreen.selectedScan().getString("LiveStatus").equals("No surviving body"),
                    "destroyed target is history, not phantom waypoint");
            capture(mc, "dev67-historical-record.png");
            StellarAscent.LOGGER.info(
                    "ROCK SCANNER CLIENT PASSED: actual offhand telescope scan and held native terrain scan, "
                            + "shared GUI rename, tracking HUD, promotion and inter-system transfer keep identity "
                            + "and origin, destroyed target retained as history");
            return true;
        }
        // After a 100-tick warm-up, a server step is posted every fifth tick when none is pending.
        // The UUID is taken on the client thread, and the ServerPlayer is looked up on the server
        // thread.
        if (ticks > 100 && ticks % 5 == 0 && !busy) {
            busy = true;
            UUID uuid = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    server(mc, mc.getSingleplayerServer().getPlayerList().getPlayer(uuid));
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
     * Does at most one stage's server work per call. A stage whose condition is not yet met
     * returns and is retried on a later dispatch; the time limits here count server game time from
     * since.
     */
    private static void server(Minecraft mc, ServerPlayer p) {
        UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
        var now = p.serverLevel().getGameTime();
        if (stage == 0) {
            // Waits until the player has a habitat before it changes anything.
            if (HugeWorldRuntime.habitat(p) == null) {
                return;
            }
            p.setGameMode(GameType.CREATIVE);
            var home = UniverseRegistry.entry(0);
            // Picks the first meteor-field rock whose enlarged radius lies between 700 and 1024;
            // orElseThrow fails the run if there is none.
            var rock = MeteorField.field(data.catalog(), 0, home.body(), true).rocks().stream()
                    .filter(r -> {
                        double radius = r.radius() * StellarSizes.enlargement();
                        return radius >= 700.0 && radius <= 1024.0;
                    })
                    .findFirst().orElseThrow();
            rockId = rock.id();
            seed = rock.seed();
            if (RING) {
                var bodies = data.catalog().system(0).bodies();
                int ring = -1;
                // Scans the bodies from index 1, skipping index 0, for the first one that has a
                // planetary ring, and then picks the first ring asteroid with an enlarged radius
                // above 32.
                for (int i = 1; i < bodies.size(); i++) {
                    if (PlanetaryRings.of(bodies.get(i)) != null) {
                        ring = i;
                        break;
                    }
                }
                require(ring >= 0, "planetary ring exists");
                var ringRock = RingAsteroids.field(data, 0, ring).stream()
                        .filter(t -> t.radius() * StellarSizes.enlargement() > 32.0)
                        .findFirst()
                        .orElseThrow();
                rockId = ringRock.id();
                seed = ringRock.seed();
            }
            UniverseTravel.flightAssist(p, false);
            var target = AsteroidCatalog.find(data, 0, rockId, seed);
            require(target != null, "seeded target");
            UniverseTravel.depart(p);
            // Places the player along a fixed unit direction from the target, at a distance
            // proportional to the target's radius, and matches the target's velocity.
            var delta = new Vec3(0.3, 0.7, 0.64).normalize()
                    .scale(target.radius() / 4.508364648312666E06 * 35.0);
            UniverseTravel.storeAsteroidPosition(p, target.position(data.age(now)).add(delta),
                    CollisionPhysics.velocity(target.state()));
            UniverseService.send(p);
            // The telescope in the main hand does the optical scan, with the scanner in the
            // offhand; broadcastChanges sends the new items to the client.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TELESCOPE.get()));
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
            p.inventoryMenu.broadcastChanges();
            p.server.getCommands().performPrefixedCommand(
                    p.createCommandSourceStack().withPermission(4), "spaceflight 20");
            since = now;
            stage = 1;
        } else if (stage == 1) {
            // The aim is recomputed on each pass because the target's position depends on the
            // current age.
            var target = AsteroidCatalog.find(data, 0, rockId, seed);
            require(target != null, "optical target exists");
            aim = OrbitalField.unit(target.position(data.age(now)).subtract(UniverseTravel.observer(p)));
            DiscoveryData records = DiscoveryData.get(p);
            // Once the optical scan has created a record, its timestamp is saved and the discovery
            // screen is opened for stage 2; with no record after 360 game ticks, the run fails
            // with the scope state.
            if (records.known(DiscoveryData.asteroid(seed))) {
                firstObserved = records.record(DiscoveryData.asteroid(seed)).getLong("Last");
                DiscoveryService.open(p, DiscoveryData.asteroid(seed));
                since = now;
                stage = 2;
            } else if (now - since > 360L) {
                throw new IllegalStateException("Optical scan did not record rock, using=" + p.isUsingItem()
                        + " target=" + DiscoveryService.telescopeTarget(p, aim)
                        + " scope=" + p.getPersistentData().getString("StellarScopeTarget")
                        + " start=" + p.getPersistentData().getLong("StellarScopeStart")
                        + " last=" + p.getPersistentData().getLong("StellarScopeLast"));
            }
        } else if (stage == 3 && stageTicks > 45) {
            CompoundTag track = RockDiscovery.tracking(p);
            require(track.getString("Name").equals("Aurora Wanderer"), "authoritative renamed tracking");
            require(new Vec3(track.getDouble("Dx"), track.getDouble("Dy"), track.getDouble("Dz")).lengthSqr() > 0.999,
                    "unit navigation direction at close astronomical distances");
            p.server.getCommands().performPrefixedCommand(
                    p.createCommandSourceStack().withPermission(4), "spaceflight disable");
            stage = 4;
            since = now;
        } else if (stage == 4) {
            var target = AsteroidCatalog.find(data, 0, rockId, seed);
            require(target != null, "landing target");
            // Enters at 0.9 of the entry radius above the target's centre; the step is retried
            // until enter succeeds.
            Vec3 landing = target.position(data.age(now)).add(0, target.entryRadius() * 0.9, 0);
            UniverseTravel.storeAsteroidPosition(p, landing, CollisionPhysics.velocity(target.state()));
            if (AsteroidTravel.enter(p, target, landing)) {
                stage = 5;
                since = now;
            }
        } else if (stage == 5 && AsteroidTravel.ready(p)) {
            var scene = AsteroidScenes.get(seed);
            int base = scene.body.getUserDataTag().getInt("BaseY");
            for (int y = scene.radius; y >= -scene.radius; y--) {
                BlockPos block = PlanetBodyFrame.toPlot(scene.body, new BlockPos(0, base + y, 0));
                if (!p.level().getBlockState(block).isAir()) {
                    Vec3 at = PlanetBodyFrame.toWorld(
                            scene.body, new Vec3(0.5, base + y + 1.1, 0.5));
                    TravelTeleport.move(p, at.x, at.y, at.z, 0, 90);
                    p.getAbilities().flying = false;
                    p.onUpdateAbilities();
                    p.setDeltaMovement(Vec3.ZERO);
                    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
                    p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                    p.inventoryMenu.broadcastChanges();
                    stage = 6;
                    since = now;
                    return;
                }
            }
        } else if (stage == 5 && now - since > 300L) {
            throw new IllegalStateException("Mining chunks were not acknowledged");
        } else if (stage == 6) {
            CompoundTag record = DiscoveryData.get(p).record(DiscoveryData.asteroid(seed));
            // A "Last" value newer than the optical scan's shows that the native terrain scan
            // updated the same record.
            if (record.getLong("Last") > firstObserved) {
                require(record.getString("Name").equals("Aurora Wanderer"), "terrain rescan kept name");
                if (RING) {
                    var scene = AsteroidScenes.get(seed);
                    int base = scene.body.getUserDataTag().getInt("BaseY");
                    boolean mined = false;
                    // In ring mode, the first solid block in the column at x=1 is destroyed
                    // without drops to prove that the asteroid has mineable terrain.
                    for (int y = scene.radius; y >= -scene.radius; y--) {
                        BlockPos block = PlanetBodyFrame.toPlot(scene.body, new BlockPos(1, base + y, 0));
                        if (!p.level().getBlockState(block).isAir()) {
                            require(p.serverLevel().destroyBlock(block, false), "mine ring asteroid voxel");
                            require(p.level().getBlockState(block).isAir(), "mined voxel removed");
                            mined = true;
                            break;
                        }
                    }
                    require(mined, "ring contains real mineable blocks");
                }
                require(record.getCompound("Scan").getString("BodyType").equals(RING ? "asteroid" : "meteoroid"),
                        "promotion kept classification");
                since = now;
                stage = 7;
            } else if (now - since > 220L) {
                throw new IllegalStateException("Native terrain scan failed: ready=" + AsteroidTravel.ready(p)
                        + " hit=" + DiscoveryService.terrain(p));
            }
        } else if (stage == 7 && stageTicks > 45) {
            AsteroidTravel.leave(p, "Fixture transfer");
            var old = AsteroidCatalog.find(data, 0, rockId, seed);
            // A positive id shows that the rock was promoted into the impact cloud, whose fragment
            // can then be moved.
            require(old != null && old.id() > 0, "native promotion");
            var cloud = data.impacts(old.system());
            var f = cloud.fragment(old.id());
            // The fragment is added to system 1 with a fixed state before it is removed from its
            // old cloud; setDirty marks the change for saving.
            require(data.impacts(1).receiveFragment(f,
                    CollisionPhysics.state(f.state().mass(), new Vec3(10, 5, 2), new Vec3(1.0E-3, 0, 0)),
                    data.seconds()), "fixture transfer");
            cloud.removeFragment(f.id());
            data.setDirty();
            CompoundTag track = RockDiscovery.tracking(p);
            // The tracker must report the new system while the origin keeps birth system 0.
            require(track.getInt("System") == 1, "live tracker found same rock in new system");
            require(track.getCompound("RockOrigin").getInt("System") == 0, "birth system stays original");
            DiscoveryService.open(p, DiscoveryData.asteroid(seed));
            stage = 8;
            since = now;
        } else if (stage == 8 && stageTicks > 65) {
            var live = AsteroidCatalog.find(data, 0, rockId, seed);
            require(live != null && live.system() == 1, "transferred physical target");
            data.impacts(1).removeFragment(live.id());
            data.setDirty();
            CompoundTag track = RockDiscovery.tracking(p);
            require(!track.contains("Distance"), "no stale destination after destruction");
            DiscoveryService.detail(p, DiscoveryData.asteroid(seed));
            stage = 9;
        }
    }

    private static void begin(Minecraft mc) {
        // useItem is called directly, so use begins at once rather than waiting for input handling
        // to act on the held key.
        mc.options.keyUse.setDown(true);
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
    }

    private static void release(Minecraft mc) {
        mc.options.keyUse.setDown(false);
        // releaseUsingItem is called only while an item is in use.
        if (mc.player.isUsingItem()) {
            mc.gameMode.releaseUsingItem(mc.player);
        }
    }

    /**
     * Presses the first button whose label matches exactly, and fails if that button is disabled
     * or absent.
     */
    private static void press(DiscoveryScreen s, String name) {
        for (var c : s.children()) {
            if (c instanceof Button b && b.getMessage().getString().equals(name)) {
                require(b.active, "button enabled " + name);
                b.onPress();
                return;
            }
        }
        throw new IllegalStateException("Missing button " + name);
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Saves a screenshot under the game directory and ignores the result message.
     */
    private static void capture(Minecraft mc, String name) {
        Screenshot.grab(
                mc.gameDirectory,
                name,
                mc.getMainRenderTarget(),
                message -> {}
        );
    }

    private RockScannerClientValidation() {
    }
}
