/*
 * Runs a client-side lighting and gravity-face check as a tick-driven stage machine. It builds a
 * sealed concrete room on the integrated server and puts the player inside. It then compares
 * screenshot brightness against the sealed baseline after mining a floor block, holding and then
 * dropping a torch, placing a torch, and glazing part of the roof. Next it moves the player above
 * each of the six cube faces in turn, confirming the committed gravity face, sampling frame rate
 * and saving a picture. Server-side steps go through run; their errors land in failure and are
 * rethrown on the next client tick, while ready marks that a server teleport or arrival has
 * finished.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Fixture for mining and dynamic-light semantics plus every gravity face's frame rate. */
final class LightingFaceValidation {
    /**
     * Stages run in the order 0, 1, 11, 12, 13, 2, 3, 4. Each transition also zeroes ticks, so the
     * next stage's threshold cannot be met on the same tick.
     */
    private static int stage;
    /**
     * Client ticks since the last stage change, or since the last face move during face capture.
     * It keeps counting while ready is false, which lets the stall check at the end of tick catch
     * a server step that never finishes.
     */
    private static int ticks;
    /**
     * Index into CubeSurface.Face.values(); reaching 6 ends the fixture.
     */
    private static int face;
    /**
     * Written by server-thread callbacks and read by the client tick; cleared again before each
     * face move.
     */
    private static volatile boolean ready;
    /**
     * Holds a throwable caught on the server thread or from the portal future; tick rethrows it,
     * wrapped, on its next call.
     */
    private static volatile Throwable failure;
    /**
     * Floor centre of the room in the habitat's source coordinates; every room edit offsets from
     * it and maps through plot.
     */
    private static BlockPos room;
    /**
     * Brightness of the sealed unlit room, the baseline for every later lighting threshold.
     */
    private static double dark;
    /**
     * Frame-rate samples for the current face only; cleared after each face is logged.
     */
    private static final List<Integer> fps = new ArrayList<>();

