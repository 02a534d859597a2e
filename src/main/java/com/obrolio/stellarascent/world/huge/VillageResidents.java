/*
 * Turns village structure starts found in saved page data into stored village mobs. The public
 * capture reads the page's "Structures"/"starts" tag and keeps only village starts. It rebuilds
 * each start at most once per level and address, then passes it to the package-level capture. That
 * overload loads every villager and iron golem recorded in the templates of the start's
 * single-element pool pieces. It moves each to its rotated world position, sets a villager's type
 * from the village id, and offers it to HugeEcology.captureVillageMob. identity builds the
 * deterministic UUID for a village mob from its face, type and position.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.mixin.StructureEntitiesAccess;
import com.obrolio.stellarascent.mixin.VillageTemplateAccess;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

public final class VillageResidents {
    /**
     * Village addresses already handled, per level; as a WeakHashMap key, a level that is no
     * longer referenced elsewhere can drop out together with its set.
     */
    private static final Map<ServerLevel, Set<String>> scanned = new WeakHashMap<>();

    public static void capture(ServerLevel level, PageKey key, CompoundTag page) {
        // Pages with a non-zero body, end pages, and pages whose height times 16 falls inside the
        // interior layers contribute no villagers.
        if (key.body() != 0 || InteriorLayers.endPage(key)
                || InteriorLayers.inside(key.height() * 16L)) return;
        CompoundTag starts = page.getCompound("Structures").getCompound("starts");
        for (String name : starts.getAllKeys()) {
            CompoundTag tag = starts.getCompound(name);
            String id = tag.getString("id");
            if (!id.startsWith("minecraft:village_")) continue;
            // The address pairs the face with the start's chunk coordinates, so equal chunk
            // coordinates on different faces count as different villages.
            String address = key.face() + "/" + tag.getInt("ChunkX")
                    + "/" + tag.getInt("ChunkZ");
            Set<String> seen = scanned.computeIfAbsent(level, l -> new HashSet<>());
            if (seen.contains(address)) continue;
            StructureStart start = StructureStart.loadStaticStart(
                    StructurePieceSerializationContext.fromLevel(level), tag, level.getSeed());
            // The address is recorded only after a valid start has been captured, so a start that
            // fails to load is tried again on a later page.
            if (start == null || !start.isValid()) continue;
            capture(level, key.face(), start, id);
            seen.add(address);
        }
    }

    /**
     * Returns how many mobs HugeEcology accepted, which can be 0 when every resident is already
     * known; pieces that are not single pool elements are ignored.
     */
    static int capture(ServerLevel level, CubeSurface.Face face, StructureStart start, String village) {
        int count = 0;
        for (StructurePiece piece : start.getPieces()) {
            if (!(piece instanceof PoolElementStructurePiece pool)
                    || !(pool.getElement() instanceof SinglePoolElement single)) continue;
            StructureTemplate template = ((VillageTemplateAccess) single)
                    .stellarAscent$template(level.getServer().getStructureManager());
            for (StructureTemplate.StructureEntityInfo info
                    : ((StructureEntitiesAccess) template).stellarAscent$entities()) {
                // Copying keeps the template's own NBT intact when the UUID is stripped, and
                // stripping it stops every load from reusing the UUID stored in the template.
                CompoundTag tag = info.nbt.copy();
                String type = tag.getString("id");
                if (!type.equals("minecraft:villager") && !type.equals("minecraft:iron_golem")) {
                    continue;
                }
                tag.remove("UUID");
                Entity entity = EntityType.loadEntityRecursive(tag, level, e -> e);
                if (!(entity instanceof Mob mob)) continue;
                // The template-local position is rotated about the origin by the piece rotation,
                // without mirroring, then shifted by the piece's lower corner.
                Vec3 pos = StructureTemplate.transform(
                        info.pos, Mirror.NONE, pool.getRotation(), BlockPos.ZERO)
                        .add(Vec3.atLowerCornerOf(pool.getPosition()));
                // Yaw gains 90 degrees per rotation ordinal, so COUNTERCLOCKWISE_90 (ordinal 3)
                // adds 270, which is the same heading as -90; pitch is reset to 0.
                mob.moveTo(pos.x, pos.y, pos.z, mob.getYRot()
                        + pool.getRotation().ordinal() * 90, 0);
                if (mob instanceof Villager villager) {
                    // Any village id not listed, plains included, maps to PLAINS.
                    VillagerType biome = switch (village) {
                        case "minecraft:village_desert" -> VillagerType.DESERT;
                        case "minecraft:village_savanna" -> VillagerType.SAVANNA;
                        case "minecraft:village_snowy" -> VillagerType.SNOW;
                        case "minecraft:village_taiga" -> VillagerType.TAIGA;
                        default -> VillagerType.PLAINS;
                    };
                    villager.setVillagerData(villager.getVillagerData().setType(biome));
                }
                if (HugeEcology.captureVillageMob(level, face, mob)) count++;
            }
        }
        return count;
    }

    /**
     * Name-based UUID, so the same face, entity type and position always give the same id;
     * coordinates are rounded to sixteenths of a block, e.g. x = 100.53 becomes 1608.
     */
    static UUID identity(CubeSurface.Face face, Mob mob) {
        return UUID.nameUUIDFromBytes(("village/" + 0 + "/" + face + "/"
                + BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())
                + "/" + Math.round(mob.getX() * 16)
                + "/" + Math.round(mob.getY() * 16)
                + "/" + Math.round(mob.getZ() * 16)).getBytes(StandardCharsets.UTF_8));
    }

    private VillageResidents() {
    }
}
