/*
 * Contract for a positioned pilot in a level that exposes power, switches autopilot and receives
 * target, distance and status telemetry.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface WiredPilot {
    BlockPos getBlockPos();

    Level getLevel();

    AutopilotPower power();

    boolean autopilot();

    void autopilot(boolean autopilot);

    void autopilotTelemetry(String target, int distance, String status);
}
