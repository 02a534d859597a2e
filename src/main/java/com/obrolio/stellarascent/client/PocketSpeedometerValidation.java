/*
 * Runs as a client-driven, staged live test of the pocket speedometer. On each client tick it
 * compares the meter's displayed reading with a server-side expected speed, and it queues one
 * `owner` call at a time onto the integrated server. `owner` changes the world and writes
 * `expected` and `stage`, while the client thread keeps `age` and the per-phase flags; the
 * volatile fields are how the two threads see each other's writes. Stages advance 0, 1, 2, 6, 3,
 * 4, 5. Stage 5 sets `done`, and the next client tick then requires every phase flag and the
 * movement flag before it reports success.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.PlayerSpaceSpeed;
import com.obrolio.stellarascent.world.PlayerSpeedMotion;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.SpaceBuilderVelocity;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Live integration fixture: packets, accepted player movement, native craft, and screen texture. */
final class PocketSpeedometerValidation {
    /**
     * Counts client ticks that got past the startup guards; above 3000 the run fails with a
     * timeout, and stage 0 also waits until it reaches 70.
     */
    private static int ticks;
    /**
     * Current phase; only `owner` on the server thread writes it, and the client thread reads it.
     */
    private static volatile int stage;
    /**
     * `busy` is true from queuing an `owner` call until that call finishes, so at most one server
     * task is pending; `done` is set by the server when stage 5 completes.
     */
    private static volatile boolean busy, done;
    /**
     * Holds whatever `owner` threw on the server thread; the next client tick rethrows it wrapped
     * with the current stage.
     */
    private static volatile Throwable failure;
    /**
     * Speed in blocks per second that the client reading must match for the current stage.
     */
    private static volatile double expected;
    private static ServerSubLevel ship;
    /**
     * Set by the client thread when a reading matched `expected` during the matching stage;
     * `owner` reads them to decide when to leave a stage.
     */
    private static volatile boolean planetShown, shipShown, transitShown, zeroShown, vacuumShown;
    private static volatile boolean movementObserved;
    /**
     * Client ticks since `stage` last changed; the fixed offsets below and the server-side exit
     * conditions are all measured against it.
     */
    private static volatile int age;
    private static int observedStage;
    /**
     * Game time at dismount; stage 6 waits 20 game ticks from here.
     */
    private static long unseatedTick;

