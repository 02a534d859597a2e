// Plain stand-in for Minecraft's net.minecraft.world.level.BaseSpawner: only what this project calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A spawner: while a player is within range it counts down, then tries SpawnCount spots within
 * SpawnRange of it for its next entity, unless MaxNearbyEntities of that kind are near already; after
 * a spawn it waits a delay between MinSpawnDelay and MaxSpawnDelay.
 */
public class BaseSpawner {
    private int spawnDelay = 20;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int spawnCount = 4;
    private int maxNearbyEntities = 6;
    private int requiredPlayerRange = 16;
    private int spawnRange = 4;
    private SpawnData nextSpawnData = new SpawnData();

    /**
     * Reads no SpawnPotentials, unlike Minecraft, so the SpawnData entity stays the next spawn for
     * good.
     */
    public void load(Level level, BlockPos pos, CompoundTag tag) {
        spawnDelay = tag.getShort("Delay");
        if (tag.contains("SpawnData")) nextSpawnData = SpawnData.load(tag.getCompound("SpawnData"));
        if (tag.contains("MinSpawnDelay")) minSpawnDelay = tag.getShort("MinSpawnDelay");
        if (tag.contains("MaxSpawnDelay")) maxSpawnDelay = tag.getShort("MaxSpawnDelay");
        if (tag.contains("SpawnCount")) spawnCount = tag.getShort("SpawnCount");
        if (tag.contains("MaxNearbyEntities")) maxNearbyEntities = tag.getShort("MaxNearbyEntities");
        if (tag.contains("RequiredPlayerRange")) requiredPlayerRange = tag.getShort("RequiredPlayerRange");
        if (tag.contains("SpawnRange")) spawnRange = tag.getShort("SpawnRange");
    }

    private boolean isNearPlayer(Level level, BlockPos pos) { return level.hasNearbyAlivePlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, requiredPlayerRange); }

    public void serverTick(ServerLevel level, BlockPos pos) {
        if (!isNearPlayer(level, pos)) return;
        // A Delay of -1 spawns at once here; Minecraft first picks a fresh delay on -1.
        if (spawnDelay > 0) { spawnDelay--; return; }
        CompoundTag entityTag = nextSpawnData.getEntityToSpawn();
        Optional<EntityType<?>> type = EntityType.by(entityTag);
        if (type.isEmpty()) { delay(level); return; }
        RandomSource random = level.getRandom();
        boolean spawned = false;
        for (int i = 0; i < spawnCount; i++) {
            double x = pos.getX() + (random.nextDouble() - random.nextDouble()) * spawnRange + 0.5;
            double y = pos.getY() + random.nextInt(3) - 1;
            double z = pos.getZ() + (random.nextDouble() - random.nextDouble()) * spawnRange + 0.5;
            if (!level.noCollision(type.get().getSpawnAABB(x, y, z))) continue;
            BlockPos at = BlockPos.containing(x, y, z);
            Optional<SpawnData.CustomSpawnRules> rules = nextSpawnData.getCustomSpawnRules();
            // Minecraft also skips non-friendly types with custom rules on peaceful difficulty;
            // this stub does not.
            if (rules.isPresent() ? !rules.get().isValidPosition(at, level) : !SpawnPlacements.checkSpawnRules(type.get(), level, MobSpawnType.SPAWNER, at, random)) continue;
            // Id-only SpawnData gets no finalizeSpawn call here, unlike Minecraft.
            Entity entity = EntityType.loadEntityRecursive(entityTag, level, e -> { e.moveTo(x, y, z, random.nextFloat() * 360.0F, 0.0F); return e; });
            if (entity == null) { delay(level); return; }
            AABB near = new AABB(pos).inflate(spawnRange);
            if (level.getEntities(EntityTypeTest.forExactClass(entity.getClass()), near, e -> true).size() >= maxNearbyEntities) { delay(level); return; }
            if (entity instanceof Mob mob && !EventHooks.checkSpawnPositionSpawner(mob, level, MobSpawnType.SPAWNER, nextSpawnData, this)) continue;
            if (!level.tryAddFreshEntityWithPassengers(entity)) { delay(level); return; }
            spawned = true;
        }
        if (spawned) delay(level);
    }

    private void delay(Level level) { spawnDelay = maxSpawnDelay <= minSpawnDelay ? minSpawnDelay : minSpawnDelay + level.random.nextInt(maxSpawnDelay - minSpawnDelay); }
}
