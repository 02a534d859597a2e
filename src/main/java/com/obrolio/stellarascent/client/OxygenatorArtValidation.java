/*
 * Walks a placed oxygenator through a fixed sequence of states on the integrated server and checks
 * each one, while the client previews the block and takes screenshots. tick runs on the client
 * every frame it is called. It hands at most one owner task at a time to the server thread and
 * rethrows any failure that task records. owner advances the shared stage counter through setup,
 * clockwise collection, anticlockwise dispersal, stopped drive, rejected front power and rejected
 * top power. Once the server sets done, tick checks the picked-up item model and reports success
 * by returning true.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.OxygenatorValidation;
import com.simibubi.create.AllBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.fluids.FluidStack;

/** Runs the oxygenator through its placement, power and fill states on the integrated server and checks each one. */
final class OxygenatorArtValidation {
    /**
     * Stage values are 0 for setup, 1 for collecting, 3 for dispersing, 4 for stopped, 5 for front
     * power and 6 for top power; 2 is skipped. The server thread writes it and the client thread
     * reads it, which is why it is volatile.
     */
    private static volatile int stage;
    /**
     * Counts only the client ticks that pass the player and world guards; it drives the 1600-tick
     * timeout and the stage-0 start delay.
     */
    private static int ticks;
    /**
     * Client ticks since the stage last changed; every stage wait in owner is measured against
     * this.
     */
    private static int age;
    /**
     * Holds the stage that age refers to; starting at -1 forces a reset on the first counted tick.
     */
    private static int observed = -1;
    /**
     * True from the moment a server task is queued until it finishes, so at most one owner call is
     * ever outstanding.
     */
    private static volatile boolean busy;
    private static volatile boolean done;
    /**
     * Carries a throwable from the server thread to the client thread, where tick rethrows it with
     * the current stage.
     */
    private static volatile Throwable failure;
    private static BlockPos position;
    private static GasMachine preview;
    /**
     * Stored air at the end of collection; stage 3 must finish below it.
     */
    private static int collected;
    /**
     * Stored air first seen after the drive reaches zero speed; -1 means it has not been recorded
     * yet.
     */
    private static int stopped = -1;
    /**
     * Filled in stage 4 with the block entity's saved data, then read by the final item-model
     * check.
     */
    private static volatile ItemStack saved = ItemStack.EMPTY;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Oxygenator fixture stage " + stage, failure);
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Turns off focus pausing so the integrated server keeps ticking when the window is not
        // focused.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1_600) throw new IllegalStateException("Oxygenator timeout " + stage);
        if (observed != stage) { observed = stage; age = 0; } else age++;
        // Once the client sees the block entity, it becomes the preview; models is run again each
        // time the gallery has to be reopened.
        if (position != null && mc.level.getBlockEntity(position) instanceof GasMachine be) {
            preview = be;
            if (!(mc.screen instanceof Gallery)) { models(mc); mc.setScreen(new Gallery()); }
        }
        // Takes one screenshot per stage (1, 3 and 4) when that stage is 35 ticks old.
        if (preview != null && age == 35 && (stage == 1 || stage == 3 || stage == 4))
            capture(mc, stage == 1 ? "oxygenator-collecting.png" : stage == 3 ? "oxygenator-dispersing.png" : "oxygenator-stopped.png");
        if (done) {
            // Different baked model objects for a plain item and the saved item show that the
            // item's model overrides react to the stored air.
            net.minecraft.client.resources.model.BakedModel empty = mc.getItemRenderer().getModel(new ItemStack(OxygenContent.OXYGENATOR.get()), mc.level, mc.player, 0);
            net.minecraft.client.resources.model.BakedModel filled = mc.getItemRenderer().getModel(saved, mc.level, mc.player, 0);
            check(empty != filled, "Picked-up oxygenator did not show stored-air level");
            StellarAscent.LOGGER.info("OXYGENATOR ART PASSED: all six facing states, rear-only Create connection, actual clockwise motor collection and anticlockwise dispersal, stopped drive, rejected front/top power, mounted fan/shaft frames and picked-up fill model");
            return true;
        }
        // The UUID is captured here so the server thread looks up its own ServerPlayer. Because
        // busy is cleared in finally, a failed task still lets tick report the failure on the next
        // call.
        if (busy) return false; busy = true; java.util.UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Throwable t) { failure = t; }
            finally { busy = false; }
        });
        return false;
    }

    /**
     * Runs on the server thread, and each call moves at most one stage forward; it returns quietly
     * until both the player and the habitat exist.
     */
    private static void owner(ServerPlayer player) {
        if (player == null) return;
        ServerLevel level = player.serverLevel();
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        if (habitat == null) return;
        if (stage == 0) {
            // Waits at least 40 counted ticks and then for a game time that is a multiple of 20.
            if (ticks < 40 || level.getGameTime() % 20L != 0L) return;
            OxygenatorValidation.run(level);
            // The test block goes on the habitat plot of the point three blocks above the source
            // of the player's position.
            BlockPos origin = habitat.source(player.position()).above(3);
            position = habitat.plot(origin);
            level.setBlock(position, OxygenContent.OXYGENATOR.get().defaultBlockState(), 3);
            GasMachine be = (GasMachine) level.getBlockEntity(position);
            // Starts from 16,000 units of air so stage 1 can look for a rise and stage 3 for a
            // fall.
            be.air.setFluid(new FluidStack(OxygenContent.AIR.get(), 16_000));
            // Each facing is tested on a detached GasMachine. For example, NORTH has a negative
            // axis direction (step -1), so setSpeed(-64 * -1) = 64 must read as dispersing and -64
            // as collecting; for SOUTH (step +1), -64 must disperse.
            for (Direction front : Direction.values()) {
                BlockState state = be.getBlockState().setValue(OxygenContent.GasBlock.FACING, front);
                OxygenContent.GasBlock block = (OxygenContent.GasBlock) OxygenContent.OXYGENATOR.get();
                check(block.getRotationAxis(state) == front.getAxis(), "Shaft axis differs from back face");
                for (Direction side : Direction.values())
                    check(block.hasShaftTowards(level, position, state, side) == (side == front.getOpposite()), "Oxygenator accepts a shaft on an extra face");
                GasMachine test = new GasMachine(position, state);
                test.setSpeed(-64 * front.getAxisDirection().getStep());
                check(test.dispersing(), "Anticlockwise mounting sign is incorrect");
                test.setSpeed(64 * front.getAxisDirection().getStep());
                check(test.collecting(), "Clockwise mounting sign is incorrect");
            }
            // Drives the block with a creative motor one block south, facing north, at 64 rpm.
            motor(level, position.south(), Direction.NORTH, 64); stage = 1;
        } else {
            GasMachine be = (GasMachine) level.getBlockEntity(position);
            if (stage == 1) {
                if (age == 25) StellarAscent.LOGGER.info("OXYGENATOR DRIVE: raw={} clockwise={} stored={} source={}", be.getSpeed(), be.clockwiseSpeed(), be.air.getFluidAmount(), be.source);
                // After 70 ticks the block must be collecting, its recorded source must be the
                // rear motor, and its stored air must exceed the starting 16,000.
                if (age > 70) {
                    check(be.collecting() && position.south().equals(be.source), "Rear motor did not drive collection");
                    check(be.air.getFluidAmount() > 16_000, "Clockwise rotation failed to collect atmospheric air");
                    // Reverses the same motor in place, which keeps its block entity, and jumps
                    // straight to stage 3.
                    collected = be.air.getFluidAmount(); motor(level, position.south(), Direction.NORTH, -64); stage = 3;
                }
            } else if (stage == 3 && age > 95) {
                // After 95 ticks of reversed drive, the stored air must have fallen below the
                // amount recorded at the end of collection.
                check(be.dispersing() && be.air.getFluidAmount() < collected, "Reversing the actual motor did not disperse stored air");
                motor(level, position.south(), Direction.NORTH, 0); stage = 4;
            } else if (stage == 4) {
                // The timing of this stage only counts once the speed reaches zero, and stopped is
                // recorded just once.
                if (be.getSpeed() != 0) return; if (stopped < 0) stopped = be.air.getFluidAmount();
                if (age > 65) {
                    check(be.air.getFluidAmount() == stopped, "Stopped oxygenator consumed storage");
                    // Copies the block entity data into an item stack for the check that tick runs
                    // at done.
                    saved = new ItemStack(OxygenContent.OXYGENATOR.get()); be.saveToItem(saved, level.registryAccess());
                    // Moves the motor from the rear to the front face, which must not transmit
                    // power.
                    level.removeBlock(position.south(), false); motor(level, position.north(), Direction.SOUTH, 64);
                    stage = 5; }
            } else if (stage == 5 && age > 30) {
                // After 30 ticks the front motor must have left the speed at zero.
                check(be.getSpeed() == 0, "Front face accepted rotational power");
                level.removeBlock(position.north(), false); motor(level, position.above(), Direction.DOWN, 64);
                stage = 6; }
            else if (stage == 6 && age > 30) {
                check(be.getSpeed() == 0, "Top face accepted rotational power");
                // Setting done ends server work; the next client tick runs the item check and
                // returns true.
                level.removeBlock(position.above(), false); done = true;
            }
        }
    }

    /**
     * Replaces the block only when the state differs, so an existing motor keeps its block entity
     * and only its generated speed changes; a negative rpm reverses it and 0 stops it.
     */
    private static void motor(ServerLevel level, BlockPos pos, Direction facing, int rpm) {
        BlockState state = AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(BlockStateProperties.FACING, facing);
        if (!level.getBlockState(pos).equals(state)) level.setBlock(pos, state, 3);
        com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity motor = (com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity) level.getBlockEntity(pos);
        motor.generatedSpeed.setValue(rpm);
    }

    /**
     * Checks the baked model of every possible oxygenator block state: it must not be the missing
     * model, no sprite may be a missing texture, and there must be a bearing quad facing the back.
     */
    private static void models(Minecraft mc) {
        for (BlockState state : OxygenContent.OXYGENATOR.get().getStateDefinition().getPossibleStates()) {
            net.minecraft.client.resources.model.BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            check(model != mc.getModelManager().getMissingModel(), "Missing oxygenator mount");
            Direction front = state.getValue(OxygenContent.GasBlock.FACING), back = front.getOpposite();
            boolean bearing = false;
            // Uses the side-less quads with a fixed seed, so the checks come out the same on every
            // run.
            for (net.minecraft.client.renderer.block.model.BakedQuad quad : model.getQuads(state, null, net.minecraft.util.RandomSource.create(3))) {
                check(!quad.getSprite().contents().name().getPath().contains("missing"), "Missing oxygenator material");
                if (quad.getSprite().contents().name().getPath().equals("block/oxygenator_bearing")) {
                    check(quad.getDirection() == back, "Bearing is not on the real back input"); bearing = true;
                }
            }
            check(bearing, "Missing mechanical bearing");
            // The renderer's frame must turn model +Z onto the back face; for front NORTH the back
            // is SOUTH, whose step is (0, 0, 1).
            org.joml.Vector3f axis = OxygenatorRenderer.frame(state).transform(new org.joml.Vector3f(0, 0, 1));
            check(axis.distance(back.step()) < 1e-05, "Rendered shaft frame is not the back face");
        }
        // The standalone shaft and fan models must be registered and must not be empty.
        for (ModelResourceLocation key : java.util.List.of(OxygenatorRenderer.SHAFT, OxygenatorRenderer.FAN)) {
            net.minecraft.client.resources.model.BakedModel model = mc.getModelManager().getModel(key);
            check(model != mc.getModelManager().getMissingModel() && !model.getQuads(null, null, net.minecraft.util.RandomSource.create()).isEmpty(), "Missing rotating part");
        }
        net.minecraft.client.resources.model.BakedModel shaft = mc.getModelManager().getModel(OxygenatorRenderer.SHAFT);
        for (net.minecraft.client.renderer.block.model.BakedQuad q : shaft.getQuads(null, null, net.minecraft.util.RandomSource.create())) {
            // Each quad packs four vertices of v.length / 4 ints each, with x, y and z first, so
            // index i * stride + 2 holds the raw bits of z.
            int[] v = q.getVertices();
            // z of each of the four vertices must stay behind the front plane
            for (int i = 0; i < 4; i++) check(Float.intBitsToFloat(v[i * (v.length / 4) + 2]) >= 0.836875, "Rendered shaft protrudes through the front of the block");
        }
    }

    /**
     * On the server thread, a failed check is caught in tick's task and stored in failure.
     */
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Saves the main render target under the game directory with the given name and ignores the
     * result message.
     */
    private static void capture(Minecraft mc, String name) { net.minecraft.client.Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {}); }

    /**
     * Full-screen preview of the live block entity; because it does not pause the game, the stages
     * keep advancing while it is open.
     */
    private static final class Gallery extends net.minecraft.client.gui.screens.Screen {
        Gallery() { super(Component.literal("OXYGENATOR / REAR DRIVE")); }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(net.minecraft.client.gui.GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF091A21); g.drawCenteredString(font, title, width / 2, 20, 0xFFCEE9EB);
            // The block is scaled to the smaller of a third of the width and 48% of the height.
            var pose = g.pose(); var buffers = minecraft.renderBuffers().bufferSource(); float scale = Math.min(width * .33f, height * .48f);
            // Centres two views at 27% and 73% of the width; the negative y scale flips model
            // space to match the GUI's downward y axis.
            for (int i = 0; i < 2; i++) { float cx = width * (i == 0 ? .27f : .73f); pose.pushPose(); pose.translate(cx, height * .67f, 150); pose.scale(scale, -scale, scale);
                pose.mulPose(new org.joml.Quaternionf().rotateX(.25f).rotateY(i == 0 ? 3.5915928f : .6f)); pose.translate(-.5, 0, -.5);
                // 0xF000F0 is full packed block and sky light. The static block model is drawn
                // first, then the block entity renderer adds the spinning parts.
                minecraft.getBlockRenderer().renderSingleBlock(preview.getBlockState(), pose, buffers, 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                minecraft.getBlockEntityRenderDispatcher().getRenderer(preview).render(preview, partial, pose, buffers, 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                // Flushes the buffered geometry after each view.
                pose.popPose(); buffers.endBatch(); g.drawCenteredString(font, i == 0 ? "Front vent / air storage" : "Back / single shaft connection", (int) cx, height - 46, 0xFFB1CAD3); }
            // The status line follows the preview's current direction of drive.
            g.drawCenteredString(font, preview.collecting() ? "Clockwise / collecting air" : preview.dispersing() ? "Anticlockwise / dispersing air" : "Drive stopped", width / 2, height - 20, 0xFF80DCC7);
        }
    }
}
