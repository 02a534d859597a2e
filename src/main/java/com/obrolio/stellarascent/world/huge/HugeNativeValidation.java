package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Switch for the disposable native-physics fixture. With it on, the overworld is an airless,
 * gravity-free test bed: celestial bodies, planet sub-levels and the huge-world format marker are
 * left alone so fixtures start from a clean level. The fixture itself runs here on the server
 * tick: the one-shot checks (cold landings, End city upgrade, external storage) on the first
 * tick, then the stepped ones (flight brake, then rocket terrain) one step a tick until they finish.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeNativeValidation {
    /**
     * Static, so the flags last for the JVM. A second server started in the same process does not
     * run the fixture again.
     */
    private static boolean started, brakeDone, finished;

    /** Set with -Dstellarascent.hugeNativeValidation=true; read on every call. */
    public static boolean enabled() {
        // Boolean.getBoolean reads the system property, so the switch can't be changed by a config
        // file.
        return Boolean.getBoolean("stellarascent.hugeNativeValidation");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!enabled() || finished) return;
        ServerLevel level = event.getServer().overworld();
        // With no overworld yet, the fixture waits for a later tick.
        if (level == null) return;
        try {
            if (!started) {
                // Set before the checks run, so a failing one-shot check is not retried on the
                // next tick.
                started = true;
                HugeWorldRuntime.verifyColdLanding(level);
                EndCityUpgradeValidation.verify(level);
                ExternalStorageValidation.run(level);
                StellarAscent.LOGGER.info("HUGE NATIVE ONE-SHOT CHECKS PASSED: cold landings, End city upgrade, external storage");
            }
            // One brake step a tick. Even the tick that finishes it returns, so rocket terrain
            // starts on the tick after.
            if (!brakeDone) { brakeDone = FlightBrakeValidation.tick(level); return; }
            // False means rocket terrain has more steps, so finished stays false.
            if (!RocketTerrainValidation.tick(level)) return;
            StellarAscent.LOGGER.info("HUGE NATIVE VALIDATION PASSED");
        } catch (Throwable failure) {
            StellarAscent.LOGGER.error("HUGE NATIVE VALIDATION FAILED", failure);
        }
        // Passed or failed, the fixture runs once.
        finished = true;
    }

    private HugeNativeValidation() {}
}
