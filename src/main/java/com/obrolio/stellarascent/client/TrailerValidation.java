/*
 * Drives an in-game check of the Trailer, beacon and bomb blocks as a stage machine split across
 * two threads. tick runs on the client each tick, answers the TrailerScreen by filling its fields
 * and pressing buttons, and queues one run call at a time onto the integrated server. run does the
 * world edits, ship motion and assertions for the current stage, and advances stage once that
 * stage's wait has passed. Screenshots and client-side checks go back to the client thread through
 * Minecraft.execute. The static fields are the state both threads share, and a throwable caught on
 * either side is stored in failure and rethrown by the next tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.TrailerBlockEntity;
import com.obrolio.stellarascent.world.huge.GatewayValidationSupport;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.navigation.NavigationControls;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;

final class TrailerValidation {
    /**
     * Counts client ticks once a player exists in the local huge world; it drives the 1600-tick
     * timeout and the 70-tick warm-up that run reads on the server thread.
     */
    private static int ticks;
    /**
     * Current step, read and written from both the client and server threads; stages 1 and 3 are
     * handled by tick on the client and the rest by run, and 3 moves to 2 so Save is pressed
     * before the server checks the result.
     */
    private static volatile int stage;
    /**
     * True while a run task is queued or executing, so the server is never handed a second one
     * before the first has finished.
     */
    private static volatile boolean pending;
    private static volatile boolean done;
    private static volatile Throwable failure;
    /**
     * Set in stage 0: the test ship, the Trailer at the ship's controller position, and the beacon
     * and bomb placed three blocks apart in the habitat scene.
     */
    private static GatewayValidationSupport.Craft craft;
    private static BlockPos trailer;
    private static BlockPos beacon;
    private static BlockPos bomb;
    /**
     * Game time at which the current timed stage began; each stage measures its wait from here.
     */
    private static long started;

    /**
     * Baselines of the renderer counters taken when a stage starts, so the checks compare growth
     * rather than absolute totals.
     */
    private static long drawStart;
    private static long endOnStart;
    private static long nearStart;
    /**
     * Style index last applied in stage 4, starting at 0, and a bitmask in which bit i is set once
     * style i has been captured.
     */
    private static int styleIndex;
    private static int capturedStyles;

    private TrailerValidation() {
    }

    /**
     * Returns true only after run has set done, false while waiting; it throws the stored failure
     * tagged with the stage it happened in, or a timeout after 1600 counted ticks.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Trailer validation stage " + stage, failure);
        if (done) return true;
        if (mc.player == null || !ClientHugeWorld.local()) return false;
        // Keeps the game from pausing when the window loses focus, because the stages rely on time
        // advancing unattended.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1600) throw new IllegalStateException("Trailer validation timed out at " + stage);
        // Stage 1 waits for a TrailerScreen and acts only on every tenth tick, typing the colour
        // into the first edit box and choosing the twin style, then returns without queuing server
        // work.
        if (stage == 1 && mc.screen instanceof TrailerScreen screen && ticks % 10 == 0) {
            EditBox hex = screen.children().stream().filter(EditBox.class::isInstance)
                    .map(EditBox.class::cast).findFirst().orElseThrow();
            hex.setValue("#E04CFF");
            button(screen, "Twin stream").onPress();
            stage = 3;
            return false;
        }
        // The filled-in menu is screenshotted before Save, then stage 2 lets the server verify
        // what was stored.
        if (stage == 3 && mc.screen instanceof TrailerScreen screen) {
            capture(mc, "trailer-colour-menu.png");
            button(screen, "Save").onPress();
            stage = 2;
        }
        // During the flight the client camera is re-aimed at the moving Trailer on every tick.
        if (stage == 4 && trailer != null) aim(mc, trailer);
        // Schedules run on the server thread for the server-side player with the client player's
        // UUID; clearing pending in finally means a failing run still lets a later tick see
        // failure.
        if (!pending) {
            pending = true;
            mc.getSingleplayerServer().execute(() -> {
                try {
                    run(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    pending = false;
                }
            });
        }
        return false;
    }

    private static Button button(Screen s, String name) {
        return s.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Every assertion throws IllegalStateException, which the caller of run stores in failure.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Handles whichever stage is current on the server thread; it returns without advancing when
     * the player has no habitat or the stage's wait is not over.
     */
    private static void run(ServerPlayer p) throws Exception {
        var l = p.serverLevel();
        var h = HugeWorldRuntime.habitat(p);
        if (h == null) return;
        // While the menu is in use, hold the craft still and keep the player beside the Trailer.
        if (stage >= 1 && stage <= 3) {
            // Adding the negated linear and angular velocity brings both to zero on every run.
            var handle = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(craft.ship());
            handle.addLinearAndAngularVelocity(HugeShipPhysics.flightVelocity(craft.ship()).negate(),
                    handle.getAngularVelocity(new org.joml.Vector3d()).negate());
            var at = craft.ship().logicalPose().transformPosition(net.minecraft.world.phys.Vec3.atCenterOf(trailer));
            // Yaw 180 faces north, back toward the Trailer, which is two blocks north of this
            // spot.
            p.connection.teleport(at.x, at.y + 2, at.z + 2, 180, 0);
        }

        if (stage == 0) {
            // Nothing is built until the client has counted 70 ticks.
            if (ticks < 70) return;
            // Clear weather for 6000 ticks with no rain or thunder.
            l.setWeatherParameters(6000, 0, false, false);
            p.setGameMode(GameType.CREATIVE);

            craft = GatewayValidationSupport.craft(p);
            p.stopRiding();
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            // The Trailer replaces the craft's controller block and the redstone block above
            // powers it; the plot's bounding box is refreshed after these edits.
            trailer = craft.controller();
            l.setBlock(trailer, ModBlocks.TRAILER.get().defaultBlockState(), 3);
            l.setBlock(trailer.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            craft.ship().getPlot().updateBoundingBox();
            var at = craft.ship().logicalPose().transformPosition(net.minecraft.world.phys.Vec3.atCenterOf(trailer));
            p.connection.teleport(at.x, at.y + 2, at.z + 2, 180, 0);
            // The beacon site is 12 blocks east and 10 below the habitat source for the player's
            // position, converted with h.plot; the bomb sits 3 blocks east of the beacon.
            var source = h.source(p.position()).offset(12, -10, 0);
            beacon = h.plot(source);
            bomb = beacon.east(3);
            // Builds a 15 by 15 pad (x and z from -7 to 7) with a stone floor one block below the
            // beacon and air from 0 to 10 above it, then the beacon powered from the west, the
            // bomb, and a 3 by 3 leaf layer four blocks up at 3 to 5 east and 2 to 4 north.
            h.scene().prepareArrival(() -> {
                for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) for (int y = -1; y <= 10; y++)
                    l.setBlock(h.plot(source.offset(x, y, z)), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
                l.setBlock(beacon, ModBlocks.STELLAR_BEACON.get().defaultBlockState(), 3);
                l.setBlock(beacon.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                l.setBlock(bomb, ModBlocks.ANTIMATTER_BOMB.get().defaultBlockState(), 3);
                for (int x = 3; x <= 5; x++) for (int z = -4; z <= -2; z++)
                    l.setBlock(beacon.offset(x, 4, z), Blocks.OAK_LEAVES.defaultBlockState(), 3);
            });
            // With redstone already placed the Trailer must report active, and the bomb must need
            // a tool, accept an iron pickaxe, reject an iron axe and use metal sounds.
            check(((TrailerBlockEntity) l.getBlockEntity(trailer)).active(), "Redstone did not activate Trailer");
            var state = l.getBlockState(bomb);
            check(state.requiresCorrectToolForDrops(), "Bomb can be hand-mined for drops");
            check(new ItemStack(Items.IRON_PICKAXE).isCorrectToolForDrops(state), "Pickaxe cannot mine bomb");
            check(!new ItemStack(Items.IRON_AXE).isCorrectToolForDrops(state), "Axe incorrectly mines bomb");
            check(state.getSoundType() == net.minecraft.world.level.block.SoundType.METAL, "Bomb still sounds like TNT");
            NavigationControls.open(p, trailer);
            // The GUI has 100 game ticks from this moment to save its values before stage 2 fails.
            started = l.getGameTime();
            stage = 1;
        } else if (stage == 2) {
            var t = (TrailerBlockEntity) l.getBlockEntity(trailer);
            // The #E04CFF typed in the menu is stored as 0x00E04CFF, with a zero top byte.
            if (t.color() == 0x00E04CFF && t.style().equals("twin")) {
                // A fresh block entity loaded from the saved tag must reproduce the colour and
                // style, testing the save/load round trip.
                var copy = new TrailerBlockEntity(trailer, t.getBlockState());
                copy.loadAdditional(t.saveWithoutMetadata(l.registryAccess()), l.registryAccess());
                check(copy.color() == t.color() && copy.style().equals(t.style()), "Appearance lost on reload");
                // A request naming the style "unknown" must leave the stored appearance unchanged.
                NavigationControls.receive(p, new NavigationRequest(trailer, 12, "unknown", 0));
                check(t.color() == 0x00E04CFF, "Invalid style mutated appearance");
                var view = h.scene().body().logicalPose().transformPosition(net.minecraft.world.phys.Vec3.atCenterOf(beacon));
                p.connection.teleport(view.x - 8, view.y + 4, view.z + 14, 0, 0);
                var handle = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(craft.ship());
                // Lifts the ship 300 blocks by setting the physics body, the logical pose and the
                // last pose to the new position, then forces its global bounds to update.
                var elevated = new org.joml.Vector3d(craft.ship().logicalPose().position()).add(0, 300, 0);
                handle.teleport(elevated, craft.ship().logicalPose().orientation());
                craft.ship().logicalPose().position().set(elevated);
                craft.ship().updateLastPose();
                craft.ship().forceUpdateGlobalBounds();
                // Subtracting the full current velocity from (80, 0, 0) leaves a linear velocity
                // of exactly (80, 0, 0), and the negated angular velocity cancels any spin.
                handle.addLinearAndAngularVelocity(new org.joml.Vector3d(80, 0, 0)
                        .sub(HugeShipPhysics.flightVelocity(craft.ship())), handle.getAngularVelocity(new org.joml.Vector3d()).negate());
                started = l.getGameTime();
                // Snapshots the trail quad counter before the flight starts.
                drawStart = TrailerClient.drawnQuads;
                stage = 4;
            } else if (l.getGameTime() - started > 100) {
                throw new IllegalStateException("GUI did not save colour/style");
            }
        } else if (stage == 4) {
            var elapsed = l.getGameTime() - started;
            var t = (TrailerBlockEntity) l.getBlockEntity(trailer);
            // Re-imposes the (80, 0, 0) velocity on runs where elapsed is a multiple of 5.
            if (elapsed % 5 == 0) {
                var handle = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(craft.ship());
                handle.addLinearAndAngularVelocity(new org.joml.Vector3d(80, 0, 0)
                        .sub(HugeShipPhysics.flightVelocity(craft.ship())), handle.getAngularVelocity(new org.joml.Vector3d()).negate());
            }
            // Cycles styles every 35 ticks: elapsed 0 to 34 gives 0, 35 to 69 gives 1, 70 to 104
            // gives 2 and 105 onward stays at 3; index 0 is never applied here because styleIndex
            // starts at 0, so that window shows the appearance the GUI saved.
            int selected = (int) Math.min(3L, elapsed / 35);
            if (selected != styleIndex) t.appearance(0x00E04CFF, TrailerBlockEntity.STYLES.get(styleIndex = selected));
            // Takes one screenshot per style on the first run at least 20 ticks into its window,
            // for example style 1 at elapsed 55 or later; using a range rather than one exact tick
            // still captures the style if that tick is skipped.
            if (elapsed % 35 >= 20 && (capturedStyles & 1 << selected) == 0) {
                capturedStyles |= 1 << selected;
                String name = "trailer-" + TrailerBlockEntity.STYLES.get(selected) + ".png";
                // The screenshot is queued onto the client thread, which owns the render target.
                Minecraft.getInstance().execute(() -> capture(Minecraft.getInstance(), name));
            }
            // By 145 ticks the last style's capture window, which opens at 125, has passed.
            if (elapsed < 145) return;
            // The trail quad counter must have grown by more than 40 and more than 20 trail points
            // must be held.
            check(TrailerClient.drawnQuads > drawStart + 40, "Moving contraption did not draw trails");
            check(TrailerClient.pointCount() > 20, "Missing bounded trail history");
            // Removing the redstone block and refreshing power must switch the Trailer off.
            l.removeBlock(trailer.above(), false);
            t.refreshPower();
            check(!t.active(), "Power off did not stop Trailer");
            started = l.getGameTime();
            stage = 5;
        } else if (stage == 5) {
            // After 90 ticks without power, no trail points may remain.
            if (l.getGameTime() - started < 90) return;
            check(TrailerClient.pointCount() == 0, "Trail did not fade away after power off");
            var at = h.scene().body().logicalPose().transformPosition(net.minecraft.world.phys.Vec3.atCenterOf(beacon));
            // Places the player 8 west, 2 up and 14 south of the beacon and records both beam
            // counters before the client camera is aimed at it.
            p.connection.teleport(at.x - 8, at.y + 2, at.z + 14, 0, 0);
            nearStart = StellarBeamSky.nearDepthQuads;
            endOnStart = StellarBeamSky.endOnQuads;
            started = l.getGameTime();
            stage = 6;
            Minecraft.getInstance().execute(() -> aim(Minecraft.getInstance(), beacon));
        } else if (stage == 6) {
            if (l.getGameTime() - started < 25) return;
            // The near-depth counter must have grown while the nearby beacon was in view.
            check(StellarBeamSky.nearDepthQuads > nearStart, "Nearby beacon still draws at sky depth");
            Minecraft.getInstance().execute(() -> capture(Minecraft.getInstance(), "beacon-behind-offset-leaves.png"));
            var at = h.scene().body().logicalPose().transformPosition(net.minecraft.world.phys.Vec3.atCenterOf(beacon));
            // Pitch 90 looks straight down from 28 blocks above the beacon, which must draw the
            // end-on beam before stage 7's check.
            p.connection.teleport(at.x, at.y + 28, at.z, 0, 90);
            started = l.getGameTime();
            stage = 7;
        } else if (stage == 7) {
            if (l.getGameTime() - started < 25) return;
            check(StellarBeamSky.endOnQuads > endOnStart, "Looking down did not draw end-on beam");
            // This client-thread task catches its own throwables into failure, because nothing
            // else reports errors raised there.
            Minecraft.getInstance().execute(() -> {
                try {
                    capture(Minecraft.getInstance(), "beacon-looking-down.png");
                    verifyModels(Minecraft.getInstance());
                    Minecraft.getInstance().setScreen(new ArtPreview());
                } catch (Throwable t) {
                    failure = t;
                }
            });
            started = l.getGameTime();
            stage = 8;
        } else if (stage == 8) {
            if (l.getGameTime() - started < 30) return;
            Minecraft.getInstance().execute(() -> capture(Minecraft.getInstance(), "animated-hardware-preview.png"));
            StellarAscent.LOGGER.info("TRAILER VALIDATION: all four live styles, GUI round trip, reload, invalid request rejection, redstone/fade, native mining, animated sprites; trailQuads={} nearBeamQuads={} endOnQuads={}",
                    TrailerClient.drawnQuads - drawStart, StellarBeamSky.nearDepthQuads - nearStart, StellarBeamSky.endOnQuads - endOnStart);
            done = true;
        }
    }

    /**
     * Turns the client player toward the centre of pos as rendered on the sub-level holding its
     * block entity, and does nothing if there is none. Yaw is atan2(-dx, dz), so a target due east
     * (dx 1, dz 0) gives -90 degrees, and the pitch is negated so a target above gives an upward,
     * negative pitch.
     */
    private static void aim(Minecraft mc, BlockPos pos) {
        if (mc.player == null || mc.level == null) return;
        var be = mc.level.getBlockEntity(pos);
        var owner = be == null ? null : Sable.HELPER.getContaining(be);
        if (!(owner instanceof ClientSubLevel body)) return;
        var at = body.renderPose(1).transformPosition(ClientHugeWorld.vector(net.minecraft.world.phys.Vec3.atCenterOf(pos)));
        var delta = at.sub(ClientHugeWorld.vector(mc.player.getEyePosition()));
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, Math.hypot(delta.x, delta.z))));
    }

    /**
     * Saves the main render target as a screenshot file with the given name under the game
     * directory; the result message is ignored.
     */
    private static void capture(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {});
    }

    /**
     * Checks that every block state of the three mod blocks has a real model whose quads never use
     * the missingno sprite, then that each of three named block-atlas sprites has exactly four
     * unique frames.
     */
    private static void verifyModels(Minecraft mc) {
        for (Block block : List.of(ModBlocks.TRAILER.get(), ModBlocks.STELLAR_BEACON.get(), ModBlocks.ANTIMATTER_BOMB.get())) {
            for (var state : block.getStateDefinition().getPossibleStates()) {
                var model = mc.getBlockRenderer().getBlockModel(state);
                check(model != mc.getModelManager().getMissingModel(), "Missing mounted model " + state);
                // The added null entry covers quads not tied to any face, and the seed-0 random
                // makes model variant choice repeatable.
                var sides = new ArrayList<Direction>(java.util.Arrays.asList(Direction.values()));
                sides.add(null);
                for (Direction face : sides)
                    for (var q : model.getQuads(state, face, net.minecraft.util.RandomSource.create(0)))
                        check(!q.getSprite().contents().name().getPath().equals("missingno"), "Missing material " + state);
            }
        }
        for (String name : List.of("antimatter_bomb_side", "antimatter_bomb_alternate", "stellar_beacon_crystal")) {
            var sprite = mc.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("stellarascent", "block/" + name));
            check(sprite.contents().getUniqueFrames().count() == 4, "Animated sprite did not load four frames: " + name);
        }
    }

    /**
     * Full-screen preview that renders the beacon, bomb and Trailer side by side for the last
     * screenshot.
     */
    private static final class ArtPreview extends Screen {
        ArtPreview() {
            super(net.minecraft.network.chat.Component.literal("ANIMATED ASTRAL HARDWARE"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(net.minecraft.client.gui.GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF071823);
            g.drawCenteredString(font, title, width / 2, 15, 0xFF93F4E8);
            var blocks = List.of(ModBlocks.STELLAR_BEACON.get(), ModBlocks.ANTIMATTER_BOMB.get(), ModBlocks.TRAILER.get());
            for (int i = 0; i < 3; i++) {
                var pose = g.pose();
                pose.pushPose();
                // Blocks are centred at one, two and three quarters of the width, 75% down, at z
                // 200; the negative y scale turns the GUI's downward y into model up, and the
                // final translate centres the unit block on that point.
                pose.translate(width * (i + 1) / 4.0, height * .75, 200);
                pose.scale(85, -85, 85);
                pose.mulPose(new Quaternionf().rotateX(.3f).rotateY(-.55f));
                pose.translate(-.5, 0, -.5);
                // 0xF000F0 is full block and sky light, and endBatch flushes the buffered block
                // before the pose is popped.
                minecraft.getBlockRenderer().renderSingleBlock(blocks.get(i).defaultBlockState(), pose,
                        minecraft.renderBuffers().bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY);
                minecraft.renderBuffers().bufferSource().endBatch();
                pose.popPose();
                g.drawCenteredString(font, blocks.get(i).getName(), width * (i + 1) / 4, (int) (height * .85), 0xFF93F4E8);
            }
        }
    }
}