    /**
     * Returns false while waiting or still running and true once every phase passed; throws when a
     * server failure was captured or the timeout is hit.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Pocket fixture stage " + stage, failure);
        }
        // Ticks before a player exists and the client universe is active are not counted toward
        // the timeout.
        if (mc.player == null || !ClientUniverse.active() || ClientUniverse.entering()) {
            return false;
        }
        // Keeps the game from pausing when the window loses focus, so the run can proceed
        // unattended.
        mc.options.pauseOnLostFocus = false;

        if (++ticks > 3000) {
            throw new IllegalStateException("Pocket speed fixture timeout stage " + stage);
        }
        // A stage change resets `age` to 0 so each stage's scripted offsets restart.
        if (observedStage != stage) {
            observedStage = stage;
            age = 0;
        } else {
            age++;
        }
        if (stage == 1 && age == 20) {
            // Exercise the player's accepted control path while measuring the server speed readout.
            mc.setScreen(null);
            mc.options.keyUp.setDown(true);
        }
        // Releasing forward at age 45 closes the window that `owner` watches for movement (ages 23
        // to 45).
        if (stage == 1 && age == 45) {
            mc.options.keyUp.setDown(false);
        }

        if (stage > 0) {
            double shown = PocketSpeedometerClient.reading();
            // Tolerance is the larger of 0.5 and 0.2% of `expected`; for 1,234,567 that is about
            // 2,469 blocks/s, for 100 it is 0.5.
            if (Double.isFinite(shown)
                    && Math.abs(shown - expected) < Math.max(0.5, expected * 0.002)) {
                if (stage == 1) {
                    planetShown = true;
                }
                if (stage == 2) {
                    shipShown = true;
                }
                if (stage == 3) {
                    transitShown = true;
                }
                if (stage == 4) {
                    // Assigned rather than latched, so the flag reflects the latest matching
                    // reading and only holds if that reading is also below 1 block/s.
                    zeroShown = shown < 1.0;
                }
                if (stage == 5) {
                    vacuumShown = true;
                }
            }
            // First-person hand shot: close open screens and level the pitch so the held meters are in view.
            if (stage <= 3 && age == 35) {
                mc.setScreen(null);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                mc.player.setXRot(0f);
            }
            // The shot is taken 25 ticks after the camera is set, and before the Gallery opens at
            // 65.
            if (stage <= 3 && age == 60) {
                screenshot(mc, "pocket-speed-hand-" + stage + ".png");
            }
            // Stage 4 skips the hand shot and only opens the Gallery at age 20 and captures it at
            // 50; stage 5 takes no screenshots.
            if (stage <= 3 && age == 65 || stage == 4 && age == 20) {
                mc.setScreen(new Gallery());
            }
            if (stage <= 3 && age == 80 || stage == 4 && age == 50) {
                screenshot(mc, "pocket-speed-screen-" + stage + ".png");
            }
        }
        if (done) {
            check(planetShown && shipShown && transitShown && zeroShown && vacuumShown && movementObserved,
                    "Client missed a live speed phase: " + planetShown + " / " + shipShown + " / "
                            + transitShown + " / " + zeroShown + " / " + vacuumShown + " movement="
                            + movementObserved);
            StellarAscent.LOGGER.info("POCKET SPEEDOMETER PASSED: live actual packets, accepted creative movement, "
                    + "orbit/spin, seated native craft, 1,234,567 blocks/s with parked entity, "
                    + "stopping, terrain-free vacuum, first-person/offhand/inventory texture rendering");
            return true;
        }
        // The server player is looked up by UUID inside the task; `finally` clears `busy` even on
        // failure, and the next tick then throws the stored failure.
        if (!busy) {
            busy = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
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
     * Runs on the server thread; a missing player makes the call a no-op, and the next client tick
     * queues another.
     */
    private static void owner(ServerPlayer p) throws Exception {
        if (p == null) {
            return;
        }
        ServerLevel level = p.serverLevel();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        // Matches the window in which the client holds the forward key; relative motion above 0.25
        // counts as accepted player movement.
        if (stage == 1 && age > 22 && age < 46
                && PlayerSpeedMotion.relative(p, Vec3.ZERO).length() > .25) {
            movementObserved = true;
        }
        if (stage == 0) {
            // Setup waits for at least 70 counted ticks and a habitat for the player.
            if (ticks < 70 || h == null) {
                return;
            }
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            SpaceData settings = SpaceData.load(p);
            settings.spaceFlyEnabled = false;
            settings.save(p);
            // Both hands get a named meter so the first-person shots show main hand and offhand.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack meter = new ItemStack(ModItems.POCKET_SPEEDOMETER.get());
                meter.set(DataComponents.CUSTOM_NAME, Component.literal("Live flight speed"));
                p.setItemInHand(hand, meter);
            }
            p.inventoryMenu.broadcastChanges();
            // Zeroing the player's own motion leaves only frame or orbital motion in the sample,
            // which must still exceed 1 block/s.
            p.setDeltaMovement(Vec3.ZERO);
            expected = PlayerSpaceSpeed.sample(p);
            check(expected > 1.0, "Stationary surface player lost orbital velocity");
            stage = 1;
        } else if (stage == 1 && age >= 100 && planetShown && movementObserved) {
            if (h == null) {
                return;
            }
            BlockPos pos = h.plot(h.source(p.position()).above(40));
            // The assembler block is looked up by id, and its `getStickyFacing` (invoked with a
            // null receiver) and `assembleOrDisassemble` are called by reflection.
            Block assemblerBlock = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:physics_assembler"));
            var state = assemblerBlock.defaultBlockState();
            level.setBlock(pos, state, 2, 0);
            Direction facing = (Direction) assemblerBlock.getClass().getMethod("getStickyFacing", BlockState.class)
                    .invoke(null, state);
            // The stone block on the sticky face is the content the assembler turns into a craft.
            level.setBlock(pos.relative(facing), Blocks.STONE.defaultBlockState(), 2, 0);
            var assembler = level.getBlockEntity(pos);
            var container = SubLevelContainer.getContainer(level);
            // Existing sub-level ids are recorded first so the one created by assembly can be
            // found; `orElseThrow` fails the run if none appeared.
            HashSet<UUID> ids = new HashSet<>();
            for (var body : container.getAllSubLevels()) {
                ids.add(body.getUniqueId());
            }
            assembler.getClass().getMethod("assembleOrDisassemble").invoke(assembler);
            ship = container.getAllSubLevels().stream().filter(s -> !ids.contains(s.getUniqueId()))
                    .map(s -> (ServerSubLevel) s).findFirst().orElseThrow();
            var tag = ship.getUserDataTag() == null ? new CompoundTag() : ship.getUserDataTag();
            // Tags the craft with the habitat id under the `StellarHugeShipWindow` key.
            tag.putUUID("StellarHugeShipWindow", h.id());
            ship.setUserDataTag(tag);
            BoundingBox3ic bounds = ship.getPlot().getBoundingBox();
            // Places the seat one block above the craft's top at its minimum x/z corner, then
            // refreshes bounds and mass before seating the player.
            BlockPos seat = new BlockPos(bounds.minX(), bounds.maxY() + 1, bounds.minZ());
            level.setBlock(seat, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:red_seat")).defaultBlockState(), 2, 0);
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1f);
            SeatBlock.sitDown(level, seat, p);
            check(HugeShipPhysics.ridden(p) == ship, "Seat is not on native craft");
            stage = 2;
        }

