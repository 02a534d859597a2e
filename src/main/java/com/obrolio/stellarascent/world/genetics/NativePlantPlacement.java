/*
 * Places a plant through NeoForge's SpecialPlantable hooks: it turns the clicked face into an
 * attachment direction, lets the plantable decide whether placement is allowed, and spawns the
 * plant only off the client.
 */
package com.obrolio.stellarascent.world.genetics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.neoforged.neoforge.common.SpecialPlantable;

final class NativePlantPlacement {
    /** Uses an added SpecialPlantable only after its own native survival/placement validation. */
    static boolean place(SpecialPlantable plant, ItemStack seed, LevelReader reader, LevelAccessor level,
            BlockPos pos, Direction face, boolean client) {
        Direction attachment = face == null ? null : face.getOpposite();
        if (!plant.canPlacePlantAtPosition(seed, reader, pos, attachment)) return false;
        // On the client it still returns true without spawning, so both sides report the same
        // outcome.
        if (!client) plant.spawnPlantAtPosition(seed, level, pos, attachment);
        return true;
    }

    private NativePlantPlacement() {}
}
