/*
 * Runs a client-side check of the artificial gravity manipulator's models and then shows them for
 * a screenshot. tick is called repeatedly. The first counted call inspects every facing and roll
 * of the block model, the shaft model and the gravimeter casing, throwing IllegalStateException on
 * the first failed check, and then opens the Gallery screen. The 20th counted call saves a
 * screenshot, and the method reports completion once more than 40 calls have been counted. Calls
 * made before a local player and world are ready do not advance the counter.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Quaternionf;

final class GravityManipulatorArtValidation {
    /**
     * Counts calls that passed the readiness guard; shared by all phases of tick.
     */
    private static int ticks;

    static boolean tick(Minecraft mc) {
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game running when the window loses focus, so the counted ticks and the
        // screenshot still happen.
        mc.options.pauseOnLostFocus = false;
        if (ticks++ == 0) {
            BlockState base = ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR.get().defaultBlockState();
            // Covers all 24 orientations: 6 facings times 4 roll values.
            for (Direction front : Direction.values()) for (int roll = 0; roll < 4; roll++) {
                BlockState state = base.setValue(BlockStateProperties.FACING, front)
                        .setValue(MountableDeviceBlock.ROLL, roll);
                BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                check(model != mc.getModelManager().getMissingModel(), "Missing manipulator model");
                check(model.getParticleIcon().contents().name().getPath()
                        .equals("block/gravity_manipulator_case"), "Manipulator reused another instrument's casing");
                // A null side selects quads not culled by any neighbour; the fixed seed keeps
                // random model variants repeatable.
                List<BakedQuad> faces = model.getQuads(state, null, RandomSource.create(4));
                boolean core = false, bearing = false, coil = false;
                for (BakedQuad quad : faces) {
                    String mat = quad.getSprite().contents().name().getPath();
                    // Every quad must use a manipulator texture or block/oxygenator_bearing. The
                    // suffix checks below classify quads by name, so either kind of bearing
                    // texture counts as the bearing.
                    check(mat.startsWith("block/gravity_manipulator_") || mat.equals("block/oxygenator_bearing"),
                            "Unexpected or missing manipulator material");
                    if (mat.endsWith("_core")) {
                        check(quad.getDirection() == front, "Core faces the wrong direction");
                        core = true;
                    }
                    if (mat.endsWith("_bearing")) {
                        check(quad.getDirection() == front.getOpposite(), "Bearing differs from the rear shaft input");
                        bearing = true;
                    }
                    if (mat.endsWith("_coil")) {
                        // The coil must sit on the face that MountableDeviceBlock.up reports as up
                        // for this facing and roll.
                        check(quad.getDirection() == MountableDeviceBlock.up(front, roll),
                                "Top coil mounting frame is incorrect");
                        coil = true;
                    }
                }
                check((core && bearing && coil), "A manipulator panel is missing");
                // Only one side may accept a shaft, and that side is the face opposite the front.
                for (Direction side : Direction.values()) {
                    check(ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR.get().hasShaftTowards(mc.level, BlockPos.ZERO, state, side)
                            == (side == front.getOpposite()), "Manipulator has an extra shaft input");
                }
                // Pairwise test of quads facing the same way: they clash only if they lie in the
                // same plane (within 1.0e-6) and share positive area on both in-plane axes.
                for (int i = 0; i < faces.size(); i++) for (int j = i + 1; j < faces.size(); j++) {
                    BakedQuad a = faces.get(i), b = faces.get(j);
                    if (a.getDirection() != b.getDirection()) continue;
                    double[] aa = bounds(a), bb = bounds(b);
                    // Axis ordinals 0, 1 and 2 match the x, y and z layout of the array returned
                    // by bounds.
                    int axis = a.getDirection().getAxis().ordinal();
                    if (Math.abs(aa[axis] - bb[axis]) > 1.0e-6) continue;
                    boolean overlap = true;
                    for (int k = 0; k < 3; k++) {
                        // Overlap on axis k is the smaller maximum minus the larger minimum. Quads
                        // spanning 0 to 0.5 and 0.5 to 1 give 0, which only touches and is
                        // allowed.
                        if (k != axis && Math.min(aa[k + 3], bb[k + 3]) - Math.max(aa[k], bb[k]) < 1.0e-6) {
                            overlap = false;
                        }
                    }
                    check(!overlap, "Overlapping manipulator surfaces");
                }
            }
            BakedModel meter = mc.getBlockRenderer().getBlockModel(ModBlocks.GRAVIMETER.get().defaultBlockState());
            BakedModel shaft = mc.getModelManager().getModel(GravityManipulatorRenderer.SHAFT);
            check(shaft != mc.getModelManager().getMissingModel(), "Missing rotating rear shaft");
            for (BakedQuad q : shaft.getQuads(null, null, RandomSource.create())) {
                check(!q.getSprite().contents().name().getPath().contains("missing"), "Missing shaft texture");
            }
            check(meter.getParticleIcon().contents().name().getPath().equals("block/gravimeter_case"),
                    "Gravimeter art changed unexpectedly");
            mc.setScreen(new Gallery());
        }
        if (ticks == 20) {
            Screenshot.grab(mc.gameDirectory, "gravity-manipulator-comparison.png", mc.getMainRenderTarget(), m -> {});
        }
        // With the post-increment above, the 20th counted call takes the screenshot and the 41st
        // returns true.
        return ticks > 40;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private static double[] bounds(BakedQuad q) {
        double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        int[] v = q.getVertices();
        // Vertex data holds four vertices of equal stride, with position x, y and z stored as
        // float bits in each vertex's first three ints. The result is {minX, minY, minZ, maxX,
        // maxY, maxZ}.
        int stride = v.length / 4;
        for (int n = 0; n < 4; n++) for (int k = 0; k < 3; k++) {
            double x = Float.intBitsToFloat(v[n * stride + k]);
            b[k] = Math.min(b[k], x);
            b[k + 3] = Math.max(b[k + 3], x);
        }
        return b;
    }

    private static final class Gallery extends Screen {
        Gallery() {
            super(Component.literal("ARTIFICIAL GRAVITY MANIPULATOR"));
        }

        /**
         * Not a pause screen, so the client keeps ticking and the tick counter advances while it
         * is open.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF11111D);
            g.drawCenteredString(font, title, width / 2, 22, 0xFFE1CEFF);
            List<BlockState> states = List.of(ModBlocks.GRAVIMETER.get().defaultBlockState(),
                    ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR.get().defaultBlockState(),
                    ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR.get().defaultBlockState());
            String[] captions = {"Gravimeter / wire powered", "Manipulator / field core", "Manipulator / rear shaft"};
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            PoseStack pose = g.pose();
            // One size for all three blocks, limited by the height or by each column's share of
            // the width.
            float scale = Math.min(height * 0.46F, width * 0.22F);
            for (int i = 0; i < 3; i++) {
                // Columns are centred at 18, 50 and 82 percent of the width.
                float center = width * (0.18F + i * 0.32F);
                pose.pushPose();
                pose.translate(center, height * 0.72F, 150.0F);
                // Negative y flips GUI y-down to block y-up.
                pose.scale(scale, -scale, scale);
                // The third column uses its own yaw, so it shows a different side than the other
                // two.
                pose.mulPose(new Quaternionf().rotateX(0.32F).rotateY(i == 2 ? 0.7F : 3.7615929F));
                // Moves the block's horizontal centre onto the pivot so the rotation turns it in
                // place.
                pose.translate(-0.5, 0.0, -0.5);
                minecraft.getBlockRenderer().renderSingleBlock(states.get(i), pose, buffers,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                // Only the manipulator columns add a transient block entity spun at speed 64, so
                // its renderer draws the moving parts; the gravimeter column shows its block model
                // alone.
                if (i > 0) {
                    ArtificialGravityManipulatorBlockEntity be = new ArtificialGravityManipulatorBlockEntity(
                            BlockPos.ZERO, states.get(i));
                    be.setLevel(minecraft.level);
                    be.setSpeed(64.0F);
                    minecraft.getBlockEntityRenderDispatcher().getRenderer(be).render(be, partial, pose, buffers,
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                }
                pose.popPose();
                // Flushes this column's geometry before its caption is drawn.
                buffers.endBatch();
                g.drawCenteredString(font, captions[i], (int) center, height - 42, 0xFFBFC0D7);
            }
            g.drawCenteredString(font, "Rear view: clockwise allows gravity / anticlockwise suppresses gravity",
                    width / 2, height - 20, 0xFFC6B4DC);
        }
    }
}
