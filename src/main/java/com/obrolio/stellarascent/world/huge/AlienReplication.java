/*
 * Lets an adult, healthy, unmounted alien carrying the rapid replication trait occasionally spawn
 * a baby clone with identical DNA nearby. Each parent keeps its own next-allowed tick in
 * persistent data, while a per-level budget caps spawns within any single game tick. Dense local
 * or regional populations block spawning. Placement tries random nearby spots, checking ground,
 * water, free space, loaded chunks and, for sun-sensitive aliens, exposure; positions go through a
 * habitat's coordinate mapping when the parent is inside one.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.ModEntities;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class AlienReplication {
    // Per level: the game tick the allowance belongs to, and the replicas spawned during it
    private static final Map<ServerLevel, long[]> budget = new WeakHashMap<ServerLevel, long[]>();

    public static void tick(ProceduralAlienEntity parent) {
        // Parents below half health are skipped, so a wounded alien doesn't replicate.
        if (!(parent.level() instanceof ServerLevel level) || !parent.behaviour().has(AlienTraits.Trait.RAPID_REPLICATION) || parent.isBaby() || !parent.isAlive() || parent.isPassenger() || parent.isVehicle() || parent.getHealth() < parent.getMaxHealth() * 0.5f) {
            return;
        }
        long now = level.getGameTime();
        CompoundTag tag = parent.getPersistentData();
        if (!tag.contains("AlienReplicateAt")) {
            // On first sight the parent only schedules its first attempt 200 to 400 ticks ahead,
            // since nextInt(201) gives 0..200.
            tag.putLong("AlienReplicateAt", now + 200L + (long)parent.getRandom().nextInt(201));
            return;
        }
        if (now < tag.getLong("AlienReplicateAt")) {
            return;
        }
        // The cooldown is renewed before the budget, crowding and placement checks, so a blocked
        // or failed attempt still waits a full cooldown.
        tag.putLong("AlienReplicateAt", now + 200L + (long)parent.getRandom().nextInt(201));
        long[] allowance = budget.computeIfAbsent(level, key -> new long[]{now, 0L});
        // A budget from an earlier tick is reset, so at most four replicas spawn per level in any
        // one game tick.
        if (allowance[0] != now) {
            allowance[0] = now;
            allowance[1] = 0L;
        }
        if (allowance[1] >= 4L) {
            return;
        }
        AABB area = new AABB(parent.position(), parent.position()).inflate(16.0);
        // The outer box reaches 64 blocks from the parent and allows at most 127 living aliens;
        // the inner 16-block box allows at most 23.
        if (level.getEntitiesOfClass(ProceduralAlienEntity.class, area.inflate(48.0), other -> other.isAlive()).size() >= 128) {
            return;
        }
        if (level.getEntitiesOfClass(ProceduralAlienEntity.class, area, other -> other.isAlive()).size() >= 24) {
            return;
        }
        ProceduralAlienEntity child = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        if (child == null) {
            return;
        }
        child.applyDna(parent.extractDna());
        child.hatchReplica();
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, parent.position());
        int attempt = 0;
        // Up to 12 random spots are tried; the method ends quietly if none works.
        while (attempt < 12) {
            double angle = parent.getRandom().nextDouble() * Math.PI * 2;
            // The distance starts beyond the parent's width, so a width of 1 gives 3 to 8 blocks.
            double range = 2.0f + parent.getBbWidth() + parent.getRandom().nextDouble() * 5.0;
            BlockPos source = habitat == null ? BlockPos.containing(parent.position()) : habitat.source(parent.position());
            source = source.offset((int)Math.round(Math.cos(angle) * range), 0, (int)Math.round(Math.sin(angle) * range));
            BlockPos ground = null;
            int dy = 3;
            // Scans from 3 above to 4 below the ring point and takes the first acceptable height.
            while (dy >= -4) {
                BlockPos candidate = source.offset(0, dy, 0);
                if (habitat == null || habitat.loaded(candidate) && habitat.loaded(candidate.below()) && habitat.loaded(candidate.above())) {
                    BlockPos plot = habitat == null ? candidate : habitat.plot(candidate);
                    BlockPos below = habitat == null ? candidate.below() : habitat.plot(candidate.below());
                    // Aquatic parents need water at the spot; walkers need a solid block beneath;
                    // every parent needs a non-colliding spot with loaded chunks above and below.
                    if (level.hasChunkAt(plot) && level.hasChunkAt(plot.above()) && level.hasChunkAt(plot.below()) && (!parent.aquatic() || level.getFluidState(plot).is(FluidTags.WATER)) && (parent.aquatic() || parent.flying() || !level.getBlockState(below).getCollisionShape(level, below).isEmpty()) && level.getBlockState(plot).getCollisionShape(level, plot).isEmpty()) {
                        // Sun-sensitive parents accept a spot only at night or where the sky isn't
                        // visible.
                        if (!parent.behaviour().has(AlienTraits.Trait.SUN_SENSITIVE)) {
                            ground = candidate;
                            break;
                        }
                        if (habitat == null) {
                            if (!level.isDay() || !level.canSeeSky(plot)) {
                                ground = candidate;
                                break;
                            }
                        } else {
                            HabitatSpawnView view = new HabitatSpawnView(level, habitat);
                            if (!view.day() || !view.exposed(candidate)) {
                                ground = candidate;
                                break;
                            }
                        }
                    }
                }
                --dy;
            }
            if (ground != null) {
                Vec3 at;
                if (habitat == null) {
                    at = Vec3.atBottomCenterOf(ground);
                } else {
                    Vector3d point = habitat.frame().bodyToScene(habitat.bodyPoint(ground));
                    // The small upward lift keeps the child from starting inside the surface after
                    // the habitat-to-world conversion.
                    at = new Vec3(point.x, point.y + 0.01, point.z);
                }
                child.moveTo(at.x, at.y, at.z, parent.getYRot(), 0.0f);
                // A spot whose full bounding box collides is abandoned in favour of the next
                // random attempt.
                if (level.noCollision(child, child.getBoundingBox())) {
                    child.getPersistentData().putBoolean("AlienReplica", true);
                    // The child gets a copy of the parent's ecology data, plus its keeper when
                    // bonded, so it starts with the same relationships.
                    child.getPersistentData().put("Ecology", parent.getPersistentData().getCompound("Ecology").copy());
                    if (parent.behaviour().bonded()) {
                        child.getPersistentData().putUUID("AlienKeeper", tag.getUUID("AlienKeeper"));
                    }
                    // Replicas wait 800 to 1000 ticks before their own first attempt.
                    child.getPersistentData().putLong("AlienReplicateAt", now + 800L + (long)parent.getRandom().nextInt(201));
                    if (level.addFreshEntity(child)) {
                        // The budget only counts replicas the level actually accepted.
                        allowance[1] = allowance[1] + 1L;
                        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.5, at.z, 5, 0.25, 0.25, 0.25, 0.0);
                    }
                    // The method returns after the first collision-free spot even if the level
                    // rejected the child, so no other spot is tried.
                    return;
                }
            }
            ++attempt;
        }
    }

    private AlienReplication() {
    }
}
