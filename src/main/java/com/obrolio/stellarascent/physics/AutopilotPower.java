/*
 * Holds at most one FE unit that anything may push in but nothing may pull out. consume spends it
 * at most once per game tick. available also reports power in the same or the next tick after a
 * successful consume, so a feed that refills every tick reads as steady.
 */
package com.obrolio.stellarascent.physics;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * One-unit energy buffer: it accepts a single unit of FE and spends it at most once per game tick.
 */
public final class AutopilotPower implements IEnergyStorage {
    private int supplied;
    /**
     * Long.MIN_VALUE marks that nothing has been consumed yet. powered starts false, so available
     * never subtracts from this value.
     */
    private long spentTick = Long.MIN_VALUE;
    private boolean powered;

    public boolean supplied() {
        return this.supplied > 0;
    }

    public boolean available(long gameTime) {
        return this.supplied > 0 || this.powered && gameTime >= this.spentTick && gameTime - this.spentTick <= 1;
    }

    public boolean consume(long gameTime) {
        if (gameTime == this.spentTick) return this.powered;
        this.spentTick = gameTime;
        this.powered = this.supplied > 0;
        if (this.powered) this.supplied--;
        return this.powered;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        // Negative offers accept 0. Offering 500 to an empty buffer accepts 1, and to a full one
        // accepts 0.
        int accepted = Math.min(Math.max(0, toReceive), 1 - this.supplied);
        if (!simulate) this.supplied += accepted;
        return accepted;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return this.supplied;
    }

    @Override
    public int getMaxEnergyStored() {
        return 1;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
