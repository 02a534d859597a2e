/*
 * Lets a vanilla spawner run inside a habitat's plot while its checks act as if it stood in the
 * habitat's source space. serverTick is wrapped to set a per-spawner habitat field for the length
 * of the call. Each wrapped operation inside serverTick reads that field and passes straight
 * through when it is null. Positions go from plot to scene through the scene body's logical pose,
 * then to source through the habitat. Boxes go to scene space only. Spawned entities are moved to
 * scene positions as they are added.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HabitatSpawnView;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Spawners inside a habitat tick on their plot coordinates, but the spawn
 * checks are evaluated in the habitat's source space and spawned mobs are
 * moved into the scene.
 *
 * The habitat is looked up once per serverTick call and held for the
 * duration of that call.
 */
@Mixin(BaseSpawner.class)
public abstract class NativeSpawnerMixin {

    /**
     * Shadow of the spawner's player range, reused by the replaced proximity test.
     */
    @Shadow private int requiredPlayerRange;

    /**
     * Habitat of the serverTick call in progress. It is null outside that call or when the
     * spawner's block lies in no habitat, and every wrap below checks it.
     */
    @Unique private HugeWorldRuntime.Habitat stellarAscent$habitat;

    @WrapMethod(method = "serverTick" /* serverTick(ServerLevel, BlockPos) */)
    private void stellarAscent$scope(ServerLevel level, BlockPos pos,
                                     Operation<Void> original) {
        // The old value is saved and restored in finally, so a nested serverTick or an exception
        // inside the original leaves the field as it was.
        HugeWorldRuntime.Habitat before = this.stellarAscent$habitat;
        // A null result means no habitat, and every wrapped operation then behaves as vanilla.
        this.stellarAscent$habitat = HugeEcology.atBlock(level, pos);
        try {
            original.call(level, pos);
        } finally {
            this.stellarAscent$habitat = before;
        }
    }

    @Inject(
            method = "isNearPlayer",
            at = @At("HEAD"),
            cancellable = true
    )
    private void stellarAscent$near(Level level, BlockPos pos,
                                    CallbackInfoReturnable<Boolean> cir) {
        // Uses the sub-level containing the spawner's block centre and does not depend on the
        // habitat field. Outside any sub-level the default test runs.
        final SubLevel subLevel = Sable.HELPER.getContaining(level, Vec3.atCenterOf(pos));
        if (subLevel == null) return;

        // The block centre is carried through the sub-level's logical pose, and the alive-player
        // search runs around that point with the shadowed range.
        final Vec3 local = subLevel.logicalPose().transformPosition(Vec3.atCenterOf(pos));
        cir.setReturnValue(level.hasNearbyAlivePlayer(
                local.x, local.y, local.z, this.requiredPlayerRange));
    }

    /**
     * Maps a plot block to source space: its centre goes through the scene body's pose, then
     * habitat.source converts the result. It reads the habitat field without a null check, so
     * every caller checks first.
     */
    @Unique
    private BlockPos stellarAscent$source(BlockPos plotPos) {
        final HugeWorldRuntime.Habitat habitat = this.stellarAscent$habitat;
        final Vec3 world = habitat.scene().body().logicalPose()
                .transformPosition(Vec3.atCenterOf(plotPos));

        return habitat.source(world);
    }

    /**
     * Moves an AABB into scene space with the scene body's pose via Sable's BoundingBox3d, then
     * converts it back to a vanilla AABB.
     */
    @Unique
    private AABB stellarAscent$scene(AABB areaAroundBlock) {
        final BoundingBox3d box = new BoundingBox3d(areaAroundBlock);

        return box.transform(this.stellarAscent$habitat.scene().body().logicalPose(), new BoundingBox3d())
                .toMojang();
    }

