/*
 * Finds the structure a player is looking at inside a huge-world habitat and turns it into a
 * discovery record. aimedBlock raycasts from the eye, maps the hit through any sub-level pose into
 * the habitat's source coordinates, and returns null on misses, unloaded positions and, when
 * asked, common terrain blocks. nearby uses that block to gather structure starts from the
 * matching per-face source dimension and keeps the nearest start one of whose pieces contains it.
 * record builds the NBT, including a position-derived id, body coordinates and a unit direction.
 * Chunks are read only if already in memory, through getChunkNow.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side structure scans around a huge-world habitat. */
public final class LoadedStructureScans {
    public static CompoundTag nearby(ServerPlayer player, HugeWorldRuntime.Habitat habitat) {
        return nearby(player, habitat, false);
    }

    public static CompoundTag nearby(ServerPlayer player, HugeWorldRuntime.Habitat habitat, boolean capture) {
        // Defaults are a 96-block ray along the look angle and a 48-block limit on structure
        // distance.
        return nearby(player, habitat, capture, player.getLookAngle(), 96.0, 48.0);
    }

    /**
     * Returns null when nothing suitable is aimed at, the source dimension is absent, no start
     * qualifies, or the structure has no registry key.
     */
    public static CompoundTag nearby(ServerPlayer player, HugeWorldRuntime.Habitat habitat,
                                     boolean capture, Vec3 direction, double range, double maxDistance) {
        BlockPos aimed = aimedBlock(player, habitat, true, direction, range);
        if (aimed == null) return null;
        // 0 is the surface, 1 inner and 2 end; end takes precedence when both flags are set.
        int layer = habitat.end() ? 2 : habitat.inner() ? 1 : 0;
        CubeSurface.Face face = habitat.frame().patch().face();
        // The level id uses the hex planet index, the lowercased face name and a layer suffix; for
        // example planet 26 on the surface becomes "stellarascent:huge_source/v1/1a/<face>".
        ServerLevel source = player.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse("stellarascent:huge_source/v1/" + Integer.toHexString(habitat.planet())
                        + "/" + face.name().toLowerCase(java.util.Locale.ROOT) + (layer == 2 ? "/end" : layer == 1 ? "/nether" : ""))));
        if (source == null) return null;
        BlockPos origin = habitat.source(player.position());
        HashSet<StructureStart> starts = new HashSet<>();
        HashSet<Long> references = new HashSet<>();
        // A 7×7 chunk window centred on the origin's chunk (>>4 floors, so negative coordinates
        // work). References are collected too, because a chunk touched by a structure may hold
        // only a reference to a start stored elsewhere.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            LevelChunk chunk = source.getChunkSource().getChunkNow((origin.getX() >> 4) + x, (origin.getZ() >> 4) + z);
            if (chunk != null) {
                starts.addAll(chunk.getAllStarts().values());
                chunk.getAllReferences().values().forEach(references::addAll);
            }
        }
        // Start chunks that are not in memory are missed here rather than loaded.
        for (long reference : references) {
            ChunkPos pos = new ChunkPos(reference);
            LevelChunk chunk = source.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk != null) starts.addAll(chunk.getAllStarts().values());
        }
        StructureStart best = null;
        // Starts just above maxDistance so that the first start within range replaces it.
        double bestDistance = maxDistance + 1.0;
        for (StructureStart start : starts) {
            if (!start.isValid()) continue;
            // The aimed block must lie in some piece's box; being inside the overall bounding box
            // alone is not enough.
            if (start.getPieces().stream().noneMatch(piece -> piece.getBoundingBox().isInside(aimed))) continue;
            BoundingBox box = start.getBoundingBox();
            // Per-axis gap from the origin to the box, zero inside it; for minX 10, maxX 20 and
            // origin x 25 this is max(-15, 5) = 5, and for x 15 it is max(-5, 0) = 0.
            double dx = Math.max(box.minX() - origin.getX(), Math.max(0, origin.getX() - box.maxX()));
            double dy = Math.max(box.minY() - origin.getY(), Math.max(0, origin.getY() - box.maxY()));
            double dz = Math.max(box.minZ() - origin.getZ(), Math.max(0, origin.getZ() - box.maxZ()));
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // On equal distances the start seen first in HashSet order wins.
            if (distance <= maxDistance && distance < bestDistance) {
                best = start;
                bestDistance = distance;
            }
        }
        if (best == null) return null;
        ResourceLocation type = source.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(best.getStructure());
        if (type == null) return null;
        BoundingBox box = best.getBoundingBox();
        // Box maxima are inclusive, hence the +1; minX 10 and maxX 20 give a centre of 15.5.
        CompoundTag scan = record(player, habitat, type.toString(),
                (box.minX() + box.maxX() + 1) * .5,
                (box.minY() + box.maxY() + 1) * .5,
                (box.minZ() + box.maxZ() + 1) * .5,
                bestDistance, best.getPieces().size());
        if (capture) StructureSurvey.capture(scan, source, best, aimed);
        return scan;
    }

    public static BlockPos aimedBlock(ServerPlayer player, HugeWorldRuntime.Habitat habitat) {
        return aimedBlock(player, habitat, false);
    }

    private static BlockPos aimedBlock(ServerPlayer player, HugeWorldRuntime.Habitat habitat,
                                       boolean structureBounds) {
        // Without structureBounds the terrain-block filter in the full overload applies.
        return aimedBlock(player, habitat, structureBounds, player.getLookAngle(), 96.0);
    }

    public static BlockPos aimedBlock(ServerPlayer player, HugeWorldRuntime.Habitat habitat,
                                      boolean structureBounds, Vec3 direction, double range) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = OpticalRaycast.clip(player.level(), eye, eye.add(direction.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos scene = hit.getBlockPos();
        org.joml.Vector3d body = new org.joml.Vector3d(
                scene.getX() + .5, scene.getY() + .5, scene.getZ() + .5);
        SubLevelContainer container = SubLevelContainer.getContainer((net.minecraft.world.level.Level) player.level());
        // A hit inside the sub-level container's bounds must belong to this habitat's scene body;
        // its centre is then moved by that body's logical pose before being mapped to source
        // coordinates. Hits on other sub-levels return null.
        if (container != null && container.inBounds(scene)) {
            LevelPlot plot = container.getPlot(new ChunkPos(scene));
            if (plot == null || plot.getSubLevel() != habitat.scene().body()) return null;
            plot.getSubLevel().logicalPose().transformPosition(body);
        }
        BlockPos source = habitat.source(new Vec3(body.x, body.y, body.z));
        if (!habitat.loaded(source)) return null;
        net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(scene);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // For plain aiming, natural terrain is rejected: base stone, dirt, sand, leaves, any id
        // path ending "_ore", end stone and gravel. Structure scans skip this filter because
        // pieces are matched by box.
        if (!structureBounds && (
                state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.LEAVES) || id.getPath().endsWith("_ore")
                || state.is(net.minecraft.world.level.block.Blocks.END_STONE)
                || state.is(net.minecraft.world.level.block.Blocks.GRAVEL))) return null;
        return source;
    }

    public static CompoundTag record(ServerPlayer player, HugeWorldRuntime.Habitat habitat,
                                     String typeId, double x, double y, double z, double distance, int pieces) {
        ResourceLocation type = ResourceLocation.parse(typeId);
        CompoundTag out = new CompoundTag();
        int layer = habitat.end() ? 2 : habitat.inner() ? 1 : 0;
        CubeSurface.Face face = habitat.frame().patch().face();
        // The fallback name title-cases the path words, so "ancient_city" becomes "Ancient City";
        // an empty path gives "Structure".
        String fallback = java.util.Arrays.stream(type.getPath().replace('_', ' ').split(" "))
                .filter(word -> !word.isEmpty())
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .reduce((a, b) -> a + " " + b).orElse("Structure");
        out.putBoolean("StructureRecord", true);
        out.putString("Category", "structure");
        out.putString("StructureKind", type.toString());
        out.putString("Name", fallback);
        out.putString("OriginalName", fallback);
        out.putString("RegistryId", type.toString());
        // Vanilla structures hash only their path, and others hash the full id.
        String rotationStableIdentity = type.getNamespace().equals("minecraft")
                ? type.getPath() : type.toString();
        // Mixes the planet (in the high 32 bits), face ordinal, layer, rounded x and z scaled by
        // large constants, and the identity hash, then prints the result as unsigned hex. Y is not
        // included, so rescanning the same bounding box gives the same id.
        out.putString("Id", "structure:" + Long.toUnsignedString(ProceduralUniverse.mix(
                ((long) habitat.planet() << 32) ^ face.ordinal() * 31L ^ layer * 131L
                        ^ Math.round(x) * 73856093L ^ Math.round(z) * 19349663L
                        ^ rotationStableIdentity.hashCode()), 16));
        out.putInt("PlanetId", habitat.planet());
        out.putString("Face", face.name());
        out.putInt("Layer", layer);
        out.putDouble("X", x);
        out.putDouble("Y", y);
        out.putDouble("Z", z);
        out.putDouble("Distance", distance);
        out.putInt("Pieces", pieces);
        org.joml.Vector3d body = habitat.bodyPoint(BlockPos.containing(x, y, z));
        out.putDouble("BodyX", body.x);
        out.putDouble("BodyY", body.y);
        out.putDouble("BodyZ", body.z);
        // The direction runs from the player's feet to the structure's point in the scene; it is
        // written only when nonzero, so normalize never divides by zero.
        org.joml.Vector3d direction = habitat.frame().bodyToScene(body)
                .sub(player.getX(), player.getY(), player.getZ());
        if (direction.lengthSquared() > 0) {
            direction.normalize();
            out.putDouble("Dx", direction.x);
            out.putDouble("Dy", direction.y);
            out.putDouble("Dz", direction.z);
        }
        // DiscoveryWorlds.assign adds its fields from the planet's registry entry.
        DiscoveryWorlds.assign(out, UniverseRegistry.entry(habitat.planet()));
        return out;
    }

    private LoadedStructureScans() {
    }
}
