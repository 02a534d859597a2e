/*
 * Runs a staged end-to-end check of the flight assist from the client tick. The client thread
 * hands each setup step to the integrated server thread, and the volatile flags, position and
 * failure pass results back between the two threads. On the server, setup moves the player to
 * Luna, pastes the missile blueprint as a ship and mounts an assist block on it. It then checks
 * target selection, telemetry, save and load, and the planned ETA, and finally sets ready and
 * verified. After that the client runs library recovery, opens a preview screen, samples the
 * hologram for four target kinds and takes screenshots. It finishes with the thruster lighting and
 * scanner checks, and the scanner result becomes the return value.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.FastLandingValidation;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaternionf;
import org.joml.Vector3d;

final class FlightAssistValidation {
    /**
     * ticks counts client calls that got past the player check; stage is the server-side setup
     * step; moon stays -1 until the Luna entry is found.
     */
    private static int ticks, stage, moon = -1;
    /**
     * Read by the client thread and written on the server thread. busy blocks a second setup
     * dispatch while one is queued, ready stops dispatching, and verified opens the final checks.
     */
    private static volatile boolean busy, ready, verified;
    private static volatile BlockPos position;
    /**
     * Set by the server task on any throwable, then rethrown on the next client call together with
     * the stage it failed in.
     */
    private static volatile Throwable failure;
    private static ServerSubLevel ship;
    private static BlockPos motor;
    /**
     * Holds game time during server stages 1 to 3, and a client tick count once stage 3 and the
     * library check reset it.
     */
    private static long start;
    private static boolean libraryChecked, lightsChecked;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Flight assist fixture stage " + stage, failure);
        if (mc.player == null || !ClientHugeWorld.local()) return false;
        // Keeps the game from pausing when the window loses focus, so the server keeps advancing
        // the fixture.
        mc.options.pauseOnLostFocus = false;
        // Gives up after 1800 counted client ticks.
        if (++ticks > 1800) throw new IllegalStateException("Flight assist fixture timed out");
        // While the server has not finished, one setup step is queued at a time; each queued step
        // advances at most one stage, so progress needs many client ticks.
        if (!busy && !ready) {
            busy = true;
            mc.getSingleplayerServer().execute(() -> {
                try {
                    // Looks up the server-side player that matches the local client player by
                    // UUID.
                    setup(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    // Cleared in finally so the next client tick can queue another step even after
                    // a failure.
                    busy = false;
                }
            });
        }
        // Waits until the assist block entity at the mounted position is visible on the client.
        if (!ready || position == null || !(mc.level.getBlockEntity(position)
                instanceof AstralFlightAssistBlockEntity be)) return false;
        if (!libraryChecked) {
            boolean selected = LibraryRecoveryValidation.tick(mc);
            if (!selected) return false;
            libraryChecked = true;
            // Restarts the sample schedule from the moment library recovery passes.
            start = ticks;
        }
        // Reopens the preview if any other screen replaced it, up to the point where the lighting
        // check completes.
        if (!lightsChecked && !(mc.screen instanceof Preview)) mc.setScreen(new Preview(be));
        int elapsed = ticks - (int) start;
        // The samples come 45 ticks apart, and each falls inside one kind window of Preview.kind:
        // 50 gives planet, 95 comet, 140 black hole and 185 beacon.
        if (elapsed == 50 || elapsed == 95 || elapsed == 140 || elapsed == 185) {
            Preview preview = (Preview) mc.screen;
            FlightAssistHologram renderer = (FlightAssistHologram)
                    mc.getBlockEntityRenderDispatcher().getRenderer(be);
            // Each sample needs at least 20 hull cells, at least 6 target faces and exactly 5
            // readouts from the last render.
            if (renderer.renderedCells() < 20 || renderer.renderedTargetFaces() < 6
                    || renderer.readouts().size() != 5)
                throw new IllegalStateException("Incomplete real hull/target/telemetry: "
                        + renderer.renderedCells() + " / " + renderer.renderedTargetFaces()
                        + " / " + renderer.readouts());
            if (elapsed == 50 && preview.kind().equals("planet")) {
                PlanetTerrainAtlas.validateHologramFiltering(0);
                // Only the planet sample checks that every target face used the surveyed planet
                // atlas, with exactly 1536 textured faces expected.
                if (renderer.renderedTexturedFaces() != 1536)
                    throw new IllegalStateException("Hologram did not use native planet surface atlas: "
                            + renderer.renderedTexturedFaces());
                StellarAscent.LOGGER.info("DETAILED HOLOGRAM PASSED: all {} target faces use actual surveyed planetary textures",
                        renderer.renderedTexturedFaces());
            }
            // Writes a screenshot per target kind into the game directory, for example
            // assist-hologram-black hole.png; try-with-resources frees the native image.
            try (NativeImage picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                picture.writeToFile(mc.gameDirectory.toPath()
                        .resolve("assist-hologram-" + preview.kind() + ".png"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            StellarAscent.LOGGER.info("ASSIST HOLOGRAM SAMPLE: cells={} target={} faces={} readouts={}",
                    renderer.renderedCells(), preview.kind(), renderer.renderedTargetFaces(),
                    renderer.readouts());
        }
        // Starts once the server reports verified and 210 ticks have passed, which is after the
        // last sample at 185.
        if (verified && elapsed > 210) {
            if (!lightsChecked) {
                if (!ThrusterLightingValidation.tick(mc, position)) return false;
                lightsChecked = true;
            }
            return ScannerBodyValidation.tick(mc);
        }
        return false;
    }

    private static void setup(ServerPlayer p) throws Exception {
        if (stage == 0) {
            // Stage 0 waits for 50 counted client ticks; orElseThrow fails the fixture if no
            // registry entry is named Luna.
            if (ticks < 50) return;
            stage = 1;
            moon = UniverseRegistry.entries().stream()
                    .filter(e -> e.spec().name().equals("Luna")).findFirst().orElseThrow().planet();
            StellarAscent.LOGGER.info("MISSILE MOON FIXTURE: planet={} kind={} name={} airless={}",
                    moon, UniverseRegistry.entry(moon).spec().kind(), UniverseRegistry.entry(moon).spec().name(),
                    PlanetEnvironment.of(UniverseRegistry.entry(moon).spec()).airless());
            HugeWorldRuntime.spawn(p, moon);
            return;
        }
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        // Later stages wait until the player's habitat is the moon and the first client frame's
        // surface body is also the moon.
        if (h == null || h.planet() != moon || ClientHugeWorld.frame(1) == null ||
                ClientHugeWorld.frame(1).patch().surface().body() != moon) return;
        ServerLevel level = p.serverLevel();
        if (stage == 1) {
            if (ticks < 100) return;
            // Switches to creative flight looking 70 degrees down, so the player hovers above the
            // paste site.
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.setXRot(70);
            p.setYRot(0);
            BlockPos source = h.plot(h.source(p.position()).offset(8, 3, 0));
            MountingValidation.verify(p, source);
            MountingValidation.models(Minecraft.getInstance());
            // Paste the checked-in missile blueprint as the test craft.
            CompoundTag blueprint = ContraptionBlueprint.decode(
                    Files.readAllBytes(Path.of("validation/missile-1.nbt")));
            ContraptionCopies.Placement placement = ContraptionCopies.placement(p, blueprint, 0);
            // The first sub-level the paste returns is taken as the ship.
            ship = (ServerSubLevel) ContraptionCopies.paste(p, blueprint, placement).getFirst();
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            // A forced loading ticket keeps the ship loaded for the rest of the fixture.
            container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks())
                for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                    if (be instanceof AbstractThrusterBlockEntity engine) {
                        // Put every thruster under scripted control with zero input.
                        engine.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
                        engine.setDigitalInput(0);
                        StellarAscent.LOGGER.info("MISSILE NATIVE NOZZLE: shape={}",
                                engine.getBlockState().getShape(level, engine.getBlockPos()).bounds());
                    }
            BoundingBox3ic bounds = ship.getPlot().getBoundingBox();
            // The assist block sits one above the ship's top at the centre of its x and z span,
            // using integer division; for example minX 10 and maxX 15 give x 12.
            position = new BlockPos((bounds.minX() + bounds.maxX()) / 2, bounds.maxY() + 1,
                    (bounds.minZ() + bounds.maxZ()) / 2);
            level.setBlock(position, ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), 3);
            // The bounding box and mass data are rebuilt so the new block is counted in the ship's
            // physics.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            // Mark the destination as discovered so it can be targeted.
            var destination = UniverseRegistry.entry(0);
            // Records planet index 0 as an observed planet for this player, so it can be chosen as
            // the assist target.
            DiscoveryData.get(p).observe(DiscoveryData.body(destination.spec().id()), "planet",
                    destination.spec().name(), new CompoundTag(), p.getUUID(), "Fixture", level.getGameTime());
            AstralFlightAssistBlockEntity a = (AstralFlightAssistBlockEntity) level.getBlockEntity(position);
            a.progressOwner(p.getUUID());
            a.targetPlanet(0);
            // Stage 2 runs after 45 more game ticks.
            start = level.getGameTime();
            stage = 2;
        } else if (stage == 2 && level.getGameTime() - start >= 45) {
            AstralFlightAssistBlockEntity a = (AstralFlightAssistBlockEntity) level.getBlockEntity(position);
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            // Stop the ship so any velocity after the step comes from target selection.
            handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).negate(),
                    handle.getAngularVelocity(new Vector3d()).negate());
            // After the velocities are zeroed, one assist step with a target selected must leave
            // both linear and angular velocity at or below 1e-7.
            AstralFlightAssist.step(a, ship, handle);
            if (handle.getLinearVelocity(new Vector3d()).length() > 1.0E-7d
                    || handle.getAngularVelocity(new Vector3d()).length() > 1.0E-7d)
                throw new IllegalStateException("Target selection accelerated a stationary moon craft");
            if (!a.assisting()) throw new IllegalStateException("Selected assist is inactive: pressure="
                    + HugeShipPhysics.pressure(ship) + " frame=" + SpaceNavigation.frame(ship)
                    + " target=" + a.targetPlanet());
            // Check that client telemetry and a save/load round trip keep the state.
            CompoundTag packet = a.getUpdateTag(level.registryAccess());
            // The client update tag must carry the same NavSpeed as the live speed.
            if (packet.getDouble("NavSpeed") != a.speed())
                throw new IllegalStateException("Ship telemetry overwrote kinetic RPM");
            CompoundTag save = a.saveWithoutMetadata(level.registryAccess());
            // A fresh block entity loaded from the save must keep target planet 0.
            AstralFlightAssistBlockEntity restored = new AstralFlightAssistBlockEntity(position, a.getBlockState());
            restored.loadAdditional(save, level.registryAccess());
            if (restored.targetPlanet() != 0) throw new IllegalStateException("Kinetic migration lost target");
            a.autopilot(true);
            a.estimatedArrival(123.4d);
            a.visual(true, new Vector3d(1, 0, 0), 7000, 50);
            // After the guidance state changes, the ETA must stay at 123.4 both in the live value
            // and in the ArrivalSeconds update tag.
            if (a.etaSeconds() != 123.4d
                    || a.getUpdateTag(level.registryAccess()).getDouble("ArrivalSeconds") != 123.4d)
                throw new IllegalStateException("Navigation overwrote its planned ETA before synchronizing");
            // Autopilot is turned off again so stage 3 can check that saving a target does not
            // leave it armed.
            a.autopilot(false);
            StellarAscent.LOGGER.info("PLANNED ETA SYNC PASSED: live navigation updates retain the full guidance estimate in client telemetry");
            FastLandingValidation.run(level);
            StellarAscent.LOGGER.info("MISSILE MOON / KINETIC ASSIST PASSED: real missile-1 blueprint, full footprint placement, no shaft required, selected Aster with zero injected force; native and early fast-landing regression complete");
            start = level.getGameTime();
            stage = 3;
        } else if (stage == 3 && level.getGameTime() - start > 30) {
            AstralFlightAssistBlockEntity a = (AstralFlightAssistBlockEntity) level.getBlockEntity(position);
            if (a.autopilot()) throw new IllegalStateException("Saving a target armed autopilot");
            verified = true;
            // Setting ready stops further setup dispatch, and start moves to client ticks for the
            // client phase.
            ready = true;
            start = ticks;
            stage = 4;
        }
    }

    /**
     * Screen that draws the assist block and its hologram with fixed synthetic telemetry, cycling
     * through target kinds over time.
     */
    private static final class Preview extends Screen {
        final AstralFlightAssistBlockEntity be;
        Preview(AstralFlightAssistBlockEntity be) { super(Component.literal("ASTRAL FLIGHT ASSIST / ACTUAL MISSILE + DESTINATION")); this.be = be; }
        String kind() {
            int t = ticks - (int) start;
            // Maps client ticks since start to the target kind: below 75 is planet, below 120
            // comet, below 165 black hole, and anything later beacon.
            return t < 75 ? "planet" : t < 120 ? "comet" : t < 165 ? "black hole" : "beacon";
        }
        /**
         * Not a pause screen, so the integrated server keeps ticking while the preview is open.
         */
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int mx, int my, float partial) {
            g.fill(0, 0, width, height, 0xFF061621);
            g.drawCenteredString(font, title, width / 2, 13, 0xFF91FFF3);
            // Each frame the block entity's own update tag is overwritten with fixed range,
            // heading and target values, then loaded back, so the hologram always shows the
            // current kind.
            CompoundTag tag = be.getUpdateTag(minecraft.level.registryAccess());
            tag.putString("PilotStatus", "READY");
            tag.putBoolean("Assisting", true);
            tag.putDouble("Range", 7000);
            tag.putDouble("Remaining", 6200);
            tag.putDouble("StartRange", 10000);
            tag.putDouble("Closing", 50);
            tag.putDouble("DX", 1); tag.putDouble("DY", 0); tag.putDouble("DZ", 0);
            tag.putDouble("MX", 35); tag.putDouble("MY", 0); tag.putDouble("MZ", 35);
            tag.putDouble("Heading", 135); tag.putDouble("Pitch", 0);
            tag.putString("TargetKind", kind());
            tag.putString("TargetName", kind().equals("planet") ? "Aster"
                    : kind().equals("beacon") ? "Home beacon" : kind().equals("comet") ? "Ice comet" : "Black hole");
            tag.putLong("TargetSeed", 42);
            // Only the planet kind links a preview planet, index 0; the other kinds pass -1.
            tag.putInt("PreviewPlanet", kind().equals("planet") ? 0 : -1);
            be.loadAdditional(tag, minecraft.level.registryAccess());
            be.telemetry(new Vector3d(35, 0, 35), 135, 0, 6200,
                    kind(), tag.getString("TargetName"), 42, tag.getInt("PreviewPlanet"));

            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(width * 0.50d, height * 0.85d, 200);
            // Scales to whichever is smaller, a fifth of the width or 0.32 of the height; for
            // example an 854 by 480 screen gives min(170.8, 153.6) = 153.6.
            float scale = Math.min(width / 5.0f, height * 0.32f);
            // The y scale is negated because GUI y grows downward while the block model's y grows
            // upward.
            pose.scale(scale, -scale, scale);
            Quaternionf view = new Quaternionf().rotateX(0.25f).rotateY(2.8415928f);
            pose.mulPose(view);
            // Moves the unit block so its centre sits on the rotated origin.
            pose.translate(-0.5d, 0, -0.5d);
            minecraft.getBlockRenderer().renderSingleBlock(be.getBlockState(), pose, buffers,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            FlightAssistHologram renderer = (FlightAssistHologram) minecraft.getBlockEntityRenderDispatcher().getRenderer(be);
            // The hologram is drawn with the same view rotation as the block.
            renderer.preview(be, partial, pose, buffers, view);
            // Flushes the batched buffers before the pose is popped.
            buffers.endBatch();
            pose.popPose();
            g.drawCenteredString(font, "Wired typewriter autopilot | save target, then engage",
                    width / 2, height - 13, 0xFF83B4C4);
        }
    }

    /**
     * Static-only holder with no instances.
     */
    private FlightAssistValidation() {}
}
