/*
 * Runs an end-to-end staff and impact scenario using real client input, advancing one stage per
 * client tick. Server-side setup runs through `server`, which flips the volatile `ready` flag or
 * records a throwable in `failure`. The client then waits on `ready` before acting. During the
 * drag stage, the renderer's `rendered` and the network's `acknowledged` callbacks count frames
 * and authoritative updates, and `tick` checks those counts and the size of each visual step
 * against the planet radius. Later stages move the observer outward, launch a catastrophic strike,
 * follow its flare and capture screenshots until the target is gone.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Real input: drag a planet during rendering, then watch a catastrophic strike in space. */
final class StaffImpactValidation {
    /**
     * Reset to 0 at every stage change, so each stage's thresholds and the 4700 timeout count from
     * that stage's start.
     */
    private static int ticks;
    private static int stage;
    private static volatile Throwable failure;
    /**
     * Written by the server task and polled by the client thread; stages 1 and 3 wait on it.
     */
    private static volatile boolean ready;
    private static Vec3 first;
    /**
     * The target body's radius, written by `placeObserver` on the server thread. The drag-movement
     * and jump checks are scaled by it.
     */
    private static double radius;
    private static float baseYaw;
    private static float basePitch;
    private static int frames;
    private static int acknowledgements;
    /**
     * Largest observer displacement between consecutive rendered frames during stage 2.
     */
    private static double maxJump;
    private static Vec3 lastFrame;
    private static long impactId = -1;
    private static int capture;

    /**
     * Only counts frames during stage 2. The first frame just seeds `lastFrame`, so it cannot
     * contribute a jump.
     */
    static void rendered(Vec3 observer) {
        if (stage != 2) return;
        if (lastFrame != null) maxJump = Math.max(maxJump, observer.distanceTo(lastFrame));
        lastFrame = observer;
        frames++;
    }

    static void acknowledged() {
        if (stage == 2) acknowledgements++;
    }

