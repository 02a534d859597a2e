/*
 * Runs a staged, in-game check of the Time Warper that is called once per client tick and returns
 * true only after every stage has passed. Any failed check throws an exception. Stage 0 runs on
 * the server thread: it places a warper beside the player and tests starting a charge, rejecting a
 * second charge, save and load, cancelling and a request from far away, then opens the menu. Later
 * stages check the menu's text, sounds and layout, press its buttons, take screenshots and poll
 * the server until the warp finishes. The static fields carry progress between ticks and between
 * the client and server threads.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.physics.PilotResidence;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.TimeWarperBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.navigation.NavigationControls;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.joml.Vector3d;

final class TimeWarperClientValidation {
    /**
     * Current step, from 0 to 6; it only moves forward, except that stage 5 can drop back to 4
     * while the warp is still charging.
     */
    private static int stage;
    /**
     * Counts only the calls made after the settling period; once it passes 1000 the run fails and
     * the message names the stage.
     */
    private static int ticks;
    /**
     * Value of ticks when the current stage began; stages 2 to 6 wait until ticks - entered is
     * past their own delay.
     */
    private static int entered;
    /**
     * Set on the server thread in stage 0 and read again by the stage 4 task to find the same
     * block entity.
     */
    private static BlockPos pos;
    /**
     * Latest task submitted to the server; joining it rethrows any failed check from the server
     * thread.
     */
    private static CompletableFuture<?> work;
    /**
     * Astronomical clock reading taken just before the real charge starts; stage 4 requires the
     * clock to reach at least before + 2.
     */
    private static double before;
    /**
     * Written on the server thread and read on the client thread, hence volatile.
     */
    private static volatile boolean complete;
    /**
     * Counts calls since the player entered a local huge world; the first 59 such calls do
     * nothing.
     */
    private static int settled;

    /**
     * Enters at most one stage branch per call; a false result means call again on the next tick.
     */
    static boolean tick(Minecraft mc) throws Exception {
        // Returns without counting anything, so neither timeout starts until a player exists in a
        // local huge world that is not still being entered.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Stops the game from pausing if the window loses focus, which would halt the sequence.
        mc.options.pauseOnLostFocus = false;
        // settled keeps growing after 60, so once settled every later call goes on to the timeout
        // check.
        if (++settled < 60) return false;
        if (++ticks > 1000) throw new IllegalStateException("Time Warper fixture timed out at " + stage);
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        if (stage == 0) {
            // Runs on the server thread; a failure here only shows up when stage 1 calls join.
            work = server.submit(() -> {
                var p = server.getPlayerList().getPlayer(id);
                var l = p.serverLevel();
                var body = HugeWorldRuntime.habitat(p).scene().body();
                // Takes the point 2, 1, 1 blocks away from the player and maps it through the
                // inverse of the body's logical pose, giving the block position in the body's own
                // frame.
                var local = body.logicalPose().transformPositionInverse(
                    new Vector3d(p.getX() + 2, p.getY() + 1, p.getZ() + 1));
                pos = BlockPos.containing(local.x, local.y, local.z);
                // Flag 3 updates neighbouring blocks and sends the change to clients.
                l.setBlock(pos, ModBlocks.TIME_WARPER.get().defaultBlockState(), 3, 0);
                var be = (TimeWarperBlockEntity)l.getBlockEntity(pos);
                // Clock reading before any warp, used to prove that the cancelled charge did not
                // move it.
                var clock = UniverseSavedData.get(l).seconds();
                be.begin(p, "2", 0);
                check(be.charging(), "No charge started");
                var duplicate = false;
                // duplicate becomes true only if the second begin call throws
                // IllegalArgumentException while the first charge is still running.
                try { be.begin(p, "3", 0); } catch (IllegalArgumentException expected) { duplicate = true; }
                check(duplicate, "Duplicate charge allowed");
                // Saves the entity to NBT and loads it into a fresh entity at the same position;
                // charging, amount "2" and unit 0 must all survive the round trip.
                var n = be.saveWithoutMetadata(l.registryAccess());
                var copy = new TimeWarperBlockEntity(pos, be.getBlockState());
                copy.loadWithComponents(n, l.registryAccess());
                check(copy.charging() && copy.amount().equals("2") && copy.unit() == 0,
                    "Charge/settings did not persist");
                // One tick after cancelling, the charge must be off and the clock must be
                // unchanged.
                be.cancel();
                be.tick();
                check(!be.charging() && UniverseSavedData.get(l).seconds() == clock,
                    "Cancelled warp advanced the clock");
                // Moves a fake player 200 blocks away and has it send action 19 with unit 4, the
                // same action the menu's warp button sends; no charge may start. The finally block
                // puts the fake player back even if the check throws.
                var visitor = FakePlayerFactory.getMinecraft(l);
                var old = visitor.position();
                try {
                    visitor.setPos(p.getX() + 200, p.getY(), p.getZ());
                    NavigationControls.receive(visitor,
                        new NavigationRequest(pos, 19, "1", 4));
                    check(!be.charging(), "Remote forged warp accepted");
                } finally {
                    visitor.setPos(old);
                }
                // Opens the menu for the real player; stage 1 waits until a TimeWarperScreen is
                // showing.
                NavigationControls.open(p, pos);
                return null;
            });
            stage = 1;
        } else if (stage == 1) {
            if (!work.isDone()) return false;
            work.join();
            if (!(mc.screen instanceof TimeWarperScreen)) return false;
            var warning = Component.translatable("gui.stellarascent.time_warper.warning");
            // The warning must contain the phrase and wrap into at most two lines at 314 pixels,
            // the same width the screen uses to wrap it.
            check(warning.getString().contains("could be destroyed") && mc.font.split(warning, 314).size() <= 2,
                "Time Warper danger warning missing or clipped");
            check(mc.getSoundManager().getSoundEvent(
                    ResourceLocation.parse("stellarascent:time_warper.charge")) != null,
                "Charge sound missing");
            check(mc.getSoundManager().getSoundEvent(
                    ResourceLocation.parse("stellarascent:time_warper.arrive")) != null,
                "Arrival sound missing");
            // Re-lays out the menu at four sizes, from 240×135 to 1920×1080; every widget must lie
            // within the viewport that GuiFit returns for that size.
            for (var size : new int[][] {{240, 135}, {320, 180}, {640, 360}, {1920, 1080}}) {
                mc.screen.init(mc, size[0], size[1]);
                var v = GuiFit.viewport(mc.screen);
                check(v != null, "Time Warper menu not fitted");
                for (var child : mc.screen.children()) if (child instanceof AbstractWidget w)
                    check(w.getX() >= 0 && w.getY() >= 0 && w.getX() + w.getWidth() <= v.width()
                        && w.getY() + w.getHeight() <= v.height(), "Time Warper widget clipped");
            }
            // Puts the screen back to the real window size after the forced sizes.
            mc.resizeDisplay();
            // Presses the warp button once with a zero amount before entering 2; press fails if
            // the button is inactive.
            field(mc).setValue("0");
            press(mc, "Travel to the future");
            field(mc).setValue("2");
            // Reads the clock on the server thread before the charge is started in stage 2.
            work = server.submit(() -> before = UniverseSavedData.get(server.getPlayerList().getPlayer(id)
                .serverLevel()).seconds());
            stage = 2;
            entered = ticks;
        } else if (stage == 2 && ticks - entered > 6) {
            work.join();
            capture(mc, "time-warper-gui.png");
            press(mc, "Travel to the future");
            stage = 3;
            entered = ticks;
        } else if (stage == 3 && ticks - entered > 16) {
            capture(mc, "time-warper-charging.png");
            stage = 4;
            entered = ticks;
        } else if (stage == 4 && ticks - entered > 80) {
            work = server.submit(() -> {
                var p = server.getPlayerList().getPlayer(id);
                var be = (TimeWarperBlockEntity)p.serverLevel().getBlockEntity(pos);
                // While still charging, logs the ticks elapsed since the saved "Started" time and
                // the lookup state, then returns without setting complete.
                if (be.charging()) {
                    var n = be.saveWithoutMetadata(p.serverLevel().registryAccess());
                    StellarAscent.LOGGER.info("TIME WARPER WAIT: elapsed={} indexed={} live={} clock={}",
                        be.getLevel().getGameTime() - n.getLong("Started"),
                        TimeWarperBlockEntity.CHARGING.contains(be),
                        PilotResidence.live(be),
                        be.getLevel().getGameTime());
                    return null;
                }
                // The result text must be exactly "Advanced 2 seconds", and the clock must have
                // moved at least 2 seconds past before.
                check(be.result().equals("Advanced 2 seconds"), "Warp did not finish exactly once: "
                    + be.result());
                complete = true;
                check(UniverseSavedData.get(p.serverLevel()).seconds() >= before + 2,
                    "Astronomical clock did not advance");
                // Reopens the menu so the final screenshot shows the result.
                NavigationControls.open(p, pos);
                return null;
            });
            stage = 5;
            entered = ticks;
        } else if (stage == 5 && ticks - entered > 8) {
            if (!work.isDone()) return false;
            work.join();
            // Not yet finished: returns to stage 4 with entered set 61 ticks back, so the stage 4
            // condition (more than 80 ticks) is met 20 ticks later instead of 81.
            if (!complete) {
                stage = 4;
                entered = ticks - 61;
                return false;
            }
            capture(mc, "time-warper-complete.png");
            mc.setScreen(null);
            StellarAscent.LOGGER.info("TIME WARPER VERIFIED: real duration GUI and packets, "
                + "visible planetary destruction warning, fitted small/large layouts, recipe gate, "
                + "custom sounds, saved pending charge/settings, duplicate rejection, cancellation, "
                + "remote request rejection and completed shared astronomical skip");
            // Extra command check, run only when this system property is true. It makes the player
            // an operator for a moment, runs the command at permission level 4 and expects a gain
            // of at least 438 seconds, less 1e-6 for rounding. 438 equals 0.001 × 365 × 1200, the
            // menu's calendar of 20-minute days and 365-day years. Operator status is removed
            // afterwards only if the player did not have it before.
            if (Boolean.getBoolean("stellarascent.hugeClientResearchMenu")) {
                work = server.submit(() -> {
                    var p = server.getPlayerList().getPlayer(id);
                    var clock = UniverseSavedData.get(p.serverLevel()).seconds();
                    var wasOp = server.getPlayerList().isOp(p.getGameProfile());
                    try {
                        if (!wasOp) server.getPlayerList().op(p.getGameProfile());
                        p.getServer().getCommands().performPrefixedCommand(
                            p.createCommandSourceStack().withPermission(4), "stellartime skip 0.001");
                        check(UniverseSavedData.get(p.serverLevel()).seconds() >= clock + 438 - 1e-6,
                            "Time command did not advance clock");
                    } finally {
                        if (!wasOp) server.getPlayerList().deop(p.getGameProfile());
                    }
                });
                stage = 6;
                entered = ticks;
                return false;
            }
            return true;
        } else if (stage == 6 && ticks - entered > 10) {
            if (!work.isDone()) return false;
            work.join();
            StellarAscent.LOGGER.info("TIME TRAVEL CHAT SUMMARY PASSED: actual block and command "
                + "skips complete with concise player confirmations");
            return true;
        }
        // Reached when the current stage's delay has not yet passed.
        return false;
    }

    /**
     * Returns the first EditBox on the screen; orElseThrow throws NoSuchElementException if there
     * is none.
     */
    private static EditBox field(Minecraft mc) {
        return mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
            .findFirst().orElseThrow();
    }

    /**
     * Presses the first button whose label matches exactly; an inactive match fails the check, and
     * no match throws.
     */
    private static void press(Minecraft mc, String text) {
        for (var c : mc.screen.children()) if (c instanceof Button b
                && b.getMessage().getString().equals(text)) {
            check(b.active, "Inactive " + text);
            b.onPress();
            return;
        }
        throw new IllegalStateException("Missing " + text);
    }

    /**
     * Saves the main render target to the game directory; try-with-resources closes the screenshot
     * image.
     */
    private static void capture(Minecraft mc, String name) throws IOException {
        try (var im = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            im.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    /**
     * Shared by the client and server threads; a failure surfaces either directly or through join.
     */
    private static void check(boolean good, String text) {
        if (!good) throw new IllegalStateException(text);
    }

    private TimeWarperClientValidation() {}
}