    /** The collision check runs on the box moved into the scene. */
    @WrapOperation(
            method = "serverTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;noCollision(Lnet/minecraft/world/phys/AABB;)Z")
    )
    private boolean stellarAscent$collision(ServerLevel level, AABB box,
                                            Operation<Boolean> original) {
        // Without a habitat the box is passed on unchanged.
        return original.call(level,
                this.stellarAscent$habitat == null ? box : this.stellarAscent$scene(box));
    }

    /** SpawnPlacements rules see the source position. Blazes from a spawner
     * in an inner habitat are always allowed. */
    @WrapOperation(
            method = "serverTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/SpawnPlacements;" +
                            "checkSpawnRules(Lnet/minecraft/world/entity/EntityType;" +
                            "Lnet/minecraft/world/level/ServerLevelAccessor;" +
                            "Lnet/minecraft/world/entity/MobSpawnType;" +
                            "Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)Z"
            )
    )
    private boolean stellarAscent$rules(EntityType<?> type, ServerLevelAccessor level,
                                        MobSpawnType spawnType, BlockPos pos, RandomSource random,
                                        Operation<Boolean> original) {
        final HugeWorldRuntime.Habitat habitat = this.stellarAscent$habitat;
        if (habitat == null) return original.call(type, level, spawnType, pos, random);

        // In inner habitats, blazes made by a spawner skip the placement rules entirely.
        if (habitat.inner() && type == EntityType.BLAZE && spawnType == MobSpawnType.SPAWNER)
            return true;

        // Other cases test the rules against a HabitatSpawnView of the server level and the source
        // position. Type, spawn type and random are kept.
        return original.call(type, new HabitatSpawnView(level.getLevel(), habitat).view(),
                spawnType, stellarAscent$source(pos), random);
    }

    /** Custom light limits are judged at the source position; inner and end
     * habitats always pass. */
    @WrapOperation(
            method = "serverTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/SpawnData$CustomSpawnRules;" +
                            "isValidPosition(Lnet/minecraft/core/BlockPos;" +
                            "Lnet/minecraft/server/level/ServerLevel;)Z"
            )
    )
    private boolean stellarAscent$customLight(SpawnData.CustomSpawnRules rules, BlockPos pos,
                                              ServerLevel level, Operation<Boolean> original) {
        final HugeWorldRuntime.Habitat habitat = this.stellarAscent$habitat;
        if (habitat == null) return original.call(rules, pos, level);
        // Inner and end habitats skip both light limits.
        if (habitat.inner() || habitat.end()) return true;

        final BlockPos source = stellarAscent$source(pos);
        final ServerLevelAccessor habitatLevel = new HabitatSpawnView(level, habitat).view();

        // Block light and sky light must each fall within their rule's range, both read through
        // the habitat view at the source position.
        return rules.blockLightLimit().isValueInRange(habitatLevel.getBrightness(LightLayer.BLOCK, source))
                && rules.skyLightLimit().isValueInRange(habitatLevel.getBrightness(LightLayer.SKY, source));
    }

    /** Nearby mobs are counted in the scene box, plus the habitat's residents
     * inside it. */
    @WrapOperation(
            method = "serverTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;" +
                            "getEntities(Lnet/minecraft/world/level/entity/EntityTypeTest;" +
                            "Lnet/minecraft/world/phys/AABB;" +
                            "Ljava/util/function/Predicate;)Ljava/util/List;"
            )
    )
    private List<?> stellarAscent$count(ServerLevel level,
                                        EntityTypeTest<?, ?> typeTest, AABB box, Predicate<?> filter,
                                        Operation<List<?>> original) {
        if (this.stellarAscent$habitat == null) return original.call(level, typeTest, box, filter);

        // The box is moved once and reused for both the level query and the resident intersection
        // test.
        final AABB scene = this.stellarAscent$scene(box);
        // A LinkedHashSet keeps the query's order and drops residents the query already returned,
        // so no mob appears twice.
        final LinkedHashSet<Object> merged = new LinkedHashSet<>(original.call(level, typeTest, scene, filter));
        // The unchecked casts let residents go through the caller's own type test and filter. A
        // null from tryCast means the mob is not of the tested type.
        final EntityTypeTest<Entity, ? extends Entity> typedTest =
                (EntityTypeTest<Entity, ? extends Entity>) typeTest;
        final Predicate<Entity> typedFilter = (Predicate<Entity>) filter;

        for (final Mob mob : HugeEcology.residents(this.stellarAscent$habitat))
            if (typedTest.tryCast(mob) != null && scene.intersects(mob.getBoundingBox()) && typedFilter.test(mob))
                merged.add(mob);

        // Copied into a new list to match the List return type of the wrapped call.
        return new ArrayList<>(merged);
    }

    /** NeoForge's spawner position check runs with the mob moved to the
     * source position; its plot position is restored afterwards. */
    @WrapOperation(
            method = "serverTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/event/EventHooks;" +
                            "checkSpawnPositionSpawner(" +
                            "Lnet/minecraft/world/entity/Mob;" +
                            "Lnet/minecraft/world/level/ServerLevelAccessor;" +
                            "Lnet/minecraft/world/entity/MobSpawnType;" +
                            "Lnet/minecraft/world/level/SpawnData;" +
                            "Lnet/minecraft/world/level/BaseSpawner;)Z"
            )
    )
    private boolean stellarAscent$position(Mob mob, ServerLevelAccessor level,
                                           MobSpawnType reason, SpawnData data, BaseSpawner spawner,
                                           Operation<Boolean> original) {
        final HugeWorldRuntime.Habitat habitat = this.stellarAscent$habitat;
        if (habitat == null) return original.call(mob, level, reason, data, spawner);

        // The plot position is kept so that it can be restored afterwards.
        final Vec3 plot = mob.position();
        final BlockPos source = stellarAscent$source(mob.blockPosition());
        // Centred on the source block in x and z with y at its floor. For example, source (10, 64,
        // -3) gives (10.5, 64.0, -2.5).
        mob.setPos(source.getX() + 0.5, source.getY(), source.getZ() + 0.5);

        try {
            return original.call(mob, new HabitatSpawnView(level.getLevel(), habitat).view(),
                    reason, data, spawner);
        } finally {
            // Restored in finally, so the mob returns to its plot position even if the check
            // throws.
            mob.setPos(plot);
        }
    }

    /** Spawned entities and their passengers are moved into the scene and
     * marked as spawner spawns. */
    @WrapOperation(
            method = "serverTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;" +
                            "tryAddFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)Z"
            )
    )
    private boolean stellarAscent$publish(ServerLevel level, Entity entity,
                                          Operation<Boolean> original) {
        final HugeWorldRuntime.Habitat habitat = this.stellarAscent$habitat;

        // Each rider in the self-and-passengers set is moved separately from its own position
        // through the scene body's pose, before the add.
        if (habitat != null) entity.getSelfAndPassengers().forEach(rider -> {
            rider.setPos(habitat.scene().body().logicalPose().transformPosition(rider.position()));
            // Set only while a habitat is active, so spawns outside habitats carry no such flag.
            rider.getPersistentData().putBoolean("StellarSpawnerSpawn", true);
        });

        // Without a habitat the entity is added exactly as vanilla would add it.
        return original.call(level, entity);
    }
}
