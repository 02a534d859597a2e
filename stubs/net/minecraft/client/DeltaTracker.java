// Plain stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what this project calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
    float getRealtimeDeltaTicks();

    /** A tracker whose values are set by the client loop. */
    final class Timer implements DeltaTracker {
        float deltaTicks;
        float partialTick;

        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }
        /**
         * The flag is ignored here, unlike the game's timer, which can give a different partial
         * tick while the game is frozen.
         */
        @Override public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) { return partialTick; }
        @Override public float getRealtimeDeltaTicks() { return deltaTicks; }
    }
}
