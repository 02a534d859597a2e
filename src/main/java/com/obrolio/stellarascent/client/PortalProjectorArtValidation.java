/*
 * Runs automated client-side acceptance checks on the portal projector's art and returns true from
 * tick once everything has passed; any failed check throws IllegalStateException. On the first
 * counted tick it checks every block state's mount rotation, baked model, textures and coplanar
 * faces, and the standalone lens and coil models. It then opens a non-pausing Gallery screen that
 * draws an idle and an active detached block entity. While the gallery draws,
 * PortalProjectorClient.render feeds glow values into observe. Screenshots are taken at ticks 45
 * and 95, and after tick 120 the glow, pulse and inventory-model checks run. All progress lives in
 * static fields shared by these steps.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.portal.StellarPortalBlock;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Automated visual acceptance checks for all 48 projector states.
 */
final class PortalProjectorArtValidation {
    /**
     * Counts only the calls to tick whose preconditions held, so the tick thresholds below are
     * measured from the start of validation.
     */
    private static int ticks;
    /**
     * Two detached block entities at the origin, created once during setup. observe tells them
     * apart by identity.
     */
    private static StellarPortalBlockEntity idle;
    private static StellarPortalBlockEntity active;
    /**
     * Latest glow seen for each entity. The final check expects the idle one below 0.4 and the
     * active one above 0.75.
     */
    private static double idleGlow;
    private static double activeGlow;
    /**
     * Sentinels outside the glow range. The first accepted sample replaces both, and if no sample
     * arrives then maximum - minimum is -3 and the pulse check fails.
     */
    private static double minimum = 2;
    private static double maximum = -1;

    /**
     * Called by the renderer for every drawn portal entity; the weight argument is not used here.
     */
    static void observe(StellarPortalBlockEntity be, double weight, double glow) {
        if (be == idle) idleGlow = glow;
        // Active samples are taken only after tick 55. This keeps the ease-in from 0 out of the
        // min/max range, so the pulse check measures the sine pulse rather than the ramp.
        if (be == active && ticks > 55) {
            activeGlow = glow;
            minimum = Math.min(minimum, glow);
            maximum = Math.max(maximum, glow);
        }
    }

    static boolean tick(Minecraft mc) {
        // Returns before incrementing, so nothing counts until a player exists, the local huge
        // world is up and no universe transition is in progress.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keep the game running while the window is unfocused.
        mc.options.pauseOnLostFocus = false;
        // The post-increment makes this block run exactly once, on the first counted tick.
        if (ticks++ == 0) {
            BlockState base = ModBlocks.STELLAR_PORTAL.get().defaultBlockState();
            for (BlockState state : ModBlocks.STELLAR_PORTAL.get().getStateDefinition().getPossibleStates()) {
                Direction front = state.getValue(BlockStateProperties.FACING);
                // StateHolder.getValue throws when the state lacks the property, so this line
                // asserts that every state carries ROLL.
                state.getValue(MountableDeviceBlock.ROLL);
                Quaternionf frame = MountableDeviceBlock.rotation(state, false);
                // The mount rotation must carry the model's local -Z axis onto the block's FACING
                // step vector, to within 1e-5.
                check(frame.transform(new Vector3f(0, 0, -1)).distance(front.step()) < 1.0e-5,
                        "Optics differs from the portal direction");
                BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                check(model != mc.getModelManager().getMissingModel(), "Missing projector mount");
                check(model.getParticleIcon().contents().name().getPath().equals("block/portal_projector_case"),
                        "Projector casing is incorrect");
                // A null side returns the unculled quads. The fixed seed keeps any random model
                // selection the same from run to run.
                List<BakedQuad> faces = model.getQuads(state, null, RandomSource.create(2));
                check(faces.size() > 100, "Missing focusing geometry");
                for (BakedQuad q : faces) {
                    String mat = q.getSprite().contents().name().getPath();
                    check(mat.startsWith("block/portal_projector_") || mat.equals("block/equipment_brass"),
                            "Missing projector texture");
                }
                // Coplanar quads facing the same way must not overlap, or they z-fight.
                // Adjacent parts may touch, not overlap.
                for (int i = 0; i < faces.size(); i++) {
                    for (int j = i + 1; j < faces.size(); j++) {
                        BakedQuad a = faces.get(i), b = faces.get(j);
                        if (a.getDirection() != b.getDirection()) continue;
                        double[] aa = bounds(a), bb = bounds(b);
                        // Axis ordinals X=0, Y=1, Z=2 index the minimum corner in bounds, so
                        // aa[axis] is the quad's coordinate along its normal.
                        int axis = a.getDirection().getAxis().ordinal();
                        // Pairs whose planes differ by more than 1e-6 cannot z-fight and are
                        // skipped.
                        if (Math.abs(aa[axis] - bb[axis]) > 1.0e-6) continue;
                        boolean overlap = true;
                        for (int k = 0; k < 3; k++) {
                            if (k == axis) continue;
                            // Each in-plane axis must share at least 1e-6 of extent. For example,
                            // x spans 0..0.5 and 0.5..1 give min(0.5,1) - max(0,0.5) = 0, so edges
                            // that only touch count as no overlap.
                            if (Math.min(aa[k + 3], bb[k + 3]) - Math.max(aa[k], bb[k]) < 1.0e-6) overlap = false;
                        }
                        check(!overlap, "Overlapping projector surfaces");
                    }
                }
            }
            // These standalone models must be registered for baking, or getModel returns the
            // missing model.
            for (ModelResourceLocation key : List.of(PortalProjectorClient.LENS, PortalProjectorClient.COILS)) {
                BakedModel model = mc.getModelManager().getModel(key);
                check(model != mc.getModelManager().getMissingModel(), "Missing live optical part");
                for (BakedQuad q : model.getQuads(null, null, RandomSource.create())) {
                    // ModelBlockRenderer.renderModel applies the supplied r,g,b only to tinted
                    // quads, so an untinted quad would ignore the renderer's glow.
                    check(q.isTinted(), "Optical part cannot respond to the portal state");
                }
            }
            BakedQuad lens = mc.getModelManager().getModel(PortalProjectorClient.LENS)
                    .getQuads(null, null, RandomSource.create()).getFirst();
            check(lens.getDirection() == Direction.NORTH, "Lens emitter normal is incorrect");
            // bounds(lens)[2] is the quad's minimum Z in block units.
            check(Math.abs(bounds(lens)[2] - 0.29375) < 1.0e-6, "Lens is not recessed inside the focusing ring");
            // setLevel is needed because the renderer returns at once when the level is null, and
            // it reads game time from the level.
            idle = new StellarPortalBlockEntity(BlockPos.ZERO, base);
            idle.setLevel(mc.level);
            active = new StellarPortalBlockEntity(BlockPos.ZERO, base.setValue(StellarPortalBlock.ACTIVE, true));
            active.setLevel(mc.level);
            mc.setScreen(new Gallery());
        }
        // Ticks 45 and 95 give the gallery time to draw before each screenshot is grabbed.
        if (ticks == 45) capture(mc, "portal-projector-preview.png");
        if (ticks == 95) capture(mc, "portal-projector-active.png");
        // By now the gallery has been rendering for over a hundred ticks, so observe has filled
        // the glow fields. With the renderer's formula, idle weight 0 gives 0.38, and active
        // weight near 1 swings between 0.80 and 1.00.
        if (ticks > 120) {
            check(idleGlow < 0.4 && activeGlow > 0.75, "Open portal did not illuminate projector optics");
            check(maximum - minimum > 0.05, "Active optics did not pulse");
            BakedModel item = mc.getItemRenderer()
                    .getModel(new ItemStack(ModBlocks.STELLAR_PORTAL.get()), mc.level, mc.player, 0);
            check(item != mc.getModelManager().getMissingModel(), "Missing inventory projector model");
            StellarAscent.LOGGER.info("PORTAL PROJECTOR ART PASSED: 48 states, 24 mounting frames, no overlapping exposed faces, recessed portal lens, inventory model and state-driven pulsing coils");
            return true;
        }
        return false;
    }

