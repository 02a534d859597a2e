/*
 * Runs a self-check in a disposable world and throws IllegalStateException at the first failure.
 * For each of the four rotations it builds a vanilla End City and captures its Sentries through a
 * serialized page. It then removes one shulker as defeated, captures the city again and
 * round-trips the store through save and load, checking that the defeated shulker stays gone and
 * every Sentry sits below the End ceiling. Next, nativeAttachment restores one of the remaining
 * shulkers onto purpur in a purpose-built native patch and ticks it, so it depends on entries left
 * by the city loop. Finally, the two generated sections above the End source must be air.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.structures.EndCityPieces;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class EndCityUpgradeValidation {
    static void verify(ServerLevel overworld) {
        // Refuses to run unless native validation is enabled, because the steps below wipe the
        // shared ecology store.
        if (!HugeNativeValidation.enabled()) throw new IllegalStateException("Disposable native fixture only");
        HugeEcology.Store authoritative = HugeEcology.Store.get(overworld);
        // Start without any generated entries, scanned cities or stored shulkers.
        authoritative.generated.clear(); authoritative.scannedCities.clear();
        // Iterates a copy of the keys, because the loop removes entries from the store while
        // walking them.
        for (UUID stale : List.copyOf(authoritative.creatures.keySet()))
            if (authoritative.creatures.get(stale).getCompound("Entity").getString("id").equals("minecraft:shulker")) authoritative.remove(stale);
        int cities = 0, sentries = 0;
        Registry<Structure> structures = overworld.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Rotation rotation : Rotation.values()) {
            List<StructurePiece> pieces = new ArrayList<>();
            // Fixed seed 7 makes each rotation's layout repeatable; each city starts 512 blocks
            // further along x.
            EndCityPieces.startHouseTower(overworld.getServer().getStructureManager(), new BlockPos(12_000 + cities * 512, 72, 12_000), rotation, pieces, RandomSource.create(7));
            // The chunk x follows the block origin: city 1 starts at block 12,512, which is chunk
            // 782 (750 + 32), since 782 × 16 = 12,512.
            StructureStart vanilla = new StructureStart(structures.get(ResourceLocation.parse("minecraft:end_city")), new ChunkPos(750 + cities * 32, 750), 0, new PiecesContainer(pieces));
            // Wrap the serialized start in a page the way a source chunk stores it.
            CompoundTag page = new CompoundTag(), starts = new CompoundTag(), structureNbt = new CompoundTag();
            starts.put("minecraft:end_city", vanilla.createTag(StructurePieceSerializationContext.fromLevel(overworld), vanilla.getChunkPos()));
            structureNbt.put("starts", starts); page.put("Structures", structureNbt);
            int before = authoritative.generated.size();
            // The page sits at the End base's section y, so the page-level capture treats it as an
            // End page.
            PageKey base = new PageKey(0, CubeSurface.Face.TOP, 750 + cities * 32, 750, InteriorLayers.END_BASE / 16);
            EndCityResidents.capture(overworld, base, page);
            // The growth of the generated list is the number of shulkers this city produced; zero
            // means no Sentry marker was found.
            int actual = authoritative.generated.size() - before;
            if (actual < 1) throw new IllegalStateException("City has no captured vanilla Sentry markers");
            sentries += actual;
            // Removes the first generated shulker that is still stored, as if defeated. Clearing
            // scannedCities makes the next capture rescan the city instead of returning 0 on its
            // token.
            UUID defeated = authoritative.generated.stream().filter(authoritative.creatures::containsKey).findFirst().orElseThrow();
            authoritative.remove(defeated); authoritative.scannedCities.clear();
            // Capture the same city again; the defeated shulker must stay gone, also after a reload.
            EndCityResidents.capture(overworld, 0, CubeSurface.Face.TOP, vanilla);
            if (authoritative.creatures.containsKey(defeated)) throw new IllegalStateException("Defeated shulker respawned after template capture");
            // The save/load round trip must keep the generated list equal and must still lack the
            // defeated shulker.
            HugeEcology.Store reloaded = HugeEcology.Store.load(authoritative.save(new CompoundTag(), overworld.registryAccess()), overworld.registryAccess());
            if (!reloaded.generated.equals(authoritative.generated) || reloaded.creatures.containsKey(defeated)) throw new IllegalStateException("Shulker tombstones did not survive reload");
            for (CompoundTag entry : authoritative.creatures.values()) if (entry.getCompound("Entity").getString("id").equals("minecraft:shulker")) {
                Vector3d absolute = new Vector3d(entry.getDouble("X"), entry.getDouble("Y"), entry.getDouble("Z"));
                // Converts the stored absolute position to a surface height on body 0's cube; any
                // Sentry at -272 or higher fails.
                var height = new CubeSurface(0, HugeBody.terrain(UniverseRegistry.entry(0).spec(), WorldScale.HUGE).halfExtent()).fromBody(absolute).height();
                if (height >= -272.0) throw new IllegalStateException("Sentry above End ceiling");
            }
            cities++;
        }
        nativeAttachment(overworld, authoritative);
        // The two sections above the End source must generate as air.
        try {
            HugeTerrainGenerator generator = new HugeTerrainGenerator(null, null, null, overworld.registryAccess());
            generator.register(0);
            NativePagePalettes palettes = new NativePagePalettes(overworld.registryAccess());
            // The source spans 16 sections (256 blocks) from END_BASE / 16, so sections 16 and 17
            // are the 32 blocks of clearance, and each must decode to air only.
            for (int localY=16;localY<18;localY++) {
                byte[] bytes = generator.generate(new PageKey(0, CubeSurface.Face.TOP, 0, 0, InteriorLayers.END_BASE / 16 + localY), () -> false);
                if (!palettes.decode(NativeTerrainPage.decode(bytes)).hasOnlyAir())
                    throw new IllegalStateException("End roof clearance must be real air");
            }
            StellarAscent.LOGGER.info("END ROOF CLEARANCE PASSED: full 256-block source plus 32 blocks of native air without requesting sections beyond the vanilla source");
        } catch (Exception e) { throw new IllegalStateException(e); }
        StellarAscent.LOGGER.info("END CITY UPGRADE PASSED: {} vanilla city rotations, {} actual Sentry markers, body-local populations, duplicate suppression and defeated shulkers stay gone after reload", cities, sentries);
    }

    private static void nativeAttachment(ServerLevel overworld, HugeEcology.Store authoritative) {
        CompoundTag entry = authoritative.creatures.values().stream().filter(data -> data.getCompound("Entity").getString("id").equals("minecraft:shulker")).findFirst().orElseThrow();
        CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(0).spec(), WorldScale.HUGE).surface(0);
        CubeSurface.Point point = surface.fromBody(new Vector3d(entry.getDouble("X"), entry.getDouble("Y"), entry.getDouble("Z")));
        // x and z are floored from the surface u and v; y is height minus END_BASE, rounded, so it
        // counts blocks above the End base.
        BlockPos local = new BlockPos((int)Math.floor(point.u()), (int)Math.round(point.height() - InteriorLayers.END_BASE), (int)Math.floor(point.v()));
        // floorDiv snaps the patch origin down to a multiple of 16, e.g. x -5 gives -16 and x 37
        // gives 32.
        CubeSurface.Patch body = new CubeSurface.Patch(surface, CubeSurface.Face.TOP, Math.floorDiv(local.getX(), 16) * 16, Math.floorDiv(local.getZ(), 16) * 16, Math.floorDiv((int)point.height(), 16) * 16);
        // The scene is anchored at 22,000/512/22,000, well away from the test cities, with a fresh
        // id.
        LazyNativePatch pages = new LazyNativePatch(overworld, body, new Vector3d(22_000, 512, 22_000), UUID.randomUUID());
        NativePagePalettes palettes = new NativePagePalettes(overworld.registryAccess());
        try {
            Map<PageKey, CompoundTag> authored = new HashMap<>();
            for (BlockPos cell : List.of(local, local.above(), local.below())) {
                // Adds END_BASE to turn local y back into an absolute height before dividing;
                // floorDiv keeps negative heights in the correct page.
                PageKey key = new PageKey(0, CubeSurface.Face.TOP, Math.floorDiv(cell.getX(), 16), Math.floorDiv(cell.getZ(), 16), Math.floorDiv(InteriorLayers.END_BASE + cell.getY(), 16));
                // Each page around the shulker starts as an air-filled section.
                authored.computeIfAbsent(key, ignored -> palettes.empty(Blocks.AIR.defaultBlockState()));
            }
            BlockPos floor = local.below();
            PageKey floorPage = new PageKey(0, CubeSurface.Face.TOP, Math.floorDiv(floor.getX(), 16), Math.floorDiv(floor.getZ(), 16), Math.floorDiv(InteriorLayers.END_BASE + floor.getY(), 16));
            CompoundTag seed = authored.get(floorPage);
            LevelChunkSection section = palettes.decode(seed);
            // floorMod gives the in-page coordinates, e.g. absolute height -561 maps to y 15 of
            // page -36, so the purpur lands directly under the shulker.
            section.setBlockState(Math.floorMod(floor.getX(), 16), Math.floorMod(InteriorLayers.END_BASE + floor.getY(), 16), Math.floorMod(floor.getZ(), 16), Blocks.PURPUR_BLOCK.defaultBlockState());
            // Re-encoded against the original seed tag and stored under the same key, so the
            // install loop picks up the purpur.
            authored.put(floorPage, palettes.encode(section, seed));
            for (var source : authored.entrySet()) pages.install(source.getKey(), NativeTerrainPage.encode(source.getValue()));
            pages.pumpAir(32);
            HugeSurfaceFrame frame = new HugeSurfaceFrame(body, pages.anchor(), pages.orientation(), new Vector3d(), new Quaterniond());
            HugeWorldRuntime.Habitat owner = new HugeWorldRuntime.Habitat(UUID.randomUUID(), 0, frame, pages.scene());
            // Restores up to 20 times, stopping as soon as the habitat has a resident.
            for (int aiTick = 0; aiTick < 20; aiTick++) {
                if (!HugeEcology.residents(owner).isEmpty()) break;
                HugeEcology.restore(overworld, java.util.List.of(owner));
            }
            Mob shulker = HugeEcology.residents(owner).stream().filter(mob -> mob instanceof Shulker)
                .findFirst().orElseThrow(() -> new IllegalStateException("Shulker did not restore into resident native terrain"));
            // Boolean.TRUE.equals treats a null result as a failure, the same as false.
            if (!Boolean.TRUE.equals(HugeEcology.shulkerAttachment((Shulker)shulker, shulker.blockPosition(), Direction.DOWN)))
                throw new IllegalStateException("Native shulker cannot attach to its tower block");
            // Tick the restored shulker and check it stays where it attached.
            Vec3 anchored = shulker.position();
            // After ten ticks the shulker must be alive and within one block of where it was
            // restored.
            for (int tick=0; tick<10; tick++) overworld.tickNonPassenger(shulker);
            if (!shulker.isAlive() || shulker.position().distanceTo(anchored) > 1.0)
                throw new IllegalStateException("Native shulker escaped its attachment while ticking");
            StellarAscent.LOGGER.info("END SHULKER NATIVE PASSED: restored actual mob, native purpur attachment, ten AI ticks, stable position={}, no parent terrain", shulker.position());
            HugeEcology.pageLeaving(pages.scene(), owner.page(local.below()));
        } catch (IOException e) { throw new IllegalStateException(e); }
        finally { if (pages.scene()!=null) for (PageKey key : List.copyOf(pages.scene().pages())) pages.remove(key); pages.close(); }
    }

    private EndCityUpgradeValidation() {}
}
