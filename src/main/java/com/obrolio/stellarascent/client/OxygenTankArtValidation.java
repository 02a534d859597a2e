/*
 * Runs an in-game visual check of the oxygen tanks, driven from the client tick and from tasks
 * queued on the integrated server. tick counts client ticks and, whenever no server task is
 * pending, queues owner, which advances a shared stage: place a regular and a creative tank, fill
 * the regular one to a quarter, then full, then verify saving, creative extraction and finite
 * draining. Once both block entities exist on the client, tick checks every tank model, opens the
 * Gallery screen and takes a screenshot 35 ticks into stages 1 to 3. The renderer feeds observe
 * with drawn gauge levels and creative glow; when owner marks completion, tick checks those
 * observations and returns true, and any failed check throws.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

final class OxygenTankArtValidation {
    /**
     * ticks counts every client tick of the run, while age counts ticks since stage last changed,
     * with observed holding the stage that age was reset for. stage, busy, done, failure and saved
     * are volatile because the server thread writes them and the client thread reads them.
     */
    private static int ticks, age, observed = -1; private static volatile int stage;
    private static volatile boolean busy, done;
    private static volatile Throwable failure;
    private static BlockPos position; private static GasMachine normal, creative;
    private static volatile ItemStack saved = ItemStack.EMPTY;
    private static final Set<Integer> LEVELS = new HashSet<>();
    /**
     * Both bounds start inverted so the first observed glow sets them.
     */
    private static double minimum = 2, maximum = -1;
    static void observe(GasMachine be, int segments, double glow) {
        // Identity comparison, so only the two fixture block entities captured by tick are
        // recorded.
        if (be == normal) LEVELS.add(segments);
        if (be == creative) { minimum = Math.min(minimum, glow); maximum = Math.max(maximum, glow); }
    }
    static boolean tick(Minecraft mc) {
        // A failure stored by a server task is rethrown on the client thread, tagged with the
        // stage it happened in.
        if (failure != null) throw new IllegalStateException("Oxygen tanks fixture " + stage, failure);
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Pausing on lost focus is turned off so the game keeps ticking; after 1200 ticks without
        // finishing, the run is aborted.
        mc.options.pauseOnLostFocus = false; if (++ticks > 1200) throw new IllegalStateException("Oxygen tanks stalled");
        if (stage != observed) { observed = stage; age = 0; } else age++;
        // The creative tank always sits three blocks east of the regular one; both references are
        // refreshed each tick once they exist on the client.
        if (position != null && mc.level.getBlockEntity(position) instanceof GasMachine n
                && mc.level.getBlockEntity(position.east(3)) instanceof GasMachine c) {
            normal = n; creative = c;
            // The model checks run again whenever the Gallery is not the current screen, just
            // before it is reopened.
            if (!(mc.screen instanceof Gallery)) { models(mc); mc.setScreen(new Gallery()); }
        }
        // The capture waits 35 ticks into each stage so the client has received the new fill
        // level: stage 1 is the quarter fill, 2 is full and 3 is empty.
        if (normal != null && age == 35 && stage >= 1 && stage <= 3) capture(mc, stage == 1 ? "oxygen-tanks-quarter.png" : stage == 2 ? "oxygen-tanks-full.png" : "oxygen-tanks-empty.png");
        if (done) {
            // A quarter fill of 16000 out of 64000 gives 3 of 12 segments, a full tank gives 12
            // and an empty one 0.
            check(LEVELS.containsAll(Set.of(0, 3, 12)), "Gauge did not follow empty, quarter and full storage packets");
            // The creative glow swings from 0.70 to 1.00, so any sampled spread above 0.10 shows
            // that it is animating.
            check(maximum - minimum > .10, "Creative infinity indicator did not pulse");
            var empty = mc.getItemRenderer().getModel(new ItemStack(OxygenContent.TANK.get()), mc.level, mc.player, 0);
            var full = mc.getItemRenderer().getModel(saved, mc.level, mc.player, 0);
            // Baked models are compared by identity: the saved full tank must pick a different
            // item model than a fresh empty one.
            check(empty != full, "Picked-up tank does not display stored oxygen");
            ItemStack ci = new ItemStack(OxygenContent.CREATIVE_TANK.get());
            var model = mc.getItemRenderer().getModel(ci, mc.level, mc.player, 0);
            check(model != mc.getModelManager().getMissingModel(), "Missing creative tank inventory model");
            StellarAscent.LOGGER.info("OXYGEN TANKS ART PASSED: six mounts each, exposed mesh without overlaps, pressure fill packets 0/25/100%, picked-up storage model and persistence, unlimited creative extraction and pulsing infinity panel");
            return true;
        }
        if (!busy) {
            // busy keeps at most one server task queued; it is cleared in finally, so a failing
            // task still lets tick go on and rethrow.
            busy = true; java.util.UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                // The server-side player is looked up by the client player's UUID on the server
                // thread.
                try { owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
                catch (Throwable t) { failure = t; }
                finally { busy = false; }
            });
        }
        return false;
    }
    private static void owner(ServerPlayer player) {
        // If the player or habitat is missing, the task returns and a new one is queued on a later
        // tick.
        if (player == null) return;
        var level = player.serverLevel(); var h = HugeWorldRuntime.habitat(player); if (h == null) return;
        if (stage == 0) {
            // Waits until the client has counted 40 ticks before placing anything.
            if (ticks < 40) return;
            position = h.plot(h.source(player.position()).above(3));
            level.setBlock(position, OxygenContent.TANK.get().defaultBlockState(), 3);
            level.setBlock(position.east(3), OxygenContent.CREATIVE_TANK.get().defaultBlockState(), 3);
            ((GasMachine) level.getBlockEntity(position)).air.setFluid(new FluidStack(OxygenContent.AIR.get(), 16000));
            stage = 1; return;
        }
        GasMachine tank = (GasMachine) level.getBlockEntity(position), unlimited = (GasMachine) level.getBlockEntity(position.east(3));
        // Each stage waits for age to pass 65 client ticks, so the screenshot taken at 35 comes
        // before the next change.
        if (stage == 1 && age > 65) { tank.air.setFluid(new FluidStack(OxygenContent.AIR.get(), 64000)); stage = 2; return; }
        if (stage == 2 && age > 65) {
            // saved is read on the client in the final check to compare held-item models.
            saved = new ItemStack(OxygenContent.TANK.get()); tank.saveToItem(saved, level.registryAccess());
            var data = tank.saveWithFullMetadata(level.registryAccess());
            // A fresh block entity loaded from the saved tag must report the full 64000, showing
            // that storage survives a save and reload.
            var restored = new GasMachine(position, tank.getBlockState()); restored.loadWithComponents(data, level.registryAccess());
            check(restored.air.getFluidAmount() == 64000, "Tank storage was lost during save/reload");
            check(unlimited.air.getFluidAmount() == 64000, "Creative tank was not full");
            // Twenty drains of 32000 remove ten times the capacity; the creative tank must still
            // report 64000 afterwards.
            for (int i = 0; i < 20; i++) check(unlimited.air.drain(32000, IFluidHandler.FluidAction.EXECUTE).getAmount() == 32000, "Creative extraction ran out");
            // Draining the full 64000 then leaves the regular tank empty for stage 3.
            check(unlimited.air.getFluidAmount() == 64000, "Creative reservoir depleted"); tank.air.drain(64000, IFluidHandler.FluidAction.EXECUTE);
            check(tank.air.isEmpty(), "Regular tank is not finite"); stage = 3; return;
        }
        if (stage == 3 && age > 65) done = true;
    }
    private static void models(Minecraft mc) {
        // Walks every block state of both tank blocks, so all facings are covered.
        for (var block : List.of((OxygenContent.GasBlock) OxygenContent.TANK.get(), (OxygenContent.GasBlock) OxygenContent.CREATIVE_TANK.get())) for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            check(model != mc.getModelManager().getMissingModel(), "Missing mounted tank model");
            // The particle texture identifies the casing, and the creative block must use the
            // creative shell.
            check(model.getParticleIcon().contents().name().getPath().equals(block.creative ? "block/oxygen_tank_creative_shell" : "block/oxygen_tank_shell"), "Incorrect tank casing");
            Direction facing = state.getValue(OxygenContent.GasBlock.FACING);
            // The frame must map the forward vector (0,0,-1) onto the facing's unit step, within
            // 1e-5.
            check(OxygenatorRenderer.frame(state).transform(new org.joml.Vector3f(0, 0, -1)).distance(facing.step()) < 1.0E-5, "Instrument frame differs from mounting direction");
            for (Direction d : Direction.values()) check(!block.hasShaftTowards(mc.level, BlockPos.ZERO, state, d), "Tank accidentally gained a shaft");
            List<BakedQuad> faces = model.getQuads(state, null, RandomSource.create());
            for (BakedQuad q : faces) { check(!q.getSprite().contents().name().getPath().contains("missing"), "Missing tank material"); if (q.getSprite().contents().name().getPath().equals("block/oxygen_tank_gauge")) check(q.getDirection() == facing, "Pressure gauge faces away from the tank front"); }
            for (int i = 0; i < faces.size(); i++) for (int j = i + 1; j < faces.size(); j++) {
                var a = faces.get(i); var b = faces.get(j); if (a.getDirection() != b.getDirection()) continue;
                // The axis ordinal is 0, 1 or 2 for X, Y or Z, so aa[axis] is the quad's position
                // along its own normal.
                double[] aa = bounds(a), bb = bounds(b); int axis = a.getDirection().getAxis().ordinal();
                // Only quads that face the same way and lie in the same plane can overlap.
                if (Math.abs(aa[axis] - bb[axis]) > 1.0E-6) continue;
                // An overlap needs at least 1e-6 of shared extent on both in-plane axes; two north
                // quads spanning x 0..0.5 and 0.5..1 share 0 and only touch, which passes.
                boolean overlap = true; for (int k = 0; k < 3; k++) if (k != axis && Math.min(aa[k + 3], bb[k + 3]) - Math.max(aa[k], bb[k]) < 1.0E-6) overlap = false;
                check(!overlap, "Overlapping tank surfaces");
            }
        }
        var model = mc.getModelManager().getModel(OxygenTankVisuals.INFINITY); check(model != mc.getModelManager().getMissingModel(), "Missing infinity panel");
        // Quads must be tinted so the glow passed as colour reaches them, and must face north, the
        // model's forward frame.
        for (BakedQuad q : model.getQuads(null, null, RandomSource.create())) check(q.isTinted() && q.getDirection() == Direction.NORTH, "Infinity panel cannot illuminate in its forward frame");
        for (int n = 0; n <= 12; n++) {
            GasMachine sample = new GasMachine(BlockPos.ZERO, OxygenContent.TANK.get().defaultBlockState()); sample.setLevel(mc.level);
            // The amount is rounded up so the floor in segments gives exactly n: n=1 stores 5334,
            // and 5334/64000*12 is about 1.0001, which floors to 1.
            sample.air.setFluid(n == 0 ? FluidStack.EMPTY : new FluidStack(OxygenContent.AIR.get(), (64000 * n + 11) / 12));
            ItemStack item = new ItemStack(OxygenContent.TANK.get()); sample.saveToItem(item, mc.level.registryAccess());
            BakedModel baked = mc.getItemRenderer().getModel(item, mc.level, mc.player, 0); check(baked != mc.getModelManager().getMissingModel(), "Missing stored-air item variant");
            // Lit segments in the item model are the quads that use this sprite, and their count
            // must equal n.
            long lit = baked.getQuads(null, null, RandomSource.create()).stream().filter(q -> q.getSprite().contents().name().getPath().equals("block/equipment_cyan")).count();
            check(lit == n && OxygenTankVisuals.segments(sample) == n, "Held and placed oxygen gauges disagree at level " + n);
        }
    }
    /**
     * Returns min x, y, z and then max x, y, z over the four vertices; each vertex takes a quarter
     * of the packed array, and its first three ints are float position bits.
     */
    private static double[] bounds(BakedQuad q) { double[] v = {1.0E9, 1.0E9, 1.0E9, -1.0E9, -1.0E9, -1.0E9}; int[] d = q.getVertices(); int stride = d.length / 4; for (int n = 0; n < 4; n++) for (int k = 0; k < 3; k++) { double x = Float.intBitsToFloat(d[n * stride + k]); v[k] = Math.min(v[k], x); v[k + 3] = Math.max(v[k + 3], x); } return v; }
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Saves the main render target into the game directory and ignores the result message.
     */
    private static void capture(Minecraft mc, String name) { Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {}); }
    /**
     * Shows both fixture tanks through their real block and block-entity renderers for the
     * screenshots; it needs normal and creative to be set, which tick does before opening it.
     */
    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("OXYGEN STORAGE / PRESSURE VESSELS")); }
        /**
         * Not pausing keeps the integrated server and the fixture stages running while the screen
         * is open.
         */
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF0C1823); g.drawCenteredString(font, title, width / 2, 18, 0xFFCCE7ED);
            var pose = g.pose(); var buffers = minecraft.renderBuffers().bufferSource();
            // Sized so both tanks fit, using 48% of the height or 31% of the width, whichever is
            // smaller.
            float scale = Math.min(height * .48F, width * .31F);
            for (int i = 0; i < 2; i++) {
                GasMachine be = i == 0 ? normal : creative; float cx = width * (i == 0 ? .27F : .73F);
                // The Y scale is negated because screen Y grows downward.
                pose.pushPose(); pose.translate(cx, height * .67F, 150); pose.scale(scale, -scale, scale);
                pose.mulPose(new org.joml.Quaternionf().rotateX(.22F).rotateY((float) Math.PI + (i == 0 ? .42F : -.48F))); pose.translate(-.5, 0, -.5);
                minecraft.getBlockRenderer().renderSingleBlock(be.getBlockState(), pose, buffers, LightTexture.FULL_BRIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                minecraft.getBlockEntityRenderDispatcher().getRenderer(be).render(be, partial, pose, buffers, LightTexture.FULL_BRIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                // Flushes after each tank so its geometry is drawn before the caption text.
                pose.popPose(); buffers.endBatch();
                g.drawCenteredString(font, i == 0 ? "Oxygen Tank / " + be.air.getFluidAmount() + " of 64,000" : "Creative Oxygen Tank / unlimited", (int) cx, height - 46, i == 0 ? 0xFFA2E1E9 : 0xFFD3B8FF);
            }
            g.drawCenteredString(font, "Reinforced reservoir / pressure gauge / brass valve", width / 2, height - 20, 0xFF9EBAC7);
        }
    }
}
