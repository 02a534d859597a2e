/*
 * Checks the LabMachine batch timeline end to end: a batch starts, there is no output or input
 * consumption for 1199 ticks, the pending batch survives an NBT save and reload, and it completes
 * on tick 1200. It returns false only when the first process() call refuses to start. Otherwise it
 * throws IllegalStateException naming the first broken expectation.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.genetics.LabMachine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class LabTimingValidation {
    static boolean finish(LabMachine machine) {
        if (!machine.process()) return false;
        int parentA = machine.storage.getItem(0).getCount();
        int parentB = machine.storage.getItem(1).getCount();
        // While a batch runs, a second process() call must return false and output slot 2 must
        // still be empty.
        if (!machine.storage.getItem(2).isEmpty() || machine.process()) {
            throw new IllegalStateException("Lab produced instantly or accepted a second simultaneous batch");
        }
        // Stops one tick short of 1200, so the batch must still be pending with both parent counts
        // unchanged.
        for (int tick = 0; tick < 1199; tick++) machine.processTick();
        if (!machine.storage.getItem(2).isEmpty() || machine.storage.getItem(0).getCount() != parentA
            || machine.storage.getItem(1).getCount() != parentB) {
            throw new IllegalStateException("Lab finished before 60 seconds");
        }
        Level world = machine.getLevel();
        CompoundTag saved = machine.saveWithoutMetadata(world.registryAccess());
        // A fresh machine at the same position and state loads the saved tag, so only persisted
        // fields carry over.
        LabMachine restored = new LabMachine(machine.getBlockPos(), machine.getBlockState());
        restored.setLevel(world);
        restored.loadWithComponents(saved, world.registryAccess());
        if (!restored.processing() || restored.thawProgress() != machine.thawProgress()) {
            throw new IllegalStateException("Lab lost its pending batch on reload");
        }
        // Both copies take the final tick. The original must produce output and take exactly one
        // item from each of slots 0 and 1. The reloaded copy must yield an identical stack, which
        // shows the result survives the save instead of being rolled again.
        restored.processTick();
        machine.processTick();
        ItemStack rolledOnce = machine.storage.getItem(2);
        if (rolledOnce.isEmpty() || machine.processing() || machine.storage.getItem(0).getCount() != parentA - 1
            || machine.storage.getItem(1).getCount() != parentB - 1) {
            throw new IllegalStateException("Lab failed to consume exactly one pair at 60 seconds");
        }
        if (!ItemStack.isSameItemSameComponents(restored.storage.getItem(2), machine.storage.getItem(2))) {
            throw new IllegalStateException("Lab rerolled its hybrid result after reload");
        }
        StellarAscent.LOGGER.info("ONE MINUTE LAB PASSED: kind {}, no early output/consumption or duplicate start; pending result and exact remaining time survive reload",
            machine.kind());
        return true;
    }

    private LabTimingValidation() {
    }
}
