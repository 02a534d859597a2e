/*
 * Runs each client tick while the server-side damage fixture plays out, timed by
 * ThrusterDamageValidation.ticks. Once the player is riding, it sets up a third-person camera,
 * throws if a broken engine in the client level resolves an active plume between ticks 41 and 144,
 * and takes one screenshot in each of two tick windows. It returns false until
 * HugeRocketValidation.passed is set; after that it returns true if both screenshots exist and the
 * renderer counted at least 10 crack, 10 smoke and 2 debris frames, and throws otherwise.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.ThrusterFailures;
import com.obrolio.stellarascent.world.huge.HugeRocketValidation;
import com.obrolio.stellarascent.world.huge.ThrusterDamageValidation;
import com.mojang.blaze3d.platform.NativeImage;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterPlumeResolver;

import java.io.IOException;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/** Client follow-on that checks the thruster damage effects render, and captures damage and repair frames. */
final class ThrusterDamageClientValidation {
    /**
     * Each flag latches so its step happens once per run.
     */
    private static boolean prepared, broken, repair;

    static boolean tick(Minecraft mc) throws IOException {
        if (HugeRocketValidation.failure != null) throw new IllegalStateException("Damage fixture failed", HugeRocketValidation.failure);
        // Nothing runs until the player is seated, since the fixture's rocket carries them.
        if (mc.player == null || !mc.player.isPassenger()) return false;
        if (!prepared) {
            // Closing any screen keeps menus out of the screenshots.
            mc.setScreen(null); mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); mc.options.fov().set(85);
            mc.player.setYRot(135f); mc.player.setXRot(15f); prepared = true;
        }
        int ticks = ThrusterDamageValidation.ticks;
        // While the destruction cascade runs, nothing that is broken may be shown burning.
        if (ticks > 40 && ticks < 145) {
            for (AbstractThrusterBlockEntity engine : ThrusterFailures.loaded()) {
                if (engine.getLevel() == mc.level
                        && ThrusterFailures.broken(engine)
                        && ThrusterPlumeResolver.resolve(engine).active()) {
                    throw new IllegalStateException("Broken engine still renders exhaust: " + engine.getClass());
                }
            }
        }
        // If client ticks miss either window, its flag stays false and the final check throws.
        if (ticks > 37 && ticks < 55 && !broken) { capture(mc, "thruster-debris-damage.png"); broken = true; }
        if (ticks > 115 && ticks < 135 && !repair) { capture(mc, "thruster-spanner-repair.png"); repair = true; }
        if (!HugeRocketValidation.passed) return false;
        if (broken && repair && ThrusterDamageRenderer.crackFrames() >= 10
                && ThrusterDamageRenderer.smokeFrames() >= 10
                && ThrusterDamageRenderer.debrisFrames() >= 2) {
            StellarAscent.LOGGER.info("THRUSTER DAMAGE CLIENT PASSED: cracks={} smoke={} flying debris={} repair screenshots; damaged exhaust disabled",
                    ThrusterDamageRenderer.crackFrames(), ThrusterDamageRenderer.smokeFrames(),
                    ThrusterDamageRenderer.debrisFrames());
            StellarAscent.LOGGER.info("HUGE CLIENT VALIDATION PASSED: run={} high-speed debris damage and spanner repair",
                    System.getProperty("stellarascent.hugeValidationRun", "manual"));
            return true;
        }
        // Reached only after the server fixture passed, so a missing screenshot or effect fails at
        // once instead of waiting.
        throw new IllegalStateException("Missing damage effects: cracks=" + ThrusterDamageRenderer.crackFrames() + " smoke=" + ThrusterDamageRenderer.smokeFrames() + " debris=" + ThrusterDamageRenderer.debrisFrames());
    }

    private static void capture(Minecraft mc, String name) throws IOException {
        // The screenshot lands in the game directory; try-with-resources releases the native image
        // memory.
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { image.writeToFile(mc.gameDirectory.toPath().resolve(name)); }
    }
    private ThrusterDamageClientValidation() {}
}
