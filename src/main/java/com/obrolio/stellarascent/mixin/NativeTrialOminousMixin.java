/*
 * Wraps TrialSpawnerState.calculatePositionToSpawnSpawner so the vanilla search starts from a
 * different block. The spawner's block center is passed through NativeEncounterCoordinates.scene
 * and turned back into a block with BlockPos.containing. Level, spawner and data are forwarded
 * unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeEncounterCoordinates;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerData;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(TrialSpawnerState.class)
public abstract class NativeTrialOminousMixin {
    @WrapMethod(method = "calculatePositionToSpawnSpawner")
    private static Optional<Vec3> position(
        final ServerLevel level,
        final BlockPos pos,
        final TrialSpawner spawner,
        final TrialSpawnerData data,
        final Operation<Optional<Vec3>> original
    ) {
        // BlockPos.containing floors each axis, so a scene point such as (10.5, 64.5, -3.2)
        // becomes block (10, 64, -4).
        return original.call(
            level,
            BlockPos.containing(NativeEncounterCoordinates.scene(
                level,
                Vec3.atCenterOf(pos)
            )),
            spawner,
            data
        );
    }
}
