/*
 * Checks creative flight during transit from client ticks, with server-side setup and checks
 * queued through run and any exception rethrown on the next tick. Stage 0 puts the player in
 * creative transit with space fly off, an empty chest slot and a small asteroid velocity. Stage 1
 * waits for transit, then checks that forward and backward inputs follow the camera at yaw 0 and
 * 180. Stage 2 holds forward for 30 ticks, records the position at tick 45, and at tick 75
 * requires no further movement and zero velocity.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Checks that creative flight in transit follows the camera and stops without keeping orbital momentum. */
final class CreativeFlightValidation {
    /**
     * Reset to zero at each stage change, so the stage-2 schedule and the 250-tick timeout count
     * from the start of the current stage.
     */
    private static int ticks;
    private static int stage;
    /**
     * Set inside server tasks and read on the client, which is why they are volatile.
     */
    private static volatile boolean ready;
    private static volatile boolean done;
    private static volatile Throwable failure;
    /**
     * Written and read only inside server tasks, so each check compares against a position
     * recorded on the server thread.
     */
    private static Vec3 start;
    private static Vec3 held;

    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Creative stopping", failure);
        }
        if (mc.player == null || !ClientUniverse.active()) {
            return false;
        }
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // Stage 0 runs only once; the next stage waits for ready, which is set only after the
        // server task completes.
        if (stage == 0) {
            stage = 1;
            ticks = 0;
            run(mc, p -> {
                p.setGameMode(GameType.CREATIVE);
                SpaceData d = SpaceData.load(p);
                d.spaceFlyEnabled = false;
                d.save(p);
                p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                UniverseTravel.approach(p, 0);
                // Stores an asteroid position 0.2 above the observer with a small nonzero
                // velocity, giving momentum that the stop must remove.
                UniverseTravel.storeAsteroidPosition(p,
                        UniverseTravel.observer(p).add(0, 0.2, 0),
                        new Vec3(0.0001, -0.0002, 0.0003));
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                UniverseService.send(p);
                ready = true;
            });
        }
        // Needs the server setup finished, more than 50 ticks in the stage, and the client in
        // transit.
        if (stage == 1 && ready && ticks > 50 && ClientUniverse.transit()) {
            if (!CreativeFlightControl.active(mc.player)) {
                throw new IllegalStateException("Ordinary creative flight inactive");
            }
            // With zero yaw and pitch, plain creative flight must not turn on the free-flight
            // camera's roll.
            mc.player.setYRot(0);
            mc.player.setXRot(0);
            if (FreeFlightCamera.active(mc.player)) {
                throw new IllegalStateException("Creative flight enabled inertial roll");
            }
            checkDirection(mc);
            mc.player.setYRot(180);
            checkDirection(mc);
            stage = 2;
            ticks = 0;
            run(mc, p -> start = UniverseTravel.observer(p));
        }
        if (stage == 2) {
            // Forward is held for ticks 0 to 29 and released at tick 30.
            mc.options.keyUp.setDown(ticks < 30);
            if (ticks == 30) {
                run(mc, p -> {
                    // Any displacement of 1e-12 or more counts as movement.
                    if (UniverseTravel.observer(p).distanceTo(start) < 1e-12) {
                        throw new IllegalStateException("Creative movement ignored");
                    }
                });
            }
            if (ticks == 45) {
                run(mc, p -> held = UniverseTravel.observer(p));
            }
            if (ticks == 75) {
                run(mc, p -> {
                    // Between ticks 45 and 75 the observer may drift at most 1e-13, and the
                    // velocity must be exactly zero.
                    if (UniverseTravel.observer(p).distanceTo(held) > 1e-13
                            || UniverseTravel.velocity(p).lengthSqr() != 0) {
                        throw new IllegalStateException("Creative release kept orbital momentum");
                    }
                    done = true;
                });
            }
        }
        if (ticks > 250) {
            throw new IllegalStateException("Creative stop timed out");
        }
        return done;
    }

    /**
     * Calls capture directly with a W input and compares the result with the yaw direction in the
     * gravity frame near a planet, or with the look vector elsewhere, requiring a dot product of
     * at least 0.99999. The S input must then cancel W to within 1e-8, and a final zero input
     * clears the motion.
     */
    static void checkDirection(Minecraft mc) {
        CreativeFlightControl.capture(mc.player, new Vec3(0, 0, 1));
        Vec3 expected = CreativeFlightControl.planetRelative()
                ? RotationUtil.vecPlayerToWorld(
                new Vec3(0, 0, 1).yRot((float) Math.toRadians(-mc.player.getYRot())),
                GravityChangerAPI.getGravityDirection(mc.player))
                : mc.player.getLookAngle();
        if (CreativeFlightControl.motion.normalize().dot(expected) < 0.99999) {
            throw new IllegalStateException("W does not follow the camera");
        }
        Vec3 forward = CreativeFlightControl.motion;
        CreativeFlightControl.capture(mc.player, new Vec3(0, 0, -1));
        if (forward.add(CreativeFlightControl.motion).length() > 1e-8) {
            throw new IllegalStateException("S is not opposite W");
        }
        CreativeFlightControl.capture(mc.player, Vec3.ZERO);
    }

    /**
     * The server player is looked up by the client player's UUID, and any exception is kept in
     * failure.
     */
    private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList()
                        .getPlayer(mc.player.getUUID()));
            } catch (Throwable t) {
                failure = t;
            }
        });
    }

    private CreativeFlightValidation() {
    }
}
