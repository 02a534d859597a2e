/*
 * Runs an end-to-end check of the speedometer across the client and the integrated server,
 * advancing through a stage counter one client tick at a time. Client work, such as clicking the
 * real settings screen, watching the renderer in a preview screen and taking screenshots, happens
 * in tick. World edits and assertions run in owner, queued onto the server thread one task at a
 * time. The threads share the volatile stage and flag fields, and a server failure is stored and
 * rethrown on the next client tick. The stages are: 0 setup, 1 and 3 GUI saves, 2 and 4 powered
 * rendering, 5 wire cut and wrench pickup, then model checks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.DirectionalDeviceBlock;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.SolarPanelBlock;
import com.obrolio.stellarascent.world.SolarPanelBlockEntity;
import com.obrolio.stellarascent.world.SpaceSpeedometerBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.navigation.NavigationControls;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Quaternionf;

/** Real GUI and held-wrench fixture for the compact Space Speedometer. */
final class SpeedometerValidation {

    /**
     * Client ticks counted once the fixture is active; past 1200 the run fails as a timeout.
     */
    private static int ticks;
    /**
     * Client ticks spent in the current stage, reset whenever observed lags behind stage. The
     * server checks also read it as a settle delay.
     */
    private static int age;
    private static int observed;
    /**
     * The volatile fields are written on one thread and read on the other: the server sets most of
     * them, and the client also advances stage in stages 1 and 3.
     */
    private static volatile int stage;
    /**
     * Set while a server task is queued, so at most one owner call is pending at a time.
     */
    private static volatile boolean busy;
    private static volatile boolean done;
    private static volatile boolean advancedSeen;
    private static volatile boolean basicSeen;
    private static volatile boolean offSeen;
    private static volatile Throwable failure;
    private static BlockPos position;
    private static BlockPos connectorPos;
    private static BlockPos sourcePos;
    private static BlockPos sourceConnector;
    /**
     * Game time at placement; stage 2 waits 30 game ticks past it before confirming that the
     * unwired meter stays off.
     */
    private static long placedAt;
    /**
     * Set once the wire is made, so the stage 2 wiring runs only once.
     */
    private static boolean connected;

