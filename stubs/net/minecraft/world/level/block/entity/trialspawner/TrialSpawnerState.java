// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerState: only what this project calls.
package net.minecraft.world.level.block.entity.trialspawner;

public class TrialSpawnerState {
}
