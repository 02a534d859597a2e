package com.obrolio.stellarascent.world.portal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.physics.AutopilotWire;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import java.nio.file.Files;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.junit.jupiter.api.Test;

/** A projector removed and replaced within the gateways' grace keeps its link. */
class ProjectorGraceTest {
    /** One end of a wire pair; the first end supports the projector. */
    private static final class Wire extends BlockEntity implements AutopilotWire {
        private final BlockPos support, peer;

        Wire(ServerLevel level, BlockPos pos, BlockPos support, BlockPos peer) {
            super(ModBlocks.STELLAR_PORTAL_ENTITY.get(), pos, Blocks.AIR.defaultBlockState());
            this.support = support;
            this.peer = peer;
            level.setBlockEntity(this);
        }

        @Override public BlockPos stellar$support() { return support; }
        @Override public Set<BlockPos> stellar$connections() { return Set.of(peer); }
    }

    /** A fresh huge-world overworld, made as the start makes it. */
    private static ServerLevel overworld() throws Exception {
        var dir = Files.createTempDirectory("stellarascent-grace");
        PrimaryLevelData data = new PrimaryLevelData();
        MinecraftServer server = new MinecraftServer(data, dir);
        WritableRegistry<DimensionType> types = (WritableRegistry<DimensionType>) server.registryAccess().<DimensionType>registryOrThrow(Registries.DIMENSION_TYPE);
        Holder<DimensionType> type = types.register(BuiltinDimensionTypes.OVERWORLD, new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, true, false,
                -64, 384, 384, TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("infiniburn_overworld")), ResourceLocation.withDefaultNamespace("overworld"),
                0.0F, new DimensionType.MonsterSettings(false, true, 0)));
        WritableRegistry<Biome> biomes = (WritableRegistry<Biome>) server.registryAccess().<Biome>registryOrThrow(Registries.BIOME);
        Holder<Biome> plains = biomes.register(Biomes.PLAINS, new Biome(true, 0.8F, 0x3F76E4, 0x77AB2F, 0x91BD59, new BiomeGenerationSettings(List.of()), new MobSpawnSettings(java.util.Map.of())));
        LevelStem stem = new LevelStem(type, new NoiseBasedChunkGenerator(new FixedBiomeSource(plains), Holder.direct(NoiseGeneratorSettings.dummy())));
        server.addLevel(new ServerLevel(server, server, new LevelStorageSource.LevelStorageAccess(dir), data, Level.OVERWORLD, stem, null, false, 0L, List.of(), true, null));
        HugeWorldFormat.starting(new ServerAboutToStartEvent(server));
        return server.overworld();
    }

    @Test
    void aProjectorReplacedWithinTheGraceKeepsItsLink() throws Exception {
        ServerLevel level = overworld();
        BlockPos pos = new BlockPos(0, 80, 0);
        new Wire(level, pos.east(), pos, pos.east(2));
        new Wire(level, pos.east(2), pos.east(2), pos.east());
        level.setBlock(pos, ModBlocks.STELLAR_PORTAL.get().defaultBlockState(), 3);
        StellarPortalBlockEntity projector = (StellarPortalBlockEntity) level.getBlockEntity(pos);
        UUID id = projector.identity();
        StellarGateways.Store.get(level).links.put(id, new CompoundTag());
        CompoundTag saved = projector.saveWithFullMetadata(level.registryAccess());

        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(pos, ModBlocks.STELLAR_PORTAL.get().defaultBlockState(), 3);
        StellarPortalBlockEntity replacement = (StellarPortalBlockEntity) level.getBlockEntity(pos);
        replacement.loadWithComponents(saved, level.registryAccess());
        for (int tick = 0; tick < 40; tick++) {
            replacement.power.receiveEnergy(1, false);
            level.tick(() -> true);
            StellarGateways.tick(level);
        }
        assertTrue(StellarGateways.isOpen(level, id));
    }
}