    /**
     * Returns false while still running and true once every check has passed, and throws on
     * failure or timeout. Does nothing until a player exists in the local huge world and no
     * universe entry is underway.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Speedometer fixture stage " + stage, failure);
        }
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) {
            return false;
        }
        // Keeps ticks flowing when the window loses focus, so a pause menu cannot stall the run.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1200) {
            throw new IllegalStateException("Speedometer fixture timeout " + stage);
        }
        if (observed != stage) {
            observed = stage;
            age = 0;
        } else age++;

        // Waits 10 ticks so the screen can lay out, then toggles the mode, sets the slider and
        // presses Done. Done is the second button because the slider is not a Button, which leaves
        // toggle, Done and Cancel in the order they were added.
        if (stage == 1 || stage == 3) {
            if (mc.screen instanceof SpeedometerScreen screen && age > 10) {
                screenshot(mc, "speedometer-settings-" + stage + ".png");
                var buttons = screen.children().stream()
                        .filter(Button.class::isInstance).map(Button.class::cast).toList();
                check(buttons.size() == 3, "Settings buttons missing");
                click(screen, buttons.getFirst().getX() + 10,
                        buttons.getFirst().getY() + 8);
                var slider = (AbstractSliderButton) screen.children().stream()
                        .filter(AbstractSliderButton.class::isInstance)
                        .map(AbstractSliderButton.class::cast).findFirst().orElseThrow();
                // The first save sets 75% opacity; the second drags the slider
                // to the end for a fully transparent background.
                click(screen, slider.getX() + 4 + (slider.getWidth() - 8)
                        * (stage == 1 ? 0.25 : 1.0), slider.getY() + 8);
                click(screen, buttons.get(1).getX() + 10, buttons.get(1).getY() + 8);
                // Stage 1 moves to 2 and stage 3 to 4; the server side of the next stage waits
                // until the saved values appear on the meter.
                stage = stage == 1 ? 2 : 4;
                age = 0;
            }
        }
        // Reads only the client block entity. The renderer's line count shows which hologram
        // layout was drawn: 8 lines in vector mode, 2 in basic mode and none when unpowered.
        if (position != null && mc.level.getBlockEntity(position) instanceof SpaceSpeedometerBlockEntity meter) {
            if (stage == 2 || stage == 4 || stage == 5) {
                // Replaces the preview screen if a different block entity instance now sits at the
                // position.
                if (!(mc.screen instanceof Gallery gallery) || gallery.meter != meter) {
                    mc.setScreen(new Gallery(meter));
                }
                var renderer = (SpaceSpeedometerClient)
                        mc.getBlockEntityRenderDispatcher().getRenderer(meter);
                if (stage == 2 && meter.powered() && meter.vectorMode()
                        && meter.backgroundOpacity() == 75
                        && renderer.renderedLines().size() == 8) advancedSeen = true;
                if (stage == 4 && meter.powered() && !meter.vectorMode()
                        && meter.backgroundOpacity() == 0
                        && renderer.renderedLines().size() == 2) basicSeen = true;
                if (stage == 5 && !meter.powered() && renderer.renderedLines().isEmpty()) {
                    offSeen = true;
                }
                // Takes one screenshot per rendering stage, 30 ticks into the stage.
                if (age == 30) screenshot(mc, "speedometer-"
                        + (stage == 2 ? "advanced" : stage == 4 ? "transparent" : "offline") + ".png");
            }
        }
        if (done) {
            check(advancedSeen && basicSeen && offSeen, "A hologram state was not rendered");
            models(mc);
            StellarAscent.LOGGER.info(
                    "SPACE SPEEDOMETER PASSED: actual powered copper wire, redstone-only rejection, GUI save packets, advanced/basic holograms, persisted opacity, upright placement, 24 frames, wrench pickup, measurements stop and hologram disappears on wire loss");
            return true;
        }
        // Queues the next server step. The player is looked up by id on the server thread so that
        // the server-side player object is used.
        if (!busy && !done) {
            busy = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable error) {
                    failure = error;
                } finally {
                    // Cleared even after a failure so the tick loop is not blocked; the stored
                    // failure then ends the run on the next tick.
                    busy = false;
                }
            });
        }
        return false;
    }

    /**
     * Runs on the server thread and returns without change until both the player and the habitat
     * exist. Each call does at most one stage's work, and most stages return early until the
     * expected meter state has arrived.
     */
    private static void owner(ServerPlayer p) throws Exception {
        if (p == null) return;
        ServerLevel level = p.serverLevel();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (h == null) return;
        if (stage == 0) {
            // Waits 60 client ticks before setup.
            if (ticks < 60) return;
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            BlockPos source = h.source(p.position()).above(1);
            position = h.plot(source);
            level.setBlock(position.below(), Blocks.STONE.defaultBlockState(), 3);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPACE_SPEEDOMETER.get()));
            DirectionalDeviceBlock block = (DirectionalDeviceBlock) ModBlocks.SPACE_SPEEDOMETER.get();
            // Placing against the top face of the stone must give an upright state from each of
            // four player yaws: the derived up must be UP and the facing must be horizontal.
            for (float yaw : new float[]{0, 90, 180, 270}) {
                p.setYRot(yaw);
                var context = new BlockPlaceContext(new UseOnContext(p, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(position.below()), Direction.UP, position.below(), false)));
                BlockState state = block.getStateForPlacement(context);
                check(MountableDeviceBlock.up(state.getValue(BlockStateProperties.FACING),
                        state.getValue(MountableDeviceBlock.ROLL)) == Direction.UP
                        && state.getValue(BlockStateProperties.FACING).getAxis()
                        != Direction.Axis.Y, "Top placement is not upright");
            }
            level.setBlock(position, block.defaultBlockState(), 3);
            var meter = (SpaceSpeedometerBlockEntity) level.getBlockEntity(position);
            check(!meter.powered(), "Unpowered meter is projecting");
            placedAt = level.getGameTime();
            connectorPos = position.above();
            sourcePos = position.east(3);
            sourceConnector = sourcePos.above();
            var connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(
                    "create_new_age:electrical_connector"));
            check(connector != Blocks.AIR, "Native connector missing");
            // Puts connectors, both facing up, on top of the meter and on top of the source; they
            // stay unwired until stage 2.
            for (BlockPos at : List.of(connectorPos, sourceConnector)) {
                level.setBlock(at, connector.defaultBlockState()
                        .setValue(BlockStateProperties.FACING, Direction.UP), 3);
            }
            // Two solar panels with restored energy act as the power source beneath the source
            // connector.
            for (BlockPos at : List.of(sourcePos, sourcePos.south())) {
                level.setBlock(at, ((SolarPanelBlock) ModBlocks.SOLAR_PANEL.get())
                        .defaultBlockState(), 3);
                ((SolarPanelBlockEntity) level.getBlockEntity(at)).energy.restore(200);
            }
            // A redstone block beside the meter must not power it; only the wire connection
            // counts.
            level.setBlock(position.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            meter.refreshPower();
            check(!meter.powered(), "Redstone bypassed live wire requirement");

            // A tag holding only the mode flag must load with opacity 18, so a missing opacity key
            // yields 18. The appearance is then reset to basic with that opacity.
            CompoundTag old = new CompoundTag();
            old.putBoolean("VectorMode", true);
            meter.loadAdditional(old, level.registryAccess());
            check(meter.vectorMode() && meter.backgroundOpacity() == 18,
                    "Legacy settings migration failed");
            meter.appearance(false, 18);

            // With an empty hand, the real right-click handler must cancel the event, which is its
            // signal that the settings screen was opened.
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            var hit = new BlockHitResult(Vec3.atCenterOf(position), Direction.NORTH, position, false);
            var openGui = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, position, hit);
            NavigationControls.click(openGui);
            check(openGui.isCanceled(), "Actual right-click did not open settings");
            stage = 1;
            return;
        }

        var meter = (SpaceSpeedometerBlockEntity) level.getBlockEntity(position);
        if (meter == null) return;
        // Waits until the stage 1 save reaches the server, then checks that a save/load round trip
        // into a fresh block entity keeps it.
        if (stage == 2) {
            if (!meter.vectorMode() || meter.backgroundOpacity() != 75) return;
            var copy = new SpaceSpeedometerBlockEntity(position, meter.getBlockState());
            copy.loadAdditional(meter.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
            check(copy.vectorMode() && copy.backgroundOpacity() == 75, "Settings did not survive save/load");
            // Wires once. After the 30-tick settle, the two connectors are joined with the wire
            // type named COPPER, found by reflection, and the redstone block is removed so only
            // the wire can power the meter.
            if (!connected) {
                if (level.getGameTime() - placedAt < 30) return;
                check(!meter.powered(), "Unconnected wire or redstone powers speedometer");
                var type = Class.forName("org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector");
                var wire = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType");
                Object copper = Arrays.stream(wire.getEnumConstants())
                        .filter(value -> value.toString().equals("COPPER")).findFirst().orElseThrow();
                type.getMethod("connect", type, wire)
                        .invoke(level.getBlockEntity(connectorPos),
                                level.getBlockEntity(sourceConnector), copper);
                level.removeBlock(position.east(), false);
                connected = true;
                return;
            }
            if (!meter.powered()) return;
            // Reopens the settings screen only after the client has seen the advanced hologram and
            // the stage has run for more than 45 ticks.
            if (advancedSeen && age > 45) {
                NavigationControls.open(p, position);
                stage = 3;
            }
            return;
        }
        if (stage == 4) {
            if (meter.vectorMode() || meter.backgroundOpacity() != 0) return;
            if (basicSeen && age > 45) {
                // A total above 1 shows that the powered meter measured motion.
                check(meter.total() > 1, "Powered meter did not measure motion relative to space");
                // Sends requests straight to the handler: an unknown mode word and an opacity of
                // 101 must each leave the basic, 0 settings untouched.
                NavigationControls.receive(p, new NavigationRequest(position, 13, "bad", 100));
                check(!meter.vectorMode() && meter.backgroundOpacity() == 0,
                        "Malformed appearance request changed settings");
                NavigationControls.receive(p, new NavigationRequest(position, 13, "advanced", 101));
                check(!meter.vectorMode() && meter.backgroundOpacity() == 0,
                        "Invalid opacity was accepted");
                // Removing the source connector cuts the wire; refreshPower makes the meter
                // re-evaluate power at once instead of waiting.
                level.removeBlock(sourceConnector, false);
                meter.refreshPower();
                check(!meter.powered(), "Wire cut left hologram powered");
                stage = 5;
            }
            return;
        }
        // Stage 5 finishes only after the client has shown the empty hologram for more than 45
        // ticks; every reading must then be zero.
        if (stage != 5 || !offSeen || age <= 45) return;
        check(meter.total() == 0 && meter.x() == 0 && meter.y() == 0 && meter.z() == 0,
                "Unpowered speedometer continued functioning");

        var wrench = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:wrench")));
        p.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        var hit = new BlockHitResult(Vec3.atCenterOf(position), Direction.EAST, position, false);
        var context = new UseOnContext(p, InteractionHand.MAIN_HAND, hit);
        BlockState before = meter.getBlockState();
        // A plain wrench use must rotate the block while keeping the same block entity and its
        // opacity. A sneaking use must remove the block and put an item carrying its block entity
        // data, including opacity 0, into the inventory.
        wrench.getItem().useOn(context);
        check(level.getBlockEntity(position) == meter && !meter.getBlockState().equals(before)
                && meter.backgroundOpacity() == 0, "Wrench lost settings or did not rotate");
        p.setShiftKeyDown(true);
        wrench.getItem().useOn(context);
        p.setShiftKeyDown(false);
        check(level.getBlockState(position).isAir(), "Wrench pickup failed");
        var picked = p.getInventory().items.stream()
                .filter(stack -> stack.is(ModItems.SPACE_SPEEDOMETER.get())).findFirst().orElseThrow();
        check(picked.get(DataComponents.BLOCK_ENTITY_DATA) != null
                && picked.get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getInt("BackgroundOpacity") == 0,
                "Wrench pickup lost appearance");
        // Read by the client tick, which then runs the model checks and reports success.
        done = true;
    }

    /**
     * Checks each possible block state's baked model: it must not be the missing model, must use
     * the case texture as its particle icon, and must have a screen quad facing FACING and an
     * emitter quad facing the state's derived up. The collision shape must be neither empty nor a
     * full cube.
     */
    private static void models(Minecraft mc) {
        for (BlockState state : ((Block) ModBlocks.SPACE_SPEEDOMETER.get()).getStateDefinition().getPossibleStates()) {
            var model = mc.getBlockRenderer().getBlockModel(state);
            check(model != mc.getModelManager().getMissingModel()
                            && model.getParticleIcon().contents().name().getPath()
                            .equals("block/speedometer_case"),
                    "Missing unique speedometer model");
            Direction up = MountableDeviceBlock.up(state.getValue(BlockStateProperties.FACING),
                    state.getValue(MountableDeviceBlock.ROLL));
            boolean front = false;
            boolean emitter = false;
            var directions = new ArrayList<Direction>();
            // null fetches the quads that are not tied to a face, and the six directions add the
            // face-culled ones, so every quad is scanned. The fixed seed keeps quad selection
            // repeatable.
            directions.add(null);
            directions.addAll(List.of(Direction.values()));
            for (Direction side : directions)
                for (var quad : model.getQuads(state, side, RandomSource.create(3L))) {
                    String material = quad.getSprite().contents().name().getPath();
                    if (material.equals("block/speedometer_screen")) {
                        check(quad.getDirection() == state.getValue(BlockStateProperties.FACING),
                                "Screen facing differs from render frame");
                        front = true;
                    }
                    if (material.equals("block/speedometer_emitter")) {
                        check(quad.getDirection() == up,
                                "Emitter top differs from render frame");
                        emitter = true;
                    }
                }
            check(front && emitter, "Model is missing front or emitter");
            var shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            check(!shape.isEmpty() && !Block.isShapeFullBlock(shape), "Model has full-cube collision");
        }
    }

    /**
     * The press must be accepted, and the release follows so that a slider drag ends.
     */
    private static void click(Screen screen, double x, double y) {
        check(screen.mouseClicked(x, y, 0), "GUI did not accept mouse click");
        screen.mouseReleased(x, y, 0);
    }

    private static void screenshot(Minecraft mc, String name) {
        // Saves under the game directory and ignores the chat message callback.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), component -> {});
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Full-screen preview that draws the meter's block model and its block entity renderer into
     * the GUI, so the renderer builds the hologram that stage 2, 4 and 5 inspect and screenshot.
     */
    private static final class Gallery extends Screen {
        private final SpaceSpeedometerBlockEntity meter;

        Gallery(SpaceSpeedometerBlockEntity meter) {
            super(Component.literal("SPACE SPEEDOMETER"));
            this.meter = meter;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            graphics.fill(0, 0, width, height, 0xFF07141D);
            graphics.drawCenteredString(font, title, width / 2, 18, 0xFFC6F3EF);
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            PoseStack pose = graphics.pose();
            // Scale follows window height. The negative y scale flips the model upright because
            // GUI y grows downward, and the last translate centers the block on the pivot.
            float scale = height * 0.38F;
            pose.pushPose();
            pose.translate(width * .50D, height * .76D, 150D);
            pose.scale(scale, -scale, scale);
            pose.mulPose(new Quaternionf().rotateX(.15F).rotateY(2.8415928F));
            pose.translate(-.5D, 0D, -.5D);
            minecraft.getBlockRenderer().renderSingleBlock(meter.getBlockState(), pose,
                    buffers, 15728880, OverlayTexture.NO_OVERLAY);
            BlockEntityRenderer<SpaceSpeedometerBlockEntity> renderer =
                    minecraft.getBlockEntityRenderDispatcher().getRenderer(meter);
            renderer.render(meter, delta, pose, buffers, 15728880, OverlayTexture.NO_OVERLAY);
            pose.popPose();
            // Flushes the batched block and hologram geometry before the caption text is drawn.
            buffers.endBatch();
            // The caption states the condition each screenshot is meant to show: advanced,
            // transparent basic or unpowered.
            graphics.drawCenteredString(font, meter.powered()
                    ? (meter.vectorMode() ? "Advanced readings / background 25% transparent"
                    : "Basic speed / fully transparent background")
                    : "Wire power off / projector stopped", width / 2, height - 35, 0xFFA5C6C9);
        }
    }
}
