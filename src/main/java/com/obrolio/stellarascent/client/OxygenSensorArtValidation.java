/*
 * Runs an in-game check of the oxygen sensor's art, driven by tick being called repeatedly until
 * it returns true or throws. Once the local player is ready, a sensor is placed and wired on the
 * integrated server. When the client sees it powered, tick checks every block model, texture and
 * the item model once, then builds an unpowered copy and opens a Gallery screen that draws both
 * side by side. Two screenshots are captured, and the run passes only after observe has recorded
 * both display states and a pulsing warning glow, and VacuumLifeValidation has passed. All state
 * is static, and the fields set from the server task are volatile.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.OxygenSensorBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;
import com.obrolio.stellarascent.world.oxygen.VacuumLifeValidation;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Quaternionf;

final class OxygenSensorArtValidation {
    /**
     * ticks counts calls made while the player is ready and drives the timeout and placement; age
     * counts calls made after the powered sensor was found.
     */
    private static int ticks, age;
    private static volatile BlockPos position;
    private static volatile Throwable failure;
    private static OxygenSensorBlockEntity healthy, warning;
    /**
     * The starting values are inverted so the first warning glow sets both; if no warning glow is
     * seen, max - min stays at -3 and the pulse check fails.
     */
    private static float min = 2, max = -1;
    private static final Set<Boolean> DRAWN = new HashSet<>();

    /**
     * Records which display state was drawn; glow is only tracked for the warning state.
     */
    static void observe(boolean safe, float glow) {
        DRAWN.add(safe);
        if (!safe) { min = Math.min(min, glow); max = Math.max(max, glow); }
    }

    static boolean tick(Minecraft mc) {
        // Errors caught inside the server task are rethrown here on the client thread so the run
        // fails loudly.
        if (failure != null) throw new IllegalStateException("Oxygen sensor art fixture", failure);
        if (VacuumLifeValidation.failure != null) throw new IllegalStateException(
                "Oxygen sensor moving-room regression", VacuumLifeValidation.failure);
        // Returning false without counting means time spent loading does not use up the 1200-tick
        // budget.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game running when the window is not focused, so the run is not frozen by a
        // pause.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1_200) throw new IllegalStateException("Oxygen sensor art timeout");
        // Placement happens exactly once; only the UUID is captured because the ServerPlayer has
        // to be looked up on the server thread.
        if (ticks == 125) {
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                    position = h.plot(h.source(p.position()).above(3));
                    // Flag 3 notifies neighbours and sends the change to clients, which the client
                    // check below waits for.
                    p.serverLevel().setBlock(position, ModBlocks.OXYGEN_SENSOR.get().defaultBlockState(), 3);
                    WirePowerFixture.attach(p.serverLevel(), position);
                } catch (Throwable t) { failure = t; }
            });
        }
        // Waits until the client has the block entity and it reads as powered, which is the
        // healthy reading.
        if (position == null || !(mc.level.getBlockEntity(position) instanceof OxygenSensorBlockEntity actual)
                || !actual.getBlockState().getValue(BlockStateProperties.POWERED)) return false;
        if (healthy == null) {
            models(mc);
            healthy = actual;
            // The warning copy is a detached block entity that never enters the world; it gets the
            // unpowered state plus WirePowered data so it renders as the no-air display.
            warning = new OxygenSensorBlockEntity(position,
                    actual.getBlockState().setValue(BlockStateProperties.POWERED, false));
            warning.setLevel(mc.level);
            CompoundTag state = new CompoundTag(); state.putBoolean("WirePowered", true);
            warning.loadWithComponents(state, mc.level.registryAccess());
            mc.setScreen(new Gallery());
        }
        // Refreshed on every call because the client's block entity at that position may be
        // replaced.
        healthy = actual;
        if (!(mc.screen instanceof Gallery)) mc.setScreen(new Gallery());
        age++;
        // Two captures six ticks apart, at ages 35 and 41.
        if (age == 35 || age == 41) capture(mc, age == 35 ? "oxygen-sensor-displays-a.png"
                : "oxygen-sensor-displays-b.png");
        // The final checks wait until age passes 85 and the moving-room validation has passed.
        if (age <= 85 || !VacuumLifeValidation.passed) return false;
        check(DRAWN.equals(Set.of(false, true)), "Both detected-air display states were not drawn");
        check(max - min > .4, "No-air warning did not pulse");
        check(healthy.getBlockState().isCollisionShapeFullBlock(mc.level, position),
                "Visual enclosure changed the sensor's airtight collision shape");
        StellarAscent.LOGGER.info("OXYGEN SENSOR ART PASSED: real placed atmospheric sample, four readable "
                + "emissive displays, twelve-frame safe/warning animations, no overlapping faces, neutral item "
                + "model, airtight shape; actual moving room pressure/depletion/resupply/breach and six redstone outputs");
        return true;
    }

    private static void models(Minecraft mc) {
        for (BlockState state : ModBlocks.OXYGEN_SENSOR.get().getStateDefinition().getPossibleStates()) {
            BakedModel baked = mc.getBlockRenderer().getBlockModel(state);
            check(baked != mc.getModelManager().getMissingModel(), "Missing oxygen sensor state model");
            check(baked.getParticleIcon().contents().name().getPath().equals("block/oxygen_sensor_case"),
                    "Old sensor casing still used");
            // Fixed seeds keep the model quads the same on every run; a null side returns only
            // quads without a cull face.
            ArrayList<BakedQuad> all = new ArrayList<>(baked.getQuads(state, null, RandomSource.create(3)));
            // The overlay model is picked by the state: SAFE when powered, WARNING otherwise.
            BakedModel part = mc.getModelManager().getModel(state.getValue(BlockStateProperties.POWERED)
                    ? OxygenSensorRenderer.SAFE : OxygenSensorRenderer.WARNING);
            check(part != mc.getModelManager().getMissingModel(), "Missing sensor display model");
            List<BakedQuad> lcd = part.getQuads(state, null, RandomSource.create(4));
            check(lcd.size() == 4, "Sensor must have four unobstructed side displays");
            all.addAll(lcd);
            for (BakedQuad q : all) {
                check(!q.getSprite().contents().name().getPath().contains("missing"),
                        "Missing sensor material");
                double[] b = bounds(q);
                // The 1e-5 margin absorbs float rounding at the block faces at 0 and 1.
                for (double v : b) check(v >= -.00001 && v <= 1.00001,
                        "Sensor surface outside its block");
            }
            // Pairs of quads are compared only if they face the same way and lie in the same
            // plane, and then they fail if they overlap in the other two axes. For example, north
            // faces at z=0 spanning x 0..0.5 and 0.4..1 overlap by 0.1 and fail, while 0..0.5 and
            // 0.5..1 only touch and pass.
            for (int i = 0; i < all.size(); i++) for (int j = i + 1; j < all.size(); j++) {
                BakedQuad a = all.get(i), b = all.get(j);
                if (a.getDirection() != b.getDirection()) continue;
                // Axis ordinals run X, Y, Z, which match the min indices 0 to 2 used in bounds.
                int axis = a.getDirection().getAxis().ordinal();
                double[] aa = bounds(a), bb = bounds(b);
                if (Math.abs(aa[axis] - bb[axis]) > 1e-6) continue;
                boolean overlap = true;
                for (int k = 0; k < 3; k++) if (k != axis
                    && Math.min(aa[k + 3], bb[k + 3]) - Math.max(aa[k], bb[k]) < 1e-6) overlap = false;
                check(!overlap, "Overlapping oxygen sensor surfaces");
            }
        }
        for (String name : java.util.List.of("safe", "warning")) {
            TextureAtlasSprite sprite = mc.getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "block/oxygen_sensor_" + name));
            check(sprite.contents().getUniqueFrames().count() == 12,
                    "Missing sensor animation frames: " + name);
            check(sprite.contents().width() == 32 && sprite.contents().height() == 32,
                    "LCD frame would reduce atlas mipmap quality");
        }
        BakedModel held = mc.getItemRenderer().getModel(new ItemStack(ModItems.OXYGEN_SENSOR.get()),
                mc.level, mc.player, 0);
        check(held != mc.getModelManager().getMissingModel(), "Missing sensor inventory model");
        // The item model must show the idle sprite on exactly four quads.
        check(held.getQuads(null, null, RandomSource.create()).stream()
                .filter(quad -> quad.getSprite().contents().name().getPath()
                    .equals("block/oxygen_sensor_idle")).count() == 4,
                "Inventory sensor shows a live false alarm");
    }

    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ} over the quad's four vertices; the first three
     * ints of each vertex are position floats stored as raw bits.
     */
    private static double[] bounds(BakedQuad q) {
        double[] b = {1e9, 1e9, 1e9, -1e9, -1e9, -1e9};
        int[] v = q.getVertices();
        int stride = v.length / 4;
        for (int n = 0; n < 4; n++) for (int k = 0; k < 3; k++) {
            double x = Float.intBitsToFloat(v[n * stride + k]);
            b[k] = Math.min(b[k], x); b[k + 3] = Math.max(b[k + 3], x);
        }
        return b;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private static void capture(Minecraft mc, String name) {
        // Writes the image under the game directory and ignores the result message.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> { });
    }

    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("OXYGEN SENSOR / AIR MONITOR")); }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF0B1922);
            g.drawCenteredString(font, title, width / 2, 18, 0xFFD6E8DF);
            PoseStack pose = g.pose();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            // The smaller of 48% of the height and 30% of the width keeps both blocks on screen.
            float scale = Math.min(height * .48f, width * .30f);
            for (int i = 0; i < 2; i++) {
                OxygenSensorBlockEntity be = i == 0 ? healthy : warning;
                float cx = width * (i == 0 ? .27f : .73f);
                // A z offset of 150 draws the blocks in front of the background fill, and the
                // negative y scale flips world up to screen up.
                pose.pushPose(); pose.translate(cx, height * .66f, 150); pose.scale(scale, -scale, scale);
                // Tilted 0.30 rad forward and turned about half a turn, offset ±0.42 rad, so the
                // two blocks face the viewer at mirrored angles.
                pose.mulPose(new Quaternionf().rotateX(.30f)
                        .rotateY((float) Math.PI + (i == 0 ? .42f : -.42f)));
                // Moves the block's corner so that it rotates about its own centre line.
                pose.translate(-.5, 0, -.5);
                minecraft.getBlockRenderer().renderSingleBlock(be.getBlockState(), pose, buffers,
                        15728880, OverlayTexture.NO_OVERLAY);
                minecraft.getBlockEntityRenderDispatcher().getRenderer(be).render(be, partial, pose,
                        buffers, 15728880, OverlayTexture.NO_OVERLAY);
                // The buffer is flushed after each block so that each one is drawn before the next
                // pose is set.
                pose.popPose(); buffers.endBatch();
                g.drawCenteredString(font, i == 0 ? "Breathable air / signal 15" : "No breathable air / signal 0",
                        (int) cx, height - 46, i == 0 ? 0xFF85E4B8 : 0xFFFFA08D);
            }
            g.drawCenteredString(font, "Recessed sampling displays / protected intake grilles",
                    width / 2, height - 20, 0xFF9EBBC1);
        }
    }
}
