/*
 * Adapts TrialSpawner mob spawning, tracking and reward ejection to habitats found by
 * HugeEcology.atBlock. spawnMob is wrapped so that stellar$habitat holds the habitat of the
 * spawner's block for the length of the call, and the operation wrappers inside spawnMob read it.
 * When it is null they run vanilla. Otherwise spawn rules, light limits and obstruction are
 * checked through a HabitatSpawnView at the block given by source, and the collision box is passed
 * through NativeEncounterCoordinates.scene. The line-of-sight, untracking and reward hooks do not
 * use the field.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HabitatSpawnView;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativeEncounterCoordinates;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TrialSpawner.class)
public abstract class NativeTrialSpawnerMixin {
    /**
     * Non-null only while a wrapped spawnMob runs; the spawnMob wrappers below treat null as the
     * signal to use vanilla behaviour.
     */
    @Unique
    private HugeWorldRuntime.Habitat stellar$habitat;

    @WrapMethod(method = "spawnMob")
    private Optional<UUID> scope(
        final ServerLevel level,
        final BlockPos pos,
        final Operation<Optional<UUID>> original
    ) {
        // The previous value is saved and restored in finally, so neither a nested spawnMob nor an
        // exception from the original can leave a stale habitat for later calls.
        final HugeWorldRuntime.Habitat previous = stellar$habitat;
        stellar$habitat = HugeEcology.atBlock(level, pos);
        try {
            return original.call(level, pos);
        } finally {
            stellar$habitat = previous;
        }
    }

    /**
     * Maps a plot block to a habitat source block: its center is transformed by the scene body's
     * logical pose and then passed to Habitat.source. Requires stellar$habitat to be non-null, so
     * every caller checks that first.
     */
    @Unique
    private BlockPos source(final BlockPos plot) {
        return stellar$habitat.source(
            stellar$habitat.scene().body()
                .logicalPose()
                .transformPosition(Vec3.atCenterOf(plot))
        );
    }

    @WrapOperation(
        method = "spawnMob",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;noCollision(Lnet/minecraft/world/phys/AABB;)Z"
        )
    )
    private boolean collision(
        final ServerLevel level,
        final AABB box,
        final Operation<Boolean> original
    ) {
        return original.call(
            level,
            stellar$habitat == null ? box : NativeEncounterCoordinates.scene(level, box)
        );
    }

    @WrapMethod(method = "inLineOfSight")
    private static boolean sight(
        final Level level,
        final Vec3 from,
        final Vec3 to,
        final Operation<Boolean> original
    ) {
        // This static hook is independent of stellar$habitat. The sub-level test on the from point
        // chooses between the vanilla check and visible between both points mapped through scene.
        if (Sable.HELPER.getContaining(level, from) == null) {
            return original.call(level, from, to);
        }

        return NativeEncounterCoordinates.visible(
            level,
            NativeEncounterCoordinates.scene(level, from),
            NativeEncounterCoordinates.scene(level, to)
        );
    }

    @WrapOperation(
        method = "spawnMob",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/SpawnPlacements;checkSpawnRules("
                + "Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/"
                + "ServerLevelAccessor;Lnet/minecraft/world/entity/MobSpawnType;"
                + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)Z"
        )
    )
    private boolean rules(
        final EntityType<?> type,
        final ServerLevelAccessor level,
        final MobSpawnType reason,
        final BlockPos at,
        final RandomSource random,
        final Operation<Boolean> original
    ) {
        // With a habitat, the placement rules see the habitat view instead of the real level, and
        // the source block instead of the plot block. Type, reason and random stay unchanged.
        return stellar$habitat == null
            ? original.call(type, level, reason, at, random)
            : original.call(
                type,
                new HabitatSpawnView(level.getLevel(), stellar$habitat).view(),
                reason,
                source(at),
                random
            );
    }

    @WrapOperation(
        method = "spawnMob",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/SpawnData$CustomSpawnRules;"
                + "isValidPosition(Lnet/minecraft/core/BlockPos;"
                + "Lnet/minecraft/server/level/ServerLevel;)Z"
        )
    )
    private boolean light(
        final SpawnData.CustomSpawnRules rules,
        final BlockPos at,
        final ServerLevel level,
        final Operation<Boolean> original
    ) {
        // The habitat branch never calls original: it redoes the block-light and sky-light range
        // checks against the habitat view at the source block, and both must pass.
        if (stellar$habitat == null) {
            return original.call(rules, at, level);
        }

        final ServerLevelAccessor view = new HabitatSpawnView(level, stellar$habitat).view();
        final BlockPos sourcePos = source(at);
        return rules.blockLightLimit().isValueInRange(
                view.getBrightness(LightLayer.BLOCK, sourcePos)
            )
            && rules.skyLightLimit().isValueInRange(
                view.getBrightness(LightLayer.SKY, sourcePos)
            );
    }

    @WrapOperation(
        method = "spawnMob",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Mob;checkSpawnObstruction(Lnet/minecraft/world/level/LevelReader;)Z"
        )
    )
    private boolean obstruction(
        final Mob mob,
        final LevelReader level,
        final Operation<Boolean> original
    ) {
        final HugeWorldRuntime.Habitat h = stellar$habitat;
        if (h == null) {
            return original.call(mob, level);
        }

        // The mob is moved to the center of its source block (x + 0.5, y, z + 0.5) so the
        // obstruction check sees it there. For source block (4, 70, -9) it stands at (4.5, 70,
        // -8.5).
        final Vec3 plot = mob.position();
        final BlockPos at = source(mob.blockPosition());
        mob.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        try {
            return original.call(
                mob,
                new HabitatSpawnView((ServerLevel) level, h).view()
            );
        } finally {
            // Restoring the saved position in finally keeps the mob at its plot position for the
            // rest of spawnMob, even if the check throws.
            mob.setPos(plot);
        }
    }

    @WrapOperation(
        method = "spawnMob",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;tryAddFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)Z"
        )
    )
    private boolean publish(
        final ServerLevel level,
        final Entity entity,
        final Operation<Boolean> original
    ) {
        // publish runs before the entity is added, for every spawned entity whether or not a
        // habitat was found; the result of the add is returned unchanged.
        NativeEncounterCoordinates.publish(level, entity);
        return original.call(level, entity);
    }

    @Inject(
        method = "shouldMobBeUntracked",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void tracking(
        final ServerLevel level,
        final BlockPos pos,
        final UUID id,
        final CallbackInfoReturnable<Boolean> result
    ) {
        // Outside a habitat the hook returns without setting a value, so vanilla decides.
        if (HugeEcology.atBlock(level, pos) == null) {
            return;
        }

        final Entity mob = level.getEntity(id);
        final Vec3 at = NativeEncounterCoordinates.scene(
            level, Vec3.atCenterOf(pos));
        // Inside a habitat vanilla is skipped. The mob is untracked if it is missing, dead, in
        // another dimension, or more than 47 blocks from the scene-mapped spawner center.
        // Distances are compared squared (47 × 47 = 2209), so a mob 50 blocks away (2500) is
        // untracked.
        result.setReturnValue(
            mob == null
                || !mob.isAlive()
                || !mob.level().dimension().equals(level.dimension())
                || mob.distanceToSqr(at) > 47.0D * 47.0D
        );
    }

    @WrapOperation(
        method = "ejectReward",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/core/dispenser/DefaultDispenseItemBehavior;"
                + "spawnItem(Lnet/minecraft/world/level/Level;"
                + "Lnet/minecraft/world/item/ItemStack;I"
                + "Lnet/minecraft/core/Direction;Lnet/minecraft/core/Position;)V"
        )
    )
    private void reward(
        final Level level,
        final ItemStack stack,
        final int speed,
        final Direction facing,
        final Position pos,
        final Operation<Void> original
    ) {
        // The dispense position is copied into a Vec3 and passed through scene, so reward items
        // appear at the mapped point.
        original.call(
            level,
            stack,
            speed,
            facing,
            NativeEncounterCoordinates.scene(
                level,
                new Vec3(pos.x(), pos.y(), pos.z())
            )
        );
    }

}
