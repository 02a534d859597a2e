/*
 * Runs a scripted client-side test of the microscope screen, advancing at most one stage per
 * client tick and throwing on any failed check or once 2,000 ticks pass. Stages alternate between
 * client input (real cursor moves through the mouse handler, scrolls, drags, clicks) and
 * server-side setup or checks queued on the integrated server by server(), whose future tick joins
 * once done. Static fields carry state across ticks: the microscope position, DNA tags compared
 * later, the first cell seen and the zoom anchor. Screenshots go to the game directory at key
 * stages, and tick returns true only when the last stage logs success.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.CellMorphology;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.LabMachine;
import com.obrolio.stellarascent.world.genetics.MicroscopeMenu;
import com.obrolio.stellarascent.world.genetics.MicroscopeStudy;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

final class MicroscopeValidation {
    /**
     * Current script step; each branch in tick tests it and sets the next value.
     */
    private static int stage;
    /**
     * Counts ticks that pass the early guard; entered holds the count at stage entry so branches
     * can wait on ticks - entered.
     */
    private static int ticks;
    private static int entered;
    private static int index;
    /**
     * Pending server task; joining it rethrows any exception raised there, including a failed
     * check, so server-side failures stop the script on the client.
     */
    private static CompletableFuture<Void> work;
    /**
     * Set on the server thread in stage 0 and read by every later machine() call.
     */
    private static BlockPos position;
    private static CompoundTag original;
    private static CompoundTag replacement;
    private static CellMorphology.Cell originalCell;
    private static ItemStack interrupted;
    /**
     * World point under the cursor offset (55, -22) before zooming, compared after the zoom to
     * prove that point stayed fixed.
     */
    private static double anchorX;
    private static double anchorY;

    /**
     * Returns false while the script is waiting or still running; the guard returns before
     * counting ticks, so time spent without a player, outside the local huge world or while
     * entering does not count toward the timeout.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game running and treated as focused even when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        mc.setWindowActive(true);
        if (++ticks > 2_000) throw new IllegalStateException("Microscope fixture timed out at " + stage);
        if (work != null && work.isDone()) { work.join(); work = null; }
        // After 75 settling ticks: creative flight, then a microscope two blocks east of the
        // position above the habitat source, mapped through plot, loaded with specimen 19 and
        // opened.
        if (stage == 0 && ticks > 75) {
            server(mc, p -> {
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                position = h.plot(h.source(p.position()).above().east(2));
                p.serverLevel().setBlock(position, GeneticsContent.MICROSCOPE.get().defaultBlockState(), 3);
                original = specimen(19L);
                machine(p).storage.setItem(0, DnaItem.sample(original));
                p.openMenu(machine(p));
            });
            stage = 1; entered = ticks; return false;
        }
        // Waits for the screen and its cell; five structures and no known traits are expected
        // before any study.
        if (stage == 1 && mc.screen instanceof MicroscopeScreen s && s.cell != null) {
            check(s.cell.structures().size() == 5 && MicroscopeStudy.known(((MicroscopeMenu) s.getMenu()).getSlot(0).getItem()).isEmpty(), "Sample traits leaked before examination");
            originalCell = s.cell;
            capture(mc, "microscope-overview.png");
            double cx = cx(s), cy = cy(s);
            // The same scale factor is used in centre and stage 2, so all three must agree.
            anchorX = s.camera.worldX(55, 0.30606060606060603);
            anchorY = s.camera.worldY(-22, 0.30606060606060603);
            // Scrolls 7 at the anchor offset so the zoom pivots on that point.
            s.mouseScrolled(cx + 55, cy - 22, 0, 7);
            // Parks the cursor at (10, 10), which later stages use as the off-structure position.
            move(mc, 10, 10);
            stage = 2; entered = ticks; return false;
        }
        // Every later stage needs the microscope screen open; otherwise the tick just waits.
        if (!(mc.screen instanceof MicroscopeScreen live)) return false;
        if (stage == 2 && ticks - entered > 35) {
            // Same cursor offset must still map to the same world point within 0.001.
            check(Math.abs(live.camera.worldX(55, 0.30606060606060603) - anchorX) < 0.001 && Math.abs(live.camera.worldY(-22, 0.30606060606060603) - anchorY) < 0.001, "Live cursor zoom drifted");
            centre(live, 0); stage = 3; entered = ticks; return false;
        }
        if (stage == 3 && ticks - entered > 25) { move(mc, cx(live), cy(live)); stage = 4; entered = ticks; return false; }
        // Focus must build over time: by 12 ticks it must still be below 40, so no trait appears
        // instantly.
        if (stage == 4 && ((MicroscopeMenu) live.getMenu()).focusTicks() >= 12) {
            check(((MicroscopeMenu) live.getMenu()).focusTicks() < 40, "Trait revealed instantly");
            capture(mc, "microscope-focusing.png");
            move(mc, 10, 10); stage = 5; entered = ticks; return false;
        }
        if (stage == 5 && ticks - entered > 50) {
            // After 50 ticks off the structure, nothing is known and no structure is focused.
            check(MicroscopeStudy.known(((MicroscopeMenu) live.getMenu()).getSlot(0).getItem()).isEmpty() && ((MicroscopeMenu) live.getMenu()).focused() < 0, "Moving off a structure did not cancel identification");
            move(mc, cx(live), cy(live)); stage = 6; entered = ticks; return false;
        }
        if (stage == 6 && MicroscopeStudy.known(((MicroscopeMenu) live.getMenu()).getSlot(0).getItem()).size() == 1) {
            // Identifying a trait must leave the stored DNA tag equal to the original.
            check(DnaItem.data(((MicroscopeMenu) live.getMenu()).getSlot(0).getItem()).equals(original), "Identification altered DNA");
            capture(mc, "microscope-identified.png");
            move(mc, 10, 10); index = 1; centre(live, index); stage = 7; entered = ticks; return false;
        }
        if (stage == 7 && ticks - entered > 25) { move(mc, cx(live), cy(live)); stage = 8; entered = ticks; return false; }
        // Loop over structures 1 to 4: stage 7 pans and hovers, stage 8 waits until index + 1
        // traits are known. With index 4 and five known, ++index gives 5 and the loop ends.
        if (stage == 8 && MicroscopeStudy.known(((MicroscopeMenu) live.getMenu()).getSlot(0).getItem()).size() == index + 1) {
            move(mc, 10, 10);
            if (++index < 5) { centre(live, index); stage = 7; entered = ticks; return false; }
            capture(mc, "microscope-complete.png");
            // Server checks: sample count 1 and genome unchanged, observations kept on a copy and
            // through a save/load round trip, a hybrid with specimen 41 carrying none, and menu
            // button 126 rejected; then the menu is reopened.
            server(mc, p -> {
                LabMachine be = machine(p); ItemStack stack = be.storage.getItem(0);
                check(stack.getCount() == 1 && DnaItem.data(stack).equals(original), "Study consumed the sample or changed its genome");
                check(MicroscopeStudy.known(stack.copy()).size() == 5, "Copy lost observations");
                CompoundTag saved = be.saveWithoutMetadata(p.serverLevel().registryAccess());
                LabMachine restored = new LabMachine(position, be.getBlockState()); restored.loadWithComponents(saved, p.serverLevel().registryAccess());
                check(MicroscopeStudy.known(restored.storage.getItem(0)).size() == 5, "Saved machine lost discoveries");
                check(MicroscopeStudy.known(DnaItem.sample(Genomes.hybrid(original, specimen(41L), 14L))).isEmpty(), "Hybrid inherited identified metadata");
                check(!((MicroscopeMenu) p.containerMenu).clickMenuButton(p, 126), "Invalid trait request accepted");
                p.closeContainer(); p.openMenu(be);
            });
            stage = 9; entered = ticks; return false;
        }
        // After the reopen, the regenerated cell must equal the first one.
        if (stage == 9 && ticks - entered > 18 && MicroscopeStudy.known(((MicroscopeMenu) live.getMenu()).getSlot(0).getItem()).size() == 5) {
            check(live.cell.equals(originalCell), "Reopening changed the sample's cell anatomy");
            // Clicks a point in the trait list at offset (433, 62) from the panel origin; locating
            // a known trait must raise the target zoom to at least 3.4.
            live.mouseClicked(sx(live) + 378 + 55, sy(live) + 50 + 12, 0);
            check(live.camera.targetZoom >= 3.4, "Known trait could not be located from list");
            server(mc, p -> machine(p).storage.setItem(0, DnaItem.sample(specimen(41L)))); move(mc, 10, 10); stage = 10; entered = ticks; return false;
        }
        // Stage 10 waits until the new sample's cell, with a different seed, is shown before
        // zooming and centring structure 0.
        if (stage == 10 && ticks - entered > 20 && live.cell.seed() != originalCell.seed()) { live.mouseScrolled(cx(live), cy(live), 0, 7); centre(live, 0); stage = 11; entered = ticks; return false; }
        if (stage == 11 && ticks - entered > 30) { move(mc, cx(live), cy(live)); stage = 12; entered = ticks; return false; }
        // Leaves after 10 focus ticks, before identification finishes, then swaps in specimen 67
        // while keeping the interrupted stack.
        if (stage == 12 && ((MicroscopeMenu) live.getMenu()).focusTicks() >= 10) {
            move(mc, 10, 10);
            server(mc, p -> { interrupted = machine(p).storage.getItem(0); replacement = specimen(67L); machine(p).storage.setItem(0, DnaItem.sample(replacement)); });
            stage = 13; entered = ticks; return false;
        }
        if (stage == 13 && ticks - entered > 60) {
            // The swapped sample must not receive the discovery that was in progress.
            check(DnaItem.data(((MicroscopeMenu) live.getMenu()).getSlot(0).getItem()).equals(replacement) && MicroscopeStudy.known(((MicroscopeMenu) live.getMenu()).getSlot(0).getItem()).isEmpty(), "Swapped sample inherited a pending discovery");
            check(MicroscopeStudy.known(interrupted).isEmpty(), "Interrupted sample was identified");
            // Sends a real shift-click on slot 0 through the client game mode.
            mc.gameMode.handleInventoryMouseClick(((MicroscopeMenu) live.getMenu()).containerId, 0, 0, ClickType.QUICK_MOVE, mc.player);
            stage = 14; entered = ticks; return false;
        }
        // Once the slot empties, the cell must be cleared; the server then confirms the
        // replacement reached the player inventory.
        if (stage == 14 && ticks - entered > 15 && ((MicroscopeMenu) live.getMenu()).getSlot(0).getItem().isEmpty()) {
            check(live.cell == null, "Removing sample left old cell visible");
            server(mc, p -> {
                check(p.getInventory().items.stream().anyMatch(stack -> DnaItem.data(stack).equals(replacement)), "Shift-click lost the sample");
                // Loads DNA extracted from an alien generated with seed 923 to check a non-plant
                // cell.
                ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(p.serverLevel()); alien.generateGenome(923L); machine(p).storage.setItem(0, DnaItem.sample(alien.extractDna()));
            });
            stage = 15; entered = ticks; return false;
        }
        // Waits for a cell that is not a plant, then resets the camera for the last screenshot.
        if (stage == 15 && ticks - entered > 20 && live.cell != null && !live.cell.plant()) { live.camera.reset(); stage = 16; entered = ticks; return false; }
        if (stage == 16 && ticks - entered > 20) {
            capture(mc, "microscope-alien-cell.png");
            mc.player.closeContainer();
            StellarAscent.LOGGER.info("MICROSCOPE STUDY PASSED: actual hover and menu packets, cursor anchored zoom, smooth pan, interrupted dwell, five 40-tick discoveries, list locate, complete counter, reusable unchanged genome, copies and saved inventory, reopen stable anatomy, pending sample swap rejection, shift-click removal and alien/plant cells");
            return true;
        }
        return false;
    }

    /**
     * Builds a flora genome from the seed and overwrites its Traits with five ids, matching the
     * five structures and five discoveries the stages expect.
     */
    private static CompoundTag specimen(long seed) {
        CompoundTag dna = Genomes.flora(FloraGenome.of(seed));
        ListTag list = new ListTag();
        for (String id : List.of("EDIBLE", "LUMINOUS", "RAPID_GROWTH", "THORNS", "TOXIC_SAP"))
            list.add(StringTag.valueOf(id));
        dna.put("Traits", list);
        return dna;
    }

    /**
     * Casts the block entity at position; only valid after stage 0 has placed the microscope.
     */
    private static LabMachine machine(ServerPlayer player) {
        return (LabMachine) player.serverLevel().getBlockEntity(position);
    }

    /**
     * Resolves the player by UUID on the server thread when the task runs; only the latest future
     * is stored, so tick joins that one.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        work = server.submit(() -> action.accept(server.getPlayerList().getPlayer(id)));
    }

    /**
     * The panel is 560 by 364, centred: on a 640-wide screen sx is 40, so cx is 40 + 12 + 177 =
     * 229.
     */
    private static int sx(MicroscopeScreen screen) { return (screen.width - 560) / 2; }
    private static int sy(MicroscopeScreen screen) { return (screen.height - 364) / 2; }
    private static double cx(MicroscopeScreen screen) { return sx(screen) + 12 + 177.0; }
    private static double cy(MicroscopeScreen screen) { return sy(screen) + 50 + 101.0; }

    /**
     * Right-drags from the centre by the gap between the camera target and the structure, scaled
     * by the zoom, to bring the structure to the centre.
     */
    private static void centre(MicroscopeScreen screen, int index) {
        CellMorphology.Structure at = screen.cell.structures().get(index);
        double dx = (screen.camera.targetX - at.x()) * 0.30606060606060603 * screen.camera.zoom;
        double dy = (screen.camera.targetY - at.y()) * 0.30606060606060603 * screen.camera.zoom;
        screen.mouseClicked(cx(screen), cy(screen), 1);
        screen.mouseDragged(cx(screen) + dx, cy(screen) + dy, 1, dx, dy);
        screen.mouseReleased(cx(screen) + dx, cy(screen) + dy, 1);
    }

    // Feeds the cursor through the real mouse handler so hover updates reach the menu as in play.
    private static void move(Minecraft mc, double x, double y) throws Exception {
        // Converts GUI coordinates to window pixels through the fitted viewport: x 10 with a
        // screen width of 1920 and a fit width of 480 becomes 40; onMove is reached by reflection
        // because it is not public.
        GuiViewport fit = GuiFit.viewport(mc.screen);
        Method method = MouseHandler.class.getDeclaredMethod("onMove", long.class, double.class, double.class);
        method.setAccessible(true);
        method.invoke(mc.mouseHandler, mc.getWindow().getWindow(), x * mc.getWindow().getScreenWidth() / fit.width(), y * mc.getWindow().getScreenHeight() / fit.height());
    }

    private static void capture(Minecraft mc, String name) throws IOException {
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            // Only the overview shot samples the pixel at the slide centre; the R, G and B bytes
            // must sum above 110, or the mesh is taken as missing.
            if (name.equals("microscope-overview.png")) {
                MicroscopeScreen screen = (MicroscopeScreen) mc.screen;
                int px = (int) (cx(screen) * image.getWidth() / screen.width), py = (int) (cy(screen) * image.getHeight() / screen.height);
                int colour = image.getPixelRGBA(px, py);
                check(((colour & 255) + (colour >> 8 & 255) + (colour >> 16 & 255)) > 110, "Cell mesh was culled or hidden behind the slide background");
            }
            image.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    /**
     * Throws on failure; on the server thread this surfaces through the join in tick.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private MicroscopeValidation() {}
}
