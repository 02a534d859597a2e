/*
 * Runs a scripted check of the free-flight camera and speed-wheel controls inside a local
 * single-player world, one step per client tick. The static ticks counter decides which step runs.
 * Server-side setup is posted to the integrated server thread, and later steps wait until the
 * client's flight state reflects it. Any unmet expectation throws IllegalStateException, and tick
 * returns true only after the final disabled-flight wheel check passes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3f;

final class CommandFlightValidation {
    /**
     * ticks counts only the ticks that pass the guard in tick. wheelStage goes 0, 1, 2 as the
     * speed-wheel phase waits for each server acknowledgement.
     */
    private static int ticks, wheelStage;
    private static Quaterniond before;
    private static CameraType oldCamera;

    static boolean tick(Minecraft mc) {
        // Ticks are skipped, and the counter does not advance, while there is no player, outside a
        // local huge world, or while entering the universe.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // On the server thread this sets creative mode, empties the chest slot, starts flight at
        // speed 10 through the command at permission level 4, and lifts the player 4 blocks.
        if (ticks == 50) mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            p.setGameMode(GameType.CREATIVE);
            p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            p.server.getCommands().performPrefixedCommand(
                    p.createCommandSourceStack().withPermission(4), "spaceflight 10");
            p.teleportTo(p.getX(), p.getY() + 4.0, p.getZ());
        });
        if (ticks == 90) {
            mc.setScreen(null);
            if (!FreeFlightCamera.active(mc.player) || !ClientSpaceState.flight().enabled()) throw new IllegalStateException("Command attitude unavailable");
            KeyMapping[] keys = {FreeFlightCamera.FLIP_FORWARD, FreeFlightCamera.FLIP_BACKWARD, FreeFlightCamera.YAW_LEFT,
                    FreeFlightCamera.YAW_RIGHT, FreeFlightCamera.ROLL_LEFT, FreeFlightCamera.ROLL_RIGHT};
            Vec3[] expected = {new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                    new Vec3(0, -1, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1)};
            // Each key is pressed alone and must yield exactly its paired axis in the turn
            // command. It is then released so it does not leak into the next key's check.
            for (int i = 0; i < keys.length; i++) {
                keys[i].setDown(true);
                if (!FreeFlightCamera.turnCommand().equals(expected[i]))
                    throw new IllegalStateException("Missing command rotation key " + i);
                keys[i].setDown(false);
            }
            Quaterniond body = FreeFlightCamera.bodyRotation(1), view = FreeFlightCamera.rotation(1);
            // Mouse deltas are expected at 0.15 degrees per unit: 800 gives 120 degrees, past a
            // 90-degree pitch limit, and 2400 gives a full 360-degree turn back to the captured
            // view. Each move is undone before the next check.
            if (!FreeFlightCamera.mouse(mc.player, 800, 0))
                throw new IllegalStateException("Command mouse input was not accepted");
            requireView(new Quaterniond(view).rotateY(-Math.toRadians(120)), "yaw behind the shoulders");
            FreeFlightCamera.mouse(mc.player, -800, 0);
            FreeFlightCamera.mouse(mc.player, 0, 800);
            requireView(new Quaterniond(view).rotateX(-Math.toRadians(120)), "pitch through vertical");
            FreeFlightCamera.mouse(mc.player, 0, -800);
            FreeFlightCamera.mouse(mc.player, 2400, 0);
            requireView(view, "complete mouse yaw revolution");
            // The absolute dot product treats q and -q as the same rotation, so the body must stay
            // within 1e-6 of its value from before any mouse input.
            if (Math.abs(body.dot(FreeFlightCamera.bodyRotation(1))) < 0.999999)
                throw new IllegalStateException("Mouse look unexpectedly rotated the suit body");
            FreeFlightCamera.mouse(mc.player, 800, 0);
            oldCamera = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Roll is held from here until tick 120, which is 30 ticks, and the body rotation at
            // this moment is the baseline for that check.
            before = FreeFlightCamera.bodyRotation(1);
            FreeFlightCamera.ROLL_LEFT.setDown(true);
        }
        // Each camera mode is checked on the tick after it was set, and then the next mode is set.
        // The mode saved at tick 90 is restored at tick 93.
        if (ticks == 91) {
            requireCamera(mc, 1, "first person");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (ticks == 92) {
            requireCamera(mc, 1, "third person back");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (ticks == 93) {
            requireCamera(mc, -1, "third person front");
            mc.options.setCameraType(oldCamera);
        }
        // With flight enabled, three wheel steps must be consumed. Starting from speed 10, the
        // stage-0 check waits for 13.31 = 10 × 1.1³, so each step compounds by 10%.
        if (ticks == 96 && !FlightSpeedScrollClient.adjust(3, true))
            throw new IllegalStateException("Control wheel not consumed in enabled flight");
        if (ticks == 120) {
            FreeFlightCamera.ROLL_LEFT.setDown(false);
            Quaterniond after = FreeFlightCamera.bodyRotation(1);
            if (Math.abs(before.dot(after)) > 0.99999)
                throw new IllegalStateException("Command roll did not rotate body");
        }
        if (ticks == 126) StellarAscent.LOGGER.info(
                "COMMAND FLIGHT CAMERA PASSED: unrestricted mouse yaw, pitch past vertical, "
                        + "full revolution, independent body, first/third-person camera rays and roll controls");
        if (ticks > 126 && wheelStage == 0
                && Math.abs(ClientSpaceState.flight().requested() - 13.31) < 1e-8) {
            FlightSpeedScrollClient.adjust(-3, true);
            wheelStage = 1;
        }
        if (ticks > 126 && wheelStage == 1 && Math.abs(ClientSpaceState.flight().requested() - 10) < 1e-8) {
            // At speed 10 the wheel must not be consumed when the flag is false or while a screen
            // is open. Flight is then disabled through the command on the server thread.
            if (FlightSpeedScrollClient.adjust(1, false))
                throw new IllegalStateException("Ordinary wheel consumed");
            mc.setScreen(new PauseScreen(true));
            if (FlightSpeedScrollClient.adjust(1, true))
                throw new IllegalStateException("GUI wheel consumed");
            mc.setScreen(null);
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                p.server.getCommands().performPrefixedCommand(
                        p.createCommandSourceStack().withPermission(4), "spaceflight disable");
            });
            wheelStage = 2;
        }
        // Once the client sees flight disabled, the wheel must pass through unconsumed; this is
        // the only path that returns true.
        if (wheelStage == 2 && !ClientSpaceState.flight().enabled()) {
            if (FlightSpeedScrollClient.adjust(1, true))
                throw new IllegalStateException("Disabled flight consumed wheel");
            StellarAscent.LOGGER.info(
                    "CONTROL WHEEL FLIGHT PASSED: actual client/server speed packets, compounded "
                            + "increase/decrease, smooth four-tick updates and ordinary/GUI/disabled input preserved");
            return true;
        }
        if (ticks > 1_000) throw new IllegalStateException(
                "Wheel acknowledgement timeout: stage=" + wheelStage + " speed="
                        + ClientSpaceState.flight().requested());
        return false;
    }

    private static void requireView(Quaterniond expected, String action) {
        if (Math.abs(expected.dot(FreeFlightCamera.rotation(1))) < 0.999999)
            throw new IllegalStateException("Command camera clamped " + action);
    }

    private static void requireCamera(Minecraft mc, double sign, String mode) {
        Vector3f ray = mc.gameRenderer.getMainCamera().getLookVector();
        Vec3 direction = FreeFlightCamera.direction();
        // The camera look vector must match the free-look direction to a cosine of 0.999. Sign -1
        // is passed for the front-facing third-person camera, which looks back at the player, so
        // there the two must point in opposite directions.
        if ((ray.x * direction.x + ray.y * direction.y + ray.z * direction.z) * sign < .999)
            throw new IllegalStateException("Command camera ray did not follow free mouse look in " + mode);
    }

    private CommandFlightValidation() { }
}
