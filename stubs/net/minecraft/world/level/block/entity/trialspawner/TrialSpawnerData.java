// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerData: only what this project calls.
package net.minecraft.world.level.block.entity.trialspawner;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TrialSpawnerData {
    protected final Set<UUID> currentMobs = new HashSet<>();

    public boolean haveAllCurrentMobsDied() { return currentMobs.isEmpty(); }
}