    /**
     * Advances the fixture by one client tick and returns true only after the sixth face is
     * captured. It does nothing while the player is missing, the huge world is not local or a
     * universe entry is in progress. The stage checks below run one after another within a single
     * call.
     */
    static boolean tick(Minecraft mc) {
        // Server tasks cannot throw into this thread, so their failure surfaces here.
        if (failure != null) throw new IllegalStateException("Lighting and face fixture", failure);
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        ticks++;
        // Keeps rendering while unfocused and allows up to 260 frames with vsync off, so
        // frame-rate samples are not held to the display refresh.
        mc.options.pauseOnLostFocus = false;
        mc.options.enableVsync().set(false);
        mc.options.framerateLimit().set(260);
        // While hovering over a face, flight is reasserted and motion zeroed every tick, so the
        // player does not drift during sampling.
        if (stage == 4 && ready) {
            mc.player.getAbilities().flying = true;
            mc.player.setDeltaMovement(Vec3.ZERO);
        }

        // Gives the world 120 ticks before the room is requested.
        if (stage == 0 && ticks > 120) {
            stage = 1; ticks = 0;
            run(mc, p -> {
                // Creative flight is enabled and space flight is switched off in the saved player
                // data.
                p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
                SpaceData data = SpaceData.load(p); data.spaceFlyEnabled = false; data.save(p);
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                // Sealed concrete room built four blocks above the player's source position.
                room = h.source(p.position()).above(4);
                // The room spans -5..5 on x and z and 0..6 on y. The outer ring, floor (y 0) and
                // roof (y 6) are white concrete, leaving a 9×5×9 air interior. Flag 3 both updates
                // neighbours and sends the change to clients.
                h.scene().prepareArrival(() -> {
                    for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = 0; y <= 6; y++)
                        p.serverLevel().setBlock(h.plot(room.offset(x, y, z)),
                                (Math.abs(x) == 5 || Math.abs(z) == 5 || y == 0 || y == 6 ? Blocks.WHITE_CONCRETE : Blocks.AIR).defaultBlockState(), 3);
                });
                // Targets the block above the room floor, converted from body to scene
                // coordinates, facing yaw 25 with level pitch.
                Vector3d at = h.frame().bodyToScene(h.bodyPoint(room.above()));
                TravelTeleport.move(p, at.x, at.y, at.z, 25.0F, 0.0F); p.setDeltaMovement(Vec3.ZERO); ready = true;
            });
        }
        // Needs the teleport done and 160 ticks since the room was requested.
        if (stage == 1 && ready && ticks > 160) {
            dark = brightness(mc);
            capture(mc, "dev98-room-dark.png");
            // Brightness is a 0..255 average, so 55 is about 22% of full white.
            require(dark < 55.0, "sealed unlit room must render dark: " + dark);
            // Packed light stores sky light shifted left by 20 bits, so shifting by 16 and masking
            // leaves sky level times 16; zero means no sky light reaches the player.
            require(((mc.getEntityRenderDispatcher().getPackedLightCoords(mc.player, 1.0F) >> 16) & 0xFF) == 0,
                    "entity inside sealed room must not inherit empty parent sky");
            stage = 11; ticks = 0;
            // Removes the floor block at (0, 0, 2) while the roof stays closed; stage 11 expects
            // brightness within 8 of the baseline.
            run(mc, p -> { HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p); p.serverLevel().setBlock(h.plot(room.offset(0, 0, 2)), Blocks.AIR.defaultBlockState(), 3); });
        }
        if (stage == 11 && ticks > 100) {
            double mined = brightness(mc);
            capture(mc, "dev98-room-mined.png");
            require(mined < dark + 8.0, "mining below a roof must not expose sky: " + mined);
            stage = 12; ticks = 0;
            // Hands the player a torch; stage 12 needs more than 10 above the baseline from
            // held-item light alone.
            run(mc, p -> p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(Items.TORCH)));
        }
        if (stage == 12 && ticks > 120) {
            double held = brightness(mc);
            capture(mc, "dev98-room-held-torch.png");
            require(held > dark + 10.0, "held torch dynamically illuminates walls: " + held);
            stage = 13; ticks = 0;
            // Empties the hand; stage 13 expects brightness back within 8 of the baseline.
            run(mc, p -> p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY));
        }
        if (stage == 13 && ticks > 120) {
            double removed = brightness(mc);
            capture(mc, "dev98-room-torch-removed.png");
            require(removed < dark + 8.0, "removing held torch restores darkness: " + removed);
            stage = 2; ticks = 0;
            StellarAscent.LOGGER.info("DYNAMIC AND MINING LIGHTING PASSED: sealed={} removed={}", dark, removed);
            // Sets a torch on the floor at (1, 1, 2); stage 2 needs more than 15 above the
            // baseline.
            run(mc, p -> { HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p); p.serverLevel().setBlock(h.plot(room.offset(1, 1, 2)), Blocks.TORCH.defaultBlockState(), 3); });
        }
        if (stage == 2 && ticks > 100) {
            double lit = brightness(mc);
            capture(mc, "dev98-room-torch.png");
            require(lit > dark + 15.0, "torch visibly lights the room: dark=" + dark + " torch=" + lit);
            stage = 3; ticks = 0;
            // Removes that torch and turns the roof's central 5×5 square into glass, so stage 3
            // measures daylight without the torch.
            run(mc, p -> {
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                p.serverLevel().setBlock(h.plot(room.offset(1, 1, 2)), Blocks.AIR.defaultBlockState(), 3);
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
                    p.serverLevel().setBlock(h.plot(room.offset(x, 6, z)), Blocks.GLASS.defaultBlockState(), 3);
            });
        }
        if (stage == 3 && ticks > 120) {
            double window = brightness(mc);
            capture(mc, "dev98-room-window.png");
            require(window > dark + 10.0, "window admits daylight: dark=" + dark + " window=" + window);
            StellarAscent.LOGGER.info("RENDERED ROOM LIGHTING PASSED: sealed={} window={}", dark, window);
            // ready stays false until nextFace's arrival callback, so the face stage waits for the
            // first move.
            stage = 4; ticks = 0; ready = false; face = 0; nextFace(mc);
        }
        // After 240 ticks the face is checked on every tick. Samples fall at ticks 260, 280 … 400,
        // giving eight per face.
        if (stage == 4 && ready && ticks > 240) {
            HugeSurfaceFrame f = ClientHugeWorld.frame(1.0F);
            require(f.patch().face() == CubeSurface.Face.values()[face], "correct gravity face committed");
            if (ticks % 20 == 0) fps.add(mc.getFps());
            if (ticks >= 400) {
                TerrainBackdrop.validate();
                capture(mc, "dev98-face-" + f.patch().face().name().toLowerCase() + ".png");
                StellarAscent.LOGGER.info("GRAVITY FACE CAPTURED: {} FPS samples={}", f.patch().face(), fps);
                // Clearing ready stops the face stage until the next arrival; after face index 5
                // the method returns true instead of requesting another move.
                fps.clear(); face++; ticks = 0; ready = false;
                if (face == 6) return true;
                nextFace(mc);
            }
        }
        // Any stage, including a wait on ready, fails once 1500 ticks pass without a reset.
        require(ticks < 1500, "lighting fixture stalled at stage " + stage);
        return false;
    }

    /**
     * Queues a server task that asks for a portal site on face index face of the current planet.
     * When that future completes, it returns to the server thread, converts the site into cube
     * coordinates and sends the player to a point 24 blocks above it. The arrival callback
     * re-enables flight and sets ready; an exception in the task or a failed future is kept in
     * failure.
     */
    private static void nextFace(Minecraft mc) {
        run(mc, p -> {
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
            int planet = h.planet();
            CubeSurface.Face direction = CubeSurface.Face.values()[face];
            HugeWorldRuntime.portalSite(p, planet, direction, 0L, 0L, false).thenAccept(point -> p.server.execute(() -> {
                try {
                    CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).surface(planet);
                    CubeSurface.Point local = surface.fromBody(point);
                    // Negative heights are clamped to zero, so the target is at least 24 above the
                    // half extent. With height -10 it sits at halfExtent + 24; with height 30 it
                    // sits at halfExtent + 54.
                    Vector3d above = direction.toBody(local.u(), surface.halfExtent() + Math.max(0.0, local.height()) + 24.0, local.v());
                    HugeWorldRuntime.portalArrival(p, planet, above, arrival -> {
                        p.getAbilities().flying = true; p.onUpdateAbilities(); ready = true;
                    });
                } catch (Throwable t) { failure = t; }
            })).exceptionally(t -> { failure = t; return null; });
        });
    }

    /**
     * Averages (R+G+B)/3 over the central third of the frame, sampling every fourth pixel in each
     * direction, for a value in 0..255; the result does not depend on the pixel's channel order. A
     * 1920×1080 frame gives 90 rows by 160 columns, or 14400 samples. The native image is closed
     * after use.
     */
    private static double brightness(Minecraft mc) {
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            double total = 0.0; int n = 0;
            for (int y = image.getHeight() / 3; y < image.getHeight() * 2 / 3; y += 4)
                for (int x = image.getWidth() / 3; x < image.getWidth() * 2 / 3; x += 4) {
                    int c = image.getPixelRGBA(x, y); total += ((c & 255) + (c >> 8 & 255) + (c >> 16 & 255)) / 3.0; n++;
                }
            return total / n;
        }
    }

    /**
     * Saves a named screenshot into the game directory and discards the result message.
     */
    private static void capture(Minecraft mc, String name) { Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {}); }
    /**
     * Throws with the given text when the condition is false, stopping the fixture.
     */
    private static void require(boolean value, String text) { if (!value) throw new IllegalStateException(text); }
    /**
     * Runs action on the integrated server thread with the server's own player object, looked up
     * by UUID when the task runs; anything it throws is stored in failure for tick to rethrow.
     */
    private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Throwable t) { failure = t; }
        });
    }
}