        // Separate from the chain above, so this also runs in the same call that finished seating.
        if (stage == 2) {
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            // Adding target minus current sets the net velocities to exactly (40, 12, -30) linear
            // and (0, 0.4, 0) angular on every call.
            handle.addLinearAndAngularVelocity(
                    new Vector3d(40, 12, -30).sub(handle.getLinearVelocity(new Vector3d())),
                    new Vector3d(0, 0.4, 0).sub(handle.getAngularVelocity(new Vector3d())));
            p.setDeltaMovement(Vec3.ZERO);
            expected = PlayerSpaceSpeed.sample(p);
            // Independent check: the seat's world point is moved by the craft pose, and its
            // velocity is taken as w × (point − centre) + v; the relative tolerance is 1e-5.
            Vector3d point = ship.logicalPose().transformPosition(
                    new Vector3d(p.getVehicle().getX(), p.getVehicle().getY(), p.getVehicle().getZ()));
            Vector3d w = handle.getAngularVelocity(new Vector3d());
            Vector3d pointVelocity = new Vector3d(w)
                    .cross(new Vector3d(point).sub(ship.logicalPose().position()))
                    .add(handle.getLinearVelocity(new Vector3d()));
            double independent = HugeShipPhysics.inertialMotion(ship, point, pointVelocity, w).velocity().length();
            check(Math.abs(expected - independent) < Math.max(.001, independent * .00001),
                    "Seated point motion differs from native inertial sensor: " + expected + " / " + independent);
            // Goes through stage 6, not straight to 3, so the dismount settles first.
            if (age >= 100 && shipShown) {
                p.stopRiding();
                unseatedTick = level.getGameTime();
                // Give the dismount time to settle before the transit stage starts.
                stage = 6;
            }
        } else if (stage == 6) {
            if (level.getGameTime() - unseatedTick < 20) {
                return;
            }
            UniverseTravel.depart(p);
            UniverseTravel.resetDrive(p);
            // The stored velocity is 1,234,567 blocks/s divided by blocks per AU, so converting
            // back gives exactly the `expected` set below; `send` pushes the state to the client.
            UniverseTravel.storeAsteroidPosition(p, new Vec3(10, 10, 10), new Vec3(1234567.0 / UniverseTravel.blocksPerAU(p), 0, 0));
            UniverseService.send(p);
            expected = 1234567.0;
            stage = 3;
        } else if (stage == 3) {
            expected = PlayerSpaceSpeed.sample(p);
            // The player's own delta motion must stay under 1 while the sampled speed stays above
            // 1,200,000.
            check(expected > 1_200_000 && p.getDeltaMovement().length() < 1, "Parked transit entity lost astronomical speed");
            if (age >= 100 && transitShown) {
                // Zero velocity; stage 4 then replaces `expected` with a fresh sample on every
                // call.
                UniverseTravel.storeAsteroidPosition(p, new Vec3(10, 10, 10), Vec3.ZERO);
                UniverseService.send(p);
                expected = 0;
                stage = 4;
            }
        } else if (stage == 4) {
            expected = PlayerSpaceSpeed.sample(p);
            // Stage 5 also needs the player to be in a construction frame.
            if (age >= 70 && zeroShown && HugeWorldRuntime.constructionFrame(p)) {
                stage = 5;
            }
        } else if (stage == 5) {
            // Waits for a portal window for the player's frame before reporting any velocity.
            var window = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
            if (window == null) {
                return;
            }
            p.setDeltaMovement(Vec3.ZERO);
            SpaceBuilderVelocity.report(p, window.id(), new Vec3(300, 40, -15));
            UniverseRegistry.Entry entry = UniverseRegistry.entry(window.planet());
            // Recomputes the speed from its parts: body orbital velocity at the current game time,
            // plus the reported velocity converted to AU, plus frame angular velocity × radius
            // from the body centre, plus transport velocity, then scaled to blocks per second.
            OrbitalGravity.State orbit = UniverseSavedData.get(level)
                    .bodyNow(entry.system(), entry.body(), level.getGameTime());
            var frame = window.frame();
            Vector3d radius = frame.sceneToAU(new Vector3d(p.getX(), p.getY(), p.getZ()))
                    .sub(new Vector3d(orbit.x(), orbit.y(), orbit.z()));
            Vector3d relative = frame.relativeVelocityToAU(new Vector3d(300, 40, -15));
            Vec3 absolute = CollisionPhysics.velocity(orbit)
                    .add(relative.x, relative.y, relative.z)
                    .add(HugeWorldRuntime.frameAngularVelocity(p).cross(new Vec3(radius.x, radius.y, radius.z)))
                    .add(HugeWorldRuntime.transportVelocity(p));
            expected = absolute.length() * UniverseTravel.blocksPerAU(p);
            // Relative tolerance is 1e-9 with a floor of 0.001.
            check(Math.abs(PlayerSpaceSpeed.sample(p) - expected) < Math.max(.001, expected * .000000001),
                    "Terrain-free vacuum lost physical frame velocity");
            if (age > 30 && vacuumShown) {
                done = true;
            }
        }
    }

    /**
     * On the server thread this exception is caught into `failure`; on the client thread it
     * propagates straight out of `tick`.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    private static void screenshot(Minecraft mc, String name) {
        // Saves the main render target under the game directory; the result message is ignored.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), component -> {
        });
    }

    /**
     * Non-pausing screen that draws the meter item large, with the current reading below it.
     */
    private static final class Gallery extends Screen {
        Gallery() {
            super(Component.literal("POCKET SPEEDOMETER / LIVE INERTIAL SPEED"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF07121C);
            g.drawCenteredString(font, title, width / 2, 20, 0xFF8CE5DB);
            // The item draws at 16 px, so it is scaled to 66% of the screen height; at a height of
            // 480, size is 316.8 and scale is 19.8, centred horizontally 55 px from the top.
            float size = height * .66f;
            float scale = size / 16f;
            g.pose().pushPose();
            g.pose().translate((width - size) / 2f, 55f, 0);
            g.pose().scale(scale, scale, scale);
            g.renderItem(new ItemStack(ModItems.POCKET_SPEEDOMETER.get()), 0, 0);
            g.pose().popPose();
            g.drawCenteredString(font, "Server speed: "
                    + PocketSpeedReadout.format(PocketSpeedometerClient.reading())
                    + " blocks/second", width / 2, height - 28, 0xFFB8D7DB);
        }
    }
}
