// Plain stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    /**
     * This bolt only vanishes. It never sets fire or strikes entities as Minecraft's does.
     */
    @Override public void tick() { super.tick(); if (tickCount > 2) discard(); }
}
