/*
 * Runs a scripted in-game check of the wire-powered radio instruments (signal satellite, asteroid
 * surveyor and space speedometer) from the client tick loop of a single-player world. Each client
 * tick, tick queues one call of owner on the integrated server thread. On its first pass, owner
 * builds a fixture next to the player. After that it moves through a numbered stage sequence,
 * asserting the power and link states and then changing one wire or block. Static fields share
 * positions and progress between the two threads. The volatile flags and failure pass results back
 * to the client, which shows a Gallery screen, takes screenshots and finally checks block models.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.SurveyorConnection;
import com.obrolio.stellarascent.world.AsteroidSurveyorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.SatelliteBlockEntity;
import com.obrolio.stellarascent.world.SolarPanelBlockEntity;
import com.obrolio.stellarascent.world.SpaceSpeedometerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Holds only static state, so one run at a time is tracked per game session.
 */
final class RadioInstrumentsValidation {
    /**
     * ticks counts client ticks that got past the world-ready gate in tick; stage is the server
     * step, and the failure message in tick reports it.
     */
    private static int ticks, stage;
    /**
     * Volatile because the server task writes these and the client thread reads them. busy stops a
     * second owner call from being queued while one is pending, ready is set once the fixture
     * exists, and complete is set after the last stage.
     */
    private static volatile boolean busy, ready, complete;
    /**
     * A throwable caught on the server thread is parked here and rethrown on the client's next
     * tick.
     */
    private static volatile Throwable failure;
    private static BlockPos satPos, surveyPos, connectorA, connectorB, powerConnector, solarPos, meterPos, meterConnector, nearPos, nearConnector, nearSolar, nearPower;
    /**
     * Latches once the client-side surveyor has reported live; completion is rejected without it.
     */
    private static boolean clientLive;
    /**
     * Game time of the last stage step; owner waits until 30 game ticks have passed since it.
     */
    private static long started;

