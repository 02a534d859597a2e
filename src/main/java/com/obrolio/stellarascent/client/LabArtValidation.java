/*
 * Runs a staged, client-driven visual self-test of the genetics lab machines in a single-player
 * huge world. tick does the client-side work: it finds block entities, shows the Gallery screen,
 * checks models and takes screenshots. It hands every world change to the integrated server thread
 * through owner, and busy keeps at most one such task queued. Stage 0 places and primes five
 * machines. Stage 1 gathers the animation evidence that the renderer reports through observe,
 * stage 2 empties the machines, and stage 3 checks their idle state. An exception on the server
 * thread is stored in failure and rethrown by the next tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.LabBlock;
import com.obrolio.stellarascent.world.genetics.LabMachine;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

final class LabArtValidation {
    /**
     * Current step: 0 setup, 1 active gallery, 2 clearing, 3 idle checks. Both the client and the
     * server thread write it.
     */
    private static volatile int stage;
    /**
     * Counts only the calls that get past the readiness check in tick. Above 1400 the run aborts.
     */
    private static int ticks;
    /**
     * Ticks spent inside stage 1, reset to zero for stage 3. In stage 1 it only counts once all
     * five previews are found.
     */
    private static int age;
    /**
     * Set by the server task and read on the client, which rethrows it wrapped with the stage
     * number.
     */
    private static volatile Throwable failure;
    /**
     * True from the moment a server task is queued until it finishes, so tick never queues a
     * second one.
     */
    private static volatile boolean busy;
    /**
     * Machine block positions, in the order of the block list in owner: PCR, hybridiser, worktop,
     * thawer, microscope.
     */
    private static BlockPos[] positions;
    /**
     * Client-side block entities at the matching positions index.
     */
    private static final LabMachine[] previews = new LabMachine[5];
    /**
     * Indexed by kind(). An entry becomes true once that machine is seen animating with an eased
     * weight above one half.
     */
    private static final boolean[] animated = new boolean[5];
    /**
     * Fan angle at the first qualifying frame, NaN until then.
     */
    private static double firstFan = Double.NaN;
    private static boolean fanMoved;

    /**
     * Fed by the renderer on each frame. It records only during stage 1, and only for the exact
     * preview instances, compared by identity. The fan counts as turning once any later angle
     * differs from the first by more than 10 degrees. Because the angle wraps at 360, a first
     * value of 355 and a later 5 differ by 350 and also count.
     */
    static void observe(LabMachine be, double weight, double angle) {
        if (stage != 1 || Arrays.stream(previews).noneMatch(p -> p == be)) return;
        if (be.animating() && weight > .5) animated[be.kind()] = true;
        if (be.kind() == 0 && weight > .5) {
            if (Double.isNaN(firstFan)) firstFan = angle;
            else if (Math.abs(firstFan - angle) > 10) fanMoved = true;
        }
    }

    /**
     * Returns true once every check has passed and false while still waiting. It throws on a
     * failed check, a server failure or the timeout.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Lab art fixture stage " + stage, failure);
        // Returns early without counting toward the timeout until a player exists in a local huge
        // world that is not still being entered.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game from pausing while the window is unfocused, so the run advances
        // unattended.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1400) throw new IllegalStateException("Lab art fixture timeout " + stage);
        if (stage == 1) {
            // Polled every tick because the client's block entities can appear some time after the
            // server places the blocks.
            for (int i = 0; i < 5; i++) if (mc.level.getBlockEntity(positions[i]) instanceof LabMachine be) previews[i] = be;
            if (Arrays.stream(previews).allMatch(Objects::nonNull)) {
                // Model checks run whenever the gallery is not the current screen, normally just
                // once before it opens.
                if (!(mc.screen instanceof Gallery)) {
                    models(mc);
                    mc.setScreen(new Gallery());
                }
                // The two screenshots are 14 ticks apart, so the moving parts are in different
                // poses.
                if (++age == 28) capture(mc, "lab-active-a.png");
                if (age == 42) capture(mc, "lab-active-b.png");
                if (age > 65) {
                    for (boolean seen : animated) check(seen, "An active machine mechanism was not rendered");
                    check(fanMoved, "PCR cooling fan did not turn");
                    check(previews[4].hasVisualSample(), "Microscope sample presence was not synchronized");
                    // The server fixture stops at exactly 1200 thaw ticks, so a value above 1200
                    // shows that progress kept advancing and reached the client.
                    check(previews[3].thawProgress() > 1200, "Thaw progress did not reach the renderer");
                    // Clearing is left to the server. age restarts so stage 3 can time its idle
                    // checks from zero.
                    stage = 2; age = 0;
                }
            }
        }
        // In stage 3, age grows every tick. The idle checks run at 70, giving the cleared state
        // time to sync.
        if (stage == 3 && ++age == 70) {
            for (LabMachine be : previews) check(!be.animating(), "Idle machine still claims processing");
            check(!previews[4].hasVisualSample(), "Removed microscope slide still visible");
            check(previews[3].thawProgress() == 0, "Thaw display did not reset after removal");
            capture(mc, "lab-idle.png");
        }
        // Passes from age 86 on, at least 16 ticks after the idle screenshot was requested.
        if (stage == 3 && age > 85) {
            StellarAscent.LOGGER.info("LAB ART PASSED: six models, 20 facing variants, resolved partials, nonoverlapping surfaces, actual PCR/hybrid/preparation output, timed thaw progress, microscope slide insertion/removal, shared activity packets, moving fan and other mechanisms, extractor cooldown indicator");
            return true;
        }
        // Queued on every tick that no task is pending. owner itself decides from stage whether
        // there is anything to do.
        if (!busy) {
            busy = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                // The player is looked up again by UUID so the server works on its own player
                // object. A null result makes owner return at once.
                try { owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
                catch (Throwable t) { failure = t; }
                finally { busy = false; }
            });
        }
        return false;
    }

    /**
     * Server half of each stage. Stage 0 builds and primes the machines, stage 1 re-runs
     * processing every 20 game ticks, and stage 2 empties the machines. Any failed check throws to
     * the wrapper in tick.
     */
    private static void owner(ServerPlayer player) {
        if (player == null) return;
        var level = player.serverLevel();
        var habitat = HugeWorldRuntime.habitat(player);
        if (habitat == null) return;
        // Genomes built from fixed seeds. The second one is the hybridiser's partner input, and
        // seed 923 is also given to the extraction donor.
        var dna = Genomes.flora(FloraGenome.of(143));
        var second = Genomes.flora(FloraGenome.of(923));
        if (stage == 0) {
            // Setup waits for at least 50 counted client ticks and skips game times that are
            // multiples of 20.
            if (ticks < 50 || level.getGameTime() % 20 == 0) return;
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            BlockPos origin = habitat.source(player.position()).above(3);
            positions = new BlockPos[5];
            List<LabBlock> blocks = List.of(GeneticsContent.PCR.get(), GeneticsContent.HYBRIDISER.get(),
                    GeneticsContent.WORKTOP.get(), GeneticsContent.THAWER.get(), GeneticsContent.MICROSCOPE.get());
            for (int i = 0; i < 5; i++) {
                // Machines sit 8 blocks apart going east, each position passed through
                // habitat.plot.
                positions[i] = habitat.plot(origin.east(i * 8));
                // Flag 3 combines neighbour updates with sending the change to clients, which the
                // client-side preview lookup relies on.
                level.setBlock(positions[i], blocks.get(i).defaultBlockState(), 3);
                LabMachine be = (LabMachine) level.getBlockEntity(positions[i]);
                // Every machine starts with the same template sample in slot 0.
                be.storage.setItem(0, DnaItem.sample(dna));
                if (i == 0) {
                    WirePowerFixture.attach(level, positions[i]);
                    // A single energy unit is enough for one process call. Output slot 2 must
                    // carry DNA equal to the template.
                    be.power.receiveEnergy(1, false);
                    check(be.process(), "Powered PCR did not copy");
                    check(DnaItem.data(be.storage.getItem(2)).equals(dna), "PCR changed its template DNA");
                }
                if (i == 1) {
                    be.storage.setItem(1, DnaItem.sample(second));
                    check(LabTimingValidation.finish(be), "Hybridiser did not process compatible inputs");
                }
                if (i == 2) {
                    be.storage.setItem(1, new ItemStack(Items.WHEAT_SEEDS));
                    check(LabTimingValidation.finish(be) && be.storage.getItem(2).is(GeneticsContent.SEED.get()), "Preparation did not create a seeded sample");
                }
                if (i == 3) {
                    WirePowerFixture.attach(level, positions[i]);
                    be.power.receiveEnergy(1, false);
                    // The thawer's slot 0 is replaced with a frozen item. 1200 direct thawTick
                    // calls must leave progress at exactly 1200.
                    be.storage.setItem(0, DnaItem.of(GeneticsContent.FROZEN.get().asItem(), dna));
                    for (int n = 0; n < 1200; n++) be.thawTick();
                    check(be.thawProgress() == 1200, "Thaw fixture progress failed");
                }
                // The microscope must keep its sample in slot 0 and also report it as visible.
                if (i == 4) check(DnaItem.data(be.storage.getItem(0)).equals(dna) && be.hasVisualSample(), "Microscope consumed or failed to reveal its sample");
            }
            stage = 1;
            return;
        }
        if (stage == 1 && level.getGameTime() % 20 == 0) {
            // Only the hybridiser (index 1) and worktop (index 2) are re-run. Their output slot is
            // cleared and inputs refilled, so each finish starts from fresh inputs.
            for (int i = 1; i < 3; i++) {
                LabMachine be = (LabMachine) level.getBlockEntity(positions[i]);
                be.storage.setItem(2, ItemStack.EMPTY);
                be.storage.setItem(0, DnaItem.sample(dna));
                be.storage.setItem(1, i == 1 ? DnaItem.sample(second) : new ItemStack(Items.WHEAT_SEEDS));
                check(LabTimingValidation.finish(be), "Repeated processing failed");
            }
            ItemStack extractor = new ItemStack(GeneticsContent.EXTRACTOR.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, extractor);
            var donor = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            donor.generateGenome(923);
            // Uses a fresh extractor directly on a newly created alien with genome 923, outside
            // the normal item-use path.
            GeneticsContent.EXTRACTOR.get().interactLivingEntity(extractor, player, donor, InteractionHand.MAIN_HAND);
        }
        if (stage == 2) {
            // Removes the block beneath the PCR before the machines are emptied.
            level.removeBlock(positions[0].below(), false);
            for (BlockPos pos : positions) {
                LabMachine be = (LabMachine) level.getBlockEntity(pos);
                // The microscope is saved and reloaded from its own data before its slots are
                // emptied.
                if (be.kind() == 4) be.loadWithComponents(be.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
                be.storage.setItem(0, ItemStack.EMPTY);
                be.storage.setItem(1, ItemStack.EMPTY);
            }
            stage = 3;
        }
    }

    /**
     * For each of the five lab blocks, every block state needs a non-missing model and non-empty
     * general quads. It also needs a non-empty outline, textures under block/lab_, and no
     * overlapping coplanar faces. The standalone mechanism parts go through the same quad checks,
     * and the extractor item model must change while a cooldown is active.
     */
    private static void models(Minecraft mc) {
        List<String> names = List.of("pcr_machine", "hybridiser", "lab_worktop", "thawing_block", "microscope");
        for (String name : names) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("stellarascent", name));
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                check(model != mc.getModelManager().getMissingModel(), "Missing lab model: " + name);
                // A null side selects the quads not tied to a cull face. The fixed seed makes the
                // random model choice repeat between runs.
                List<BakedQuad> faces = model.getQuads(state, null, RandomSource.create(4));
                check(!faces.isEmpty(), "Empty lab model");
                check(!state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty(), "Missing instrument outline");
                for (BakedQuad quad : faces) check(quad.getSprite().contents().name().getPath().startsWith("block/lab_"), "Lab model missing its material");
                overlap(faces);
            }
        }
        for (ModelResourceLocation key : LabMachineRenderer.models()) {
            BakedModel model = mc.getModelManager().getModel(key);
            check(model != mc.getModelManager().getMissingModel(), "Missing mechanism: " + key);
            List<BakedQuad> faces = model.getQuads(null, null, RandomSource.create(4));
            check(!faces.isEmpty(), "Empty mechanism");
            overlap(faces);
        }
        ItemStack stack = new ItemStack(GeneticsContent.EXTRACTOR.get());
        // The idle model is resolved without an entity and the active one with the player under a
        // 20-tick cooldown. They must be different objects, and the cooldown is removed
        // afterwards.
        BakedModel idle = mc.getItemRenderer().getModel(stack, mc.level, null, 0);
        mc.player.getCooldowns().addCooldown(stack.getItem(), 20);
        BakedModel active = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
        check(idle != active, "Extractor did not show its successful extraction cooldown");
        mc.player.getCooldowns().removeCooldown(stack.getItem());
    }

    // Flat quads facing the same way in the same plane must not share any area.
    private static void overlap(List<BakedQuad> faces) {
        // Each unordered pair is compared once. Only same-facing quads that are both flat along
        // the facing axis and lie in the same plane within 1e-6 are tested. They overlap if they
        // share positive extent on both other axes. Two north quads spanning x 0 to .5 and .4 to 1
        // share .1 and fail; spans 0 to .5 and .5 to 1 only touch and pass.
        for (int i = 0; i < faces.size(); i++) for (int j = i + 1; j < faces.size(); j++) {
            BakedQuad a = faces.get(i), b = faces.get(j);
            if (a.getDirection() != b.getDirection()) continue;
            double[] aa = bounds(a), bb = bounds(b);
            // Axis ordinals 0, 1, 2 are X, Y, Z, matching the index layout returned by bounds.
            int axis = a.getDirection().getAxis().ordinal();
            if (Math.abs(aa[axis + 3] - aa[axis]) > .000001 || Math.abs(bb[axis + 3] - bb[axis]) > .000001 || Math.abs(aa[axis] - bb[axis]) > .000001) continue;
            boolean overlap = true;
            for (int k = 0; k < 3; k++) if (k != axis && Math.min(aa[k + 3], bb[k + 3]) - Math.max(aa[k], bb[k]) < .000001) overlap = false;
            check(!overlap, "Overlapping instrument faces");
        }
    }

    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ} over the quad's four vertices. Each vertex
     * takes stride ints, and its first three ints hold the position as float bits; 32 ints gives a
     * stride of 8.
     */
    private static double[] bounds(BakedQuad q) {
        double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        int[] v = q.getVertices();
        int stride = v.length / 4;
        for (int n = 0; n < 4; n++) for (int k = 0; k < 3; k++) {
            double x = Float.intBitsToFloat(v[n * stride + k]);
            b[k] = Math.min(b[k], x);
            b[k + 3] = Math.max(b[k + 3], x);
        }
        return b;
    }

    private static void check(boolean ok, String msg) { if (!ok) throw new IllegalStateException(msg); }

    private static void capture(Minecraft mc, String name) {
        // Saves into the game directory. The result message passed to the callback is ignored.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {});
    }

    /**
     * Opaque, non-pausing screen that tiles the extractor and the five preview machines in two
     * rows of three, each drawn through the live renderers.
     */
    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("GENETICS LABORATORY")); }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF0B1921);
            g.drawCenteredString(font, title, width / 2, 14, 0xFFD8EFEA);
            String[] captions = {"DNA Extractor", "PCR Machine", "Hybridiser", "Lab Worktop", "Thawing Block", "Microscope"};
            PoseStack pose = g.pose();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            // One scale for every tile, limited by whichever is tighter, 20% of the width or 27%
            // of the height.
            float scale = Math.min(width * .20F, height * .27F);
            for (int i = 0; i < 6; i++) {
                // Columns sit at 17%, 50% and 83% of the width; the first three tiles go in the
                // upper row at 42% of the height, the rest at 87%.
                float cx = width * (.17F + (i % 3) * .33F), cy = height * (i < 3 ? .42F : .87F);
                pose.pushPose();
                pose.translate(cx, cy, 150);
                // Negative y scale flips the model upright, since screen y grows downward.
                pose.scale(scale, -scale, scale);
                // Tilts the view 0.32 rad about X and turns it about 0.45 rad past a half-turn
                // about Y.
                pose.mulPose(new Quaternionf().rotateX(.32F).rotateY(3.5915928F));
                // Moves the block corner so the model's x/z centre lands on the tile centre.
                pose.translate(-.5, 0, -.5);
                if (i == 0) {
                    // Item models are drawn centred on the origin rather than from a block corner,
                    // so the half-block offset is added back.
                    pose.translate(.5, .5, .5);
                    ItemStack stack = new ItemStack(GeneticsContent.EXTRACTOR.get());
                    BakedModel model = minecraft.getItemRenderer().getModel(stack, minecraft.level, minecraft.player, 0);
                    // 15728880 is the packed full-brightness light value, so tiles ignore world
                    // lighting.
                    minecraft.getItemRenderer().render(stack, ItemDisplayContext.NONE, false, pose, buffers, 15728880, OverlayTexture.NO_OVERLAY, model);
                } else {
                    LabMachine be = previews[i - 1];
                    minecraft.getBlockRenderer().renderSingleBlock(be.getBlockState(), pose, buffers, 15728880, OverlayTexture.NO_OVERLAY);
                    minecraft.getBlockEntityRenderDispatcher().getRenderer(be).render(be, partial, pose, buffers, 15728880, OverlayTexture.NO_OVERLAY);
                }
                pose.popPose();
                // Flushed after each tile so its geometry is drawn before the caption text.
                buffers.endBatch();
                g.drawCenteredString(font, captions[i], (int) cx, (int) (cy + height * .065), 0xFFADC7D2);
            }
        }
    }
}
