// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawner: only what this project calls.
package net.minecraft.world.level.block.entity.trialspawner;

import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;

public final class TrialSpawner {
    private final TrialSpawnerBlockEntity owner;
    /**
     * Nothing in this stub fills this data, so it stays empty, where the game's spawner tracks its
     * spawned mobs in it.
     */
    private final TrialSpawnerData data = new TrialSpawnerData();

    public TrialSpawner(TrialSpawnerBlockEntity owner) { this.owner = owner; }

    public TrialSpawnerState getState() { return owner.getBlockState().getValue(TrialSpawnerBlock.STATE); }
    public boolean isOminous() { return owner.getBlockState().getValue(TrialSpawnerBlock.OMINOUS); }
    public TrialSpawnerData getData() { return data; }
}