    /**
     * Returns true only once the whole sequence has passed. It returns false while still running,
     * and it throws on a server failure, a timeout or a failed client check.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Radio device validation stage " + stage, failure);
        // These early returns happen before ticks is incremented, so waiting for the world does
        // not count toward the timeout.
        if (mc.player == null || mc.level == null || ClientUniverse.entering()) return false;
        // Keeps the game running when the window loses focus, so the sequence cannot stall.
        mc.options.pauseOnLostFocus = false;
        // The 900-tick budget covers the 60-tick startup wait plus nine stages of at least 30 game
        // ticks each.
        if (++ticks > 900) throw new IllegalStateException("Radio fixture timed out");
        // busy is cleared in finally, so a failing owner call still frees the slot; the stored
        // failure then ends the run on the next tick.
        if (!busy && !complete) {
            busy = true;
            mc.getSingleplayerServer().execute(() -> {
                // The server-side player is found by the client player's UUID; owner ignores a
                // null result, and the task is simply retried next tick.
                try { owner(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())); }
                catch (Throwable t) { failure = t; } finally { busy = false; }
            });
        }
        // Pattern matching fails until both block entities have been synced to the client level,
        // so the gallery waits for them.
        if (ready && mc.level.getBlockEntity(satPos) instanceof SatelliteBlockEntity sat
                && mc.level.getBlockEntity(surveyPos) instanceof AsteroidSurveyorBlockEntity survey) {
            // Records whether the client ever observed the live state, even if later stages turn
            // it off again.
            if (survey.live()) clientLive = true;
            mc.setScreen(new Gallery(sat, survey));
            // Every 30th counted tick, a screenshot is saved whose name reflects the current live
            // state, so both offline and live images can appear during a run; the result message
            // is discarded.
            if (ticks % 30 == 0) Screenshot.grab(mc.gameDirectory,
                    "radio-instruments-" + (survey.live() ? "live" : "offline") + ".png",
                    mc.getMainRenderTarget(), message -> {});
        }
        if (complete) {
            if (!clientLive) throw new IllegalStateException("Live survey display was never synchronized to client");
            models(mc);
            StellarAscent.LOGGER.info("RADIO INSTRUMENTS PASSED: three wire-powered instruments, redstone-only rejection, satellite works without redstone, no proximity fallback, cut/reconnected wire, electrical supply loss, client states and upright placement/wrench");
            return true;
        }
        return false;
    }

    /**
     * Runs on the server thread. Stage 0 places the fixture, and each later stage asserts the
     * state left by the previous change, then makes the next change.
     */
    private static void owner(ServerPlayer p) throws Exception {
        if (p == null) return;
        ServerLevel level = p.serverLevel(); long now = level.getGameTime();
        // A missing registry id resolves to air in the block registry; stage 0 rejects that case.
        Block connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
        if (stage == 0) {
            // Reads the client tick counter, so placement waits roughly 60 client ticks after
            // entering the world.
            if (ticks < 60) return;
            require(connector != Blocks.AIR, "native connector missing");
            // Layout relative to the player: satellite 4 blocks up, surveyor 22 east of it, meter
            // 2 south and solar row starting 4 south of the surveyor, second satellite 3 east with
            // its own panel 3 north; each connector sits on the block above.
            satPos = p.blockPosition().offset(0, 4, 0); surveyPos = satPos.east(22);
            connectorA = surveyPos.above(); connectorB = satPos.above();
            solarPos = surveyPos.south(4); powerConnector = solarPos.above();
            meterPos = surveyPos.south(2); meterConnector = meterPos.above();
            nearPos = surveyPos.east(3); nearConnector = nearPos.above();
            nearSolar = nearPos.north(3); nearPower = nearSolar.above();
            level.setBlock(satPos, ModBlocks.SATELLITE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
            level.setBlock(surveyPos, ModBlocks.ASTEROID_SURVEYOR.get().defaultBlockState(), 3);
            level.setBlock(meterPos, ModBlocks.SPACE_SPEEDOMETER.get().defaultBlockState(), 3);
            // Redstone blocks beside the satellite and meter test that redstone alone does not
            // activate them.
            level.setBlock(satPos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            level.setBlock(meterPos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            level.setBlock(nearPos, ModBlocks.SATELLITE.get().defaultBlockState(), 3);
            for (BlockPos at : List.of(connectorA, connectorB, powerConnector, meterConnector, nearConnector, nearPower))
                level.setBlock(at, connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
            // Places six solar panels from solarPos southward, each charged to 200; only the first
            // carries powerConnector above it.
            for (int i = 0; i < 6; i++) {
                BlockPos at = solarPos.south(i);
                level.setBlock(at, ModBlocks.SOLAR_PANEL.get().defaultBlockState(), 3);
                ((SolarPanelBlockEntity) level.getBlockEntity(at)).energy.restore(200);
            }
            level.setBlock(nearSolar, ModBlocks.SOLAR_PANEL.get().defaultBlockState(), 3);
            ((SolarPanelBlockEntity) level.getBlockEntity(nearSolar)).energy.restore(200);
            ready = true; started = now; stage = 1; return;
        }
        ((SolarPanelBlockEntity) level.getBlockEntity(nearSolar)).energy.restore(200);
        // started is reset after each stage below, so stages are spaced by at least 30 game ticks.
        if (now - started < 30) return;
        // Casts assume the instrument blocks are still in place; no stage removes them.
        SatelliteBlockEntity sat = (SatelliteBlockEntity) level.getBlockEntity(satPos);
        AsteroidSurveyorBlockEntity survey = (AsteroidSurveyorBlockEntity) level.getBlockEntity(surveyPos);
        SpaceSpeedometerBlockEntity meter = (SpaceSpeedometerBlockEntity) level.getBlockEntity(meterPos);
        if (stage == 1) {
            require(!sat.powered() && !survey.live() && !meter.powered(),
                    "redstone or dangling connectors must not activate instruments");
            // Wires the second satellite to its own panel only, giving it power without any data
            // wire to the surveyor.
            connect(level.getBlockEntity(nearConnector), level.getBlockEntity(nearPower)); stage = 2;
        } else if (stage == 2) {
            require(((SatelliteBlockEntity) level.getBlockEntity(nearPos)).powered() && !survey.live()
                    && SurveyorConnection.satellite(survey) == null,
                    "nearby independently powered satellite must not link without data wire");
            // Adds the data wire between surveyor and satellite with no supply on that network
            // yet.
            connect(level.getBlockEntity(connectorA), level.getBlockEntity(connectorB)); stage = 3;
        } else if (stage == 3) {
            require(!sat.powered() && !survey.live() && !meter.powered()
                    && SurveyorConnection.satellite(survey) == sat, "unpowered wire must not scan");
            // Joining the supply connector and the meter to connectorA puts all three instruments
            // on one electrically fed network.
            connect(level.getBlockEntity(connectorA), level.getBlockEntity(powerConnector));
            connect(level.getBlockEntity(meterConnector), level.getBlockEntity(connectorA)); stage = 4;
        } else if (stage == 4) {
            require(sat.powered() && survey.live() && meter.powered(),
                    "electrical source did not power all three: " + survey.linkStatus());
            // The client sync tag must mark the surveyor live and visual-only and leave out the
            // scan readings.
            var packet = survey.getUpdatePacket();
            require(packet != null && packet.getTag().getBoolean("Live")
                    && packet.getTag().getBoolean("VisualOnly") && !packet.getTag().contains("Readings"),
                    "compact client state packet");
            level.removeBlock(satPos.west(), false); level.removeBlock(meterPos.east(), false); stage = 5;
        } else if (stage == 5) {
            require(sat.powered() && survey.live() && meter.powered(),
                    "redstone removal must not stop wire-powered instruments");
            level.removeBlock(connectorB, false); stage = 6;
        } else if (stage == 6) {
            // survey.power.available(now) and the meter staying powered show that the supply is
            // intact and only the satellite's data path is broken.
            require(!sat.powered() && !survey.live() && survey.power.available(now) && meter.powered(),
                    "satellite wire cut must stop data while powered meter branch remains live");
            // The replacement connector comes back without wires; stage 7 rewires it after the
            // next 30-tick wait.
            level.setBlock(connectorB, connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
            stage = 7;
        } else if (stage == 7) { connect(level.getBlockEntity(connectorA), level.getBlockEntity(connectorB)); stage = 8; }
        else if (stage == 8) {
            require(sat.powered() && survey.live() && meter.powered(), "wire reconnection failed");
            level.removeBlock(powerConnector, false); stage = 9;
        } else if (stage == 9) {
            // With the supply gone, the meter total must drop to 0.0 while the surveyor still
            // resolves the same satellite over the intact wires.
            require(!sat.powered() && !survey.live() && !meter.powered() && meter.total() == 0.0
                    && SurveyorConnection.satellite(survey) == sat,
                    "lost electrical supply must stop all instruments despite intact data wires");
            // Runs the mounting check 7 blocks north of the satellite before flagging completion
            // for the client.
            MountingValidation.verify(p, satPos.north(7)); complete = true;
        }
        started = now;
    }

    // Joins two Create: New Age connectors with a copper wire through reflection.
    private static void connect(Object a, Object b) throws Exception {
        // Classes are resolved by name at run time, so a missing class fails here with
        // ClassNotFoundException. The wire type is the enum constant whose toString is COPPER, and
        // orElseThrow ends the run if none matches.
        Class<?> type = Class.forName("org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector");
        Class<?> wire = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType");
        Object copper = Arrays.stream(wire.getEnumConstants())
                .filter(e -> e.toString().equals("COPPER")).findFirst().orElseThrow();
        type.getMethod("connect", type, wire).invoke(a, b, copper);
    }
    /**
     * Failures become IllegalStateException, which the server task stores in failure.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    /**
     * For every block state of the satellite and surveyor, checks that a non-missing model exists
     * whose particle texture path names that block's own case texture. It also checks that the
     * collision shape is non-empty, not a full cube and within the unit cube to a 0.001 tolerance;
     * for example, a box spanning 0.125 to 0.875 passes.
     */
    private static void models(Minecraft mc) {
        for (Block block : List.of(ModBlocks.SATELLITE.get(), ModBlocks.ASTEROID_SURVEYOR.get()))
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                if (model == mc.getModelManager().getMissingModel() || !model.getParticleIcon()
                        .contents().name().getPath().contains(block == ModBlocks.SATELLITE.get()
                        ? "signal_satellite_case" : "asteroid_surveyor_case"))
                    throw new IllegalStateException("Missing or shared instrument texture: " + state);
                VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                if (shape.isEmpty() || Block.isShapeFullBlock(shape) || shape.bounds().minX < -.001
                        || shape.bounds().maxX > 1.001 || shape.bounds().minY < -.001 || shape.bounds().maxY > 1.001
                        || shape.bounds().minZ < -.001 || shape.bounds().maxZ > 1.001)
                    throw new IllegalStateException("Wrong model collision bounds: " + state);
            }
    }

    /**
     * Draws both instruments side by side with their block-entity renderers, plus labels for the
     * surveyor's live state.
     */
    private static final class Gallery extends Screen {
        private final SatelliteBlockEntity sat; private final AsteroidSurveyorBlockEntity survey;
        Gallery(SatelliteBlockEntity sat, AsteroidSurveyorBlockEntity survey) {
            super(Component.literal("SIGNAL SATELLITE / ASTEROID SURVEYOR"));
            this.sat = sat; this.survey = survey;
        }
        /**
         * Not a pause screen, so the integrated server keeps ticking the stages while it is shown.
         */
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF07141D);
            g.drawCenteredString(font, title, width / 2, 18, 0xFFC6F3EF);
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            // Scale sets one block to 46% of the screen height in GUI pixels.
            PoseStack pose = g.pose(); float scale = height * 0.46f; int i = 0;
            for (var be : List.of(sat, survey)) {
                pose.pushPose();
                // The satellite is centred at 28% of the width and the surveyor at 72%, both at
                // 68% height; z 150 lifts them above the background fill.
                pose.translate(width * (i == 0 ? .28 : .72), height * .68, 150);
                // Negative y scale flips the model upright, since GUI y grows downward.
                pose.scale(scale, -scale, scale);
                pose.mulPose(new Quaternionf().rotateX(.4f).rotateY(2.8915927f));
                // Shifts the unit block so its centre sits on the origin, making the rotations
                // above turn it in place.
                pose.translate(-.5, -.5, -.5);
                minecraft.getBlockRenderer().renderSingleBlock(be.getBlockState(), pose, buffers,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                // Dynamic parts come from the block-entity renderer, which may be absent, hence
                // the null check.
                var renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer((BlockEntity) be);
                if (renderer != null) renderer.render((BlockEntity) be, partial, pose, buffers,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                pose.popPose(); i++;
            }
            // Flushes the batched block geometry before the labels, so the text draws on top.
            buffers.endBatch();
            g.drawCenteredString(font, "Dish / antenna / blue panel wings", (int) (width * .28), height - 50, 0xFF9CBACE);
            g.drawCenteredString(font, survey.live() ? "Satellite data linked / scanning" : "Satellite offline / scan stopped",
                    (int) (width * .72), height - 50, 0xFFBCCCAA);
        }
    }

    private RadioInstrumentsValidation() {}
}
