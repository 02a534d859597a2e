/*
 * Turns the Sentry markers of vanilla End City structure starts into captured shulkers in the
 * ecology store. The page-level entry point reads a page's saved structure starts and loads each
 * End City not yet scanned. It passes that city to the start-level entry point, which claims a
 * body/face/chunk token in scannedCities before creating shulkers, so each city is captured at
 * most once per store.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.structures.EndCityPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Captures the Sentry shulkers of vanilla End Cities found in End pages. */
public final class EndCityResidents {
    public static void capture(ServerLevel overworld, PageKey plot, CompoundTag page) {
        // Only End pages of bodies that are not stars.
        if (!InteriorLayers.endPage(plot) || HugeEcology.star((int)plot.body())) return;
        // Starts are keyed by structure id under Structures/starts; a missing compound reads as
        // empty, so the loop does nothing.
        CompoundTag starts = page.getCompound("Structures").getCompound("starts");
        HugeEcology.Store authoritative = HugeEcology.Store.get(overworld);
        for (String key : starts.getAllKeys()) {
            CompoundTag start = starts.getCompound(key); if (!start.getString("id").equals("minecraft:end_city")) continue;
            String token = plot.body() + "/" + plot.face() + "/" + start.getInt("ChunkX") + "/" + start.getInt("ChunkZ");
            if (authoritative.scannedCities.contains(token)) continue;
            // Rebuilds the pieces from NBT using the overworld's seed; a null or invalid start is
            // skipped and is not marked as scanned.
            StructureStart city = StructureStart.loadStaticStart(StructurePieceSerializationContext.fromLevel(overworld), start, overworld.getSeed());
            if (city != null && city.isValid()) capture(overworld, (int)plot.body(), plot.face(), city);
        }
    }

    static int capture(ServerLevel overworld, int planet, CubeSurface.Face face, StructureStart city) {
        String token = planet + "/" + face + "/" + city.getChunkPos().x + "/" + city.getChunkPos().z;
        // add returns false for a known token, so capturing the same city again creates nothing
        // and returns 0.
        HugeEcology.Store authoritative = HugeEcology.Store.get(overworld); if (!authoritative.scannedCities.add(token)) return 0;
        int created = 0;
        // Every "Sentry" structure-block marker of the city's pieces becomes a captured shulker.
        for (StructurePiece piece : city.getPieces()) {
            if (!(piece instanceof EndCityPieces.EndCityPiece endCity)) continue;
            // A copy, so clearing the bounding box leaves the piece's own settings unchanged;
            // markers are then placed from templatePosition.
            StructurePlaceSettings placement = endCity.placeSettings().copy().setBoundingBox(null);
            for (StructureTemplate.StructureBlockInfo marker : endCity.template().filterBlocks(endCity.templatePosition(), placement, Blocks.STRUCTURE_BLOCK)) {
                if (marker.nbt() != null && marker.nbt().getString("metadata").startsWith("Sentry")) {
                    Shulker shulker = EntityType.SHULKER.create(overworld);
                    if (shulker == null) continue;
                    // Placed at the center of the marker's block in x and z, at the block's floor.
                    shulker.setPos(marker.pos().getX() + .5, marker.pos().getY(), marker.pos().getZ() + .5);
                    HugeEcology.captureEndShulker(overworld, planet, face, shulker);
                    created++;
                }
            }
        }
        // Counts each shulker handed to the ecology store by this call.
        return created;
    }

    private EndCityResidents() {}
}
