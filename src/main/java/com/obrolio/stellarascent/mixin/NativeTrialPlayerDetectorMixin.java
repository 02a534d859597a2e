/*
 * Changes how trial spawners detect nearby players when the spawner block sits inside a Sable
 * sub-level, by wrapping the PlayerDetector.detect call in TrialSpawnerData.tryDetectPlayers.
 * Outside a sub-level the call runs unchanged. Inside one, detection runs from the spawner's
 * NativeEncounterCoordinates.scene position with the built-in sight test off. Line of sight is
 * then checked separately with NativeEncounterCoordinates.visible, from that center to each
 * candidate's eye position.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeEncounterCoordinates;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.trialspawner.PlayerDetector;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerData;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TrialSpawnerData.class)
public abstract class NativeTrialPlayerDetectorMixin {
    @WrapOperation(
        method = "tryDetectPlayers",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/entity/trialspawner/PlayerDetector;"
                + "detect(Lnet/minecraft/server/level/ServerLevel;"
                + "Lnet/minecraft/world/level/block/entity/trialspawner/"
                + "PlayerDetector$EntitySelector;Lnet/minecraft/core/BlockPos;DZ)Ljava/util/List;"
        )
    )
    private List<UUID> players(
        final PlayerDetector detector,
        final ServerLevel level,
        final PlayerDetector.EntitySelector selector,
        final BlockPos pos,
        final double range,
        final boolean sight,
        final Operation<List<UUID>> original
    ) {
        final Vec3 center = NativeEncounterCoordinates.scene(
                level,
                Vec3.atCenterOf(pos));
        // A null containing sub-level sends the call to vanilla detection at the original block,
        // and the center computed above goes unused.
        if (Sable.HELPER.getContaining(level, pos) == null) {
            return original.call(detector, level, selector, pos, range, sight);
        }

        // Sight is passed as false so that only the selector and the range filter here. When the
        // caller asked for sight, the stream below applies it with
        // NativeEncounterCoordinates.visible instead.
        final List<UUID> eligible = original.call(
            detector, level, selector, BlockPos.containing(center), range, false);
        if (!sight) {
            return eligible;
        }

        return eligible.stream()
            .filter(id -> {
                final Player player =
                    level.getPlayerByUUID(id);
                if (player != null) {
                    return NativeEncounterCoordinates.visible(
                        level, center, player.getEyePosition());
                }

                // Ids that are not players fall back to getEntity, and an id that resolves to
                // neither is dropped from the result.
                final Entity entity = level.getEntity(id);
                return entity != null && NativeEncounterCoordinates.visible(
                    level, center, entity.getEyePosition());
            })
            .toList();
    }
}