    static boolean tick(Minecraft client) {
        if (failure != null) throw new IllegalStateException("Staff/space impact fixture", failure);
        if (client.player == null || client.level == null) return false;
        client.options.pauseOnLostFocus = false;
        client.options.hideGui = true;
        // Because `ticks` resets per stage, this timeout limits each stage, not the whole run.
        if (++ticks > 4700) throw new IllegalStateException("Staff/space impact timeout at " + stage);

        if (stage == 0) {
            if (!ClientHugeWorld.local()) return false;
            stage = 1;
            ticks = 0;
            server(client, p -> {
                p.setGameMode(GameType.CREATIVE);
                var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                    "simulated:creative_physics_staff"));
                p.getInventory().setItem(p.getInventory().selected, new ItemStack(item));
                p.containerMenu.broadcastChanges();
                // The player approaches body 0, and the observer is then placed 9 radii from its
                // centre.
                UniverseTravel.approach(p, 0);
                placeObserver(p, 9);
                command(p, "spaceflight 1");
                ready = true;
            });
            return false;
        }
        // Waits until the server setup has finished, 40 ticks have passed and the client reports
        // transit before grabbing.
        if (stage == 1 && ready && ticks > 40 && ClientUniverse.transit()) {
            aim(ClientUniverse.body(UniverseRegistry.entry(0).body()));
            if (!HugeStaffClient.use(null) || !HugeStaffClient.selected()) {
                throw new IllegalStateException("Actual staff failed to grab planet");
            }
            // Baseline view angles that the stage 2 camera sway oscillates around.
            baseYaw = client.player.getYRot();
            basePitch = client.player.getXRot();
            HugeStaffClient.frame();
            first = ClientUniverse.body(UniverseRegistry.entry(0).body());
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Sways yaw by ±5 degrees around the baseline with a period of about 105 ticks (2π /
            // 0.06), so the staff is exercised under a moving view.
            FreeFlightCamera.aim((float) (baseYaw + Math.sin(ticks * 0.06) * 5), basePitch);
            // Every 7 ticks the scroll pushes the planet +0.2 before tick 80 and pulls it -0.2
            // afterwards.
            if (ticks % 7 == 0) HugeStaffClient.scroll(ticks < 80 ? 0.2 : -0.2);
            if (ticks % 3 == 0) HugeStaffClient.rotate(0.7, 0.3);
            HugeStaffClient.frame();
            if (!HugeStaffClient.selected()) throw new IllegalStateException("Staff lost planet during drag");
            if (ticks == 100) shot(client, "dev57-staff-drag.png");
            if (ticks > 160) {
                // Over more than 160 ticks, at least 100 rendered frames and 80 server
                // acknowledgements are required.
                if (frames < 100 || acknowledgements < 80) {
                    throw new IllegalStateException("Missing per-frame/per-tick staff updates: "
                        + frames + " / " + acknowledgements);
                }
                // The planet must move at least 5% of its radius; for a radius of 1000, that is 50
                // units.
                if (ClientUniverse.body(UniverseRegistry.entry(0).body()).distanceTo(first) < radius * 0.05) {
                    throw new IllegalStateException("Staff did not move visible planet");
                }
                // A single frame step above 0.6 radii counts as a visible jump.
                if (maxJump > radius * 0.6) {
                    throw new IllegalStateException("Staff jumped visually: " + maxJump / radius + " radii");
                }
                StellarAscent.LOGGER.info("STAFF GAME PASSED: renderedFrames={} authoritativeUpdates={} maximumFrameStep={} planet radii",
                    frames, acknowledgements, maxJump / radius);
                HugeStaffClient.lock();
                stage = 3;
                ticks = 0;
                ready = false;
                server(client, p -> {
                    placeObserver(p, 90);
                    ready = true;
                });
            }
            return false;
        }
        if (stage == 3 && ready && ticks > 40) {
            aim(ClientUniverse.body(UniverseRegistry.entry(0).body()));
            shot(client, "dev57-before-impact.png");
            // Launches a strike on body 0 via the command line, with operator permission supplied
            // by `command`.
            server(client, p -> command(p, "stellarimpact launch 0 25000 1000000 iron confirm"));
            stage = 4;
            ticks = 0;
            return false;
        }
        if (stage == 4) {
            // Waits for the first catastrophic flare and remembers its id, so stage 5 follows that
            // exact event.
            var flare = ClientImpacts.flares().stream().filter(ImpactPacket.Flare::catastrophic).findFirst().orElse(null);
            if (flare == null) return false;
            impactId = flare.id();
            stage = 5;
            ticks = 0;
            return false;
        }
        if (stage == 5) {
            // Stage 5 fails if the tracked flare disappears before the final capture.
            var flare = ClientImpacts.flares().stream().filter(f -> f.id() == impactId).findFirst()
                .orElseThrow(() -> new IllegalStateException("Long blast disappeared before 120 seconds"));
            double age = ClientImpacts.age(flare);
            // Aims at the flare's extrapolated position, computed as its start position plus
            // velocity times age.
            aim(flare.position().add(flare.velocity().scale(age)));
            // `capture` orders the four screenshots so each is taken once, at ages 2, 20, 65 and
            // 125 seconds.
            if (age > 2 && capture == 0) { shot(client, "dev57-impact-02s.png"); capture++; }
            if (age > 20 && capture == 1) { shot(client, "dev57-impact-20s.png"); capture++; }
            if (age > 65 && capture == 2) { shot(client, "dev57-impact-65s.png"); capture++; }
            if (age > 125 && capture == 3) {
                shot(client, "dev57-impact-125s.png");
                // After 125 seconds, the catastrophic event must have destroyed the target body.
                if (ImpactRuntime.alive(0, UniverseRegistry.entry(0).body())) {
                    throw new IllegalStateException("Catastrophic event left target alive");
                }
                StellarAscent.LOGGER.info("DISTANT IMPACT GAME PASSED: catastrophic blast visible for {} seconds, orbital distance={} blocks",
                    age, ClientUniverse.observer().distanceTo(flare.position()) * ClientUniverse.blocksPerAU());
                return true;
            }
        }
        return false;
    }

    /**
     * Places the observer `radii` body radii along +Z from body 0's current centre, moving with
     * the body's velocity. It also sets `radius` for the client-side checks before sending the
     * updated universe state.
     */
    private static void placeObserver(ServerPlayer player, double radii) {
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        UniverseRegistry.Entry entry = UniverseRegistry.entry(0);
        OrbitalGravity.State body = data.bodyNow(entry.system(), entry.body(), player.serverLevel().getGameTime());
        radius = data.impacts(0).radius(entry.body());
        UniverseTravel.storeAsteroidPosition(player,
            CollisionPhysics.position(body).add(0, 0, radius * radii), CollisionPhysics.velocity(body));
        UniverseService.send(player);
    }

    /**
     * Converts a cosmic position into camera angles relative to the observer. Yaw is atan2(-x, z),
     * so a target along +Z gives 0° and one along -X gives 90°. Pitch is the negated elevation
     * angle.
     */
    private static void aim(Vec3 cosmic) {
        Vec3 scene = UniverseTravel.rotate(ClientUniverse.cosmicToScene(),
            cosmic.subtract(ClientUniverse.observer()));
        FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-scene.x, scene.z)),
            (float) -Math.toDegrees(Math.atan2(scene.y, scene.horizontalDistance())));
    }

    private static void command(ServerPlayer player, String text) {
        player.getServer().getCommands().performPrefixedCommand(
            player.createCommandSourceStack().withPermission(4), text);
    }

    /**
     * Runs `action` on the server thread with the server-side player looked up by UUID. Any
     * throwable is stored in `failure` and rethrown on the next client tick.
     */
    private static void server(Minecraft client, Consumer<ServerPlayer> action) {
        IntegratedServer server = client.getSingleplayerServer();
        UUID id = client.player.getUUID();
        server.execute(() -> {
            try {
                action.accept(server.getPlayerList().getPlayer(id));
            } catch (Throwable throwable) {
                failure = throwable;
            }
        });
    }

    private static void shot(Minecraft client, String name) {
        // Saves the current main render target; the result message is ignored.
        Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), message -> { });
    }
}
