// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerState: only what this project calls.
package net.minecraft.world.level.block.entity.trialspawner;

public enum TrialSpawnerState {
    INACTIVE(0), WAITING_FOR_PLAYERS(4), ACTIVE(8), WAITING_FOR_REWARD_EJECTION(8), EJECTING_REWARD(8), COOLDOWN(0);

    private final int lightLevel;

    TrialSpawnerState(int lightLevel) { this.lightLevel = lightLevel; }

    public int lightLevel() { return lightLevel; }
}