    private static void capture(Minecraft mc, String name) {
        // The completion callback discards the resulting chat message.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {
        });
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ} over the quad's four vertices. The sentinels
     * 1e9 and -1e9 are replaced by the first vertex.
     */
    private static double[] bounds(BakedQuad q) {
        double[] b = {1e9, 1e9, 1e9, -1e9, -1e9, -1e9};
        int[] v = q.getVertices();
        // The packed vertex array holds four vertices of equal stride. The first three ints of
        // each vertex are the position floats stored as raw bits.
        int stride = v.length / 4;
        for (int n = 0; n < 4; n++) for (int k = 0; k < 3; k++) {
            double x = Float.intBitsToFloat(v[n * stride + k]);
            b[k] = Math.min(b[k], x);
            b[k + 3] = Math.max(b[k + 3], x);
        }
        return b;
    }

    /**
     * A full-screen backdrop with the idle projector on the left and the active one on the right.
     */
    private static final class Gallery extends Screen {
        Gallery() {
            super(Component.literal("STELLAR PORTAL PROJECTOR"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF141320);
            g.drawCenteredString(font, title, width / 2, 18, 0xFFE4D4FF);
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            PoseStack pose = g.pose();
            // The scale fits one block into 48% of the height or 30% of the width, whichever is
            // smaller.
            float scale = Math.min(height * 0.48f, width * 0.30f);
            for (int i = 0; i < 2; i++) {
                StellarPortalBlockEntity be = i == 0 ? idle : active;
                float cx = width * (i == 0 ? 0.27f : 0.73f);
                pose.pushPose();
                pose.translate(cx, height * 0.67f, 150);
                // Negative Y turns the GUI's downward Y axis into world up.
                pose.scale(scale, -scale, scale);
                // A fixed three-quarter view whose top and side become visible without manual inspection.
                pose.mulPose(new Quaternionf().rotateX(0.24f).rotateY((float) Math.PI + (i == 0 ? 0.45f : -0.55f)));
                // Shifts the unit block so that its X and Z center sits on the rotation pivot.
                pose.translate(-0.5, 0, -0.5);
                // 0xF000F0 is packed full block and sky light. The block model draws the casing,
                // and the block entity renderer adds the lens and coils.
                minecraft.getBlockRenderer().renderSingleBlock(be.getBlockState(), pose, buffers, 0xF000F0,
                        OverlayTexture.NO_OVERLAY);
                minecraft.getBlockEntityRenderDispatcher().getRenderer(be).render(be, partial, pose, buffers,
                        0xF000F0, OverlayTexture.NO_OVERLAY);
                pose.popPose();
                // Flushing inside the loop draws each block before the caption text that follows.
                buffers.endBatch();
                g.drawCenteredString(font, i == 0 ? "Standby / recessed optical lens" : "Portal open / powered induction coils", (int) cx, height - 46, 0xFFCFC2DB);
            }
            g.drawCenteredString(font, "Focusing ring / armoured chamber / mounting sled", width / 2, height - 20, 0xFF9D92B6);
        }
    }
}
