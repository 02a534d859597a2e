package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.MicroscopeMenu;
import com.obrolio.stellarascent.world.genetics.MicroscopeStudy;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.LazyNativePatch;
import com.obrolio.stellarascent.world.huge.LocalPageWindow;
import com.obrolio.stellarascent.world.huge.NativePagePalettes;
import com.obrolio.stellarascent.world.huge.NativeTerrainPage;
import com.obrolio.stellarascent.world.huge.PageKey;
import com.obrolio.stellarascent.world.huge.TerrainPager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import org.joml.Vector3d;

import org.junit.jupiter.api.Test;

/** The world classes mended from their callers: microscope study, projector grace, page edits. */
class WorldMendsTest {
    /** A plant sample with the given traits. */
    private static ItemStack sample(long seed, String... traits) {
        CompoundTag dna = Genomes.flora(FloraGenome.of(seed));
        ListTag list = new ListTag();
        for (String trait : traits) list.add(StringTag.valueOf(trait));
        dna.put("Traits", list);
        return DnaItem.sample(dna);
    }

    @Test
    void aSwappedSampleEndsTheStudy() {
        MicroscopeMenu menu = new MicroscopeMenu(0, new Inventory(null));
        menu.getSlot(0).set(sample(1L, "EDIBLE", "THORNS"));
        assertTrue(menu.clickMenuButton(null, 1));
        menu.broadcastChanges();
        assertEquals(1, menu.focusTicks());
        // The new sample has as many traits, so only the swap itself can end the study.
        ItemStack replacement = sample(2L, "LUMINOUS", "TOXIC_SAP");
        menu.getSlot(0).set(replacement);
        for (int tick = 0; tick < MicroscopeStudy.FOCUS_TICKS; tick++) menu.broadcastChanges();
        assertEquals(-1, menu.focused());
        assertTrue(MicroscopeStudy.known(replacement).isEmpty());
    }

    @Test
    void pageEditsRaiseTheRevisionAndAreKeptAcrossAnUnload() throws Exception {
        // The mod's mixins apply as at the start: PageEdits loads through the start's Mixin loader.
        Method start = Class.forName("net.neoforged.fml.loading.MixinHost").getDeclaredMethod("start", boolean.class);
        start.setAccessible(true);
        ClassLoader mixins = (ClassLoader) start.invoke(null, false);
        String name = PageEdits.class.getName();
        ClassLoader loader = new ClassLoader(mixins) {
            @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.startsWith(name)) return super.loadClass(n, resolve);
                synchronized (getClassLoadingLock(n)) {
                    Class<?> loaded = findLoadedClass(n);
                    if (loaded != null) return loaded;
                    try (InputStream in = WorldMendsTest.class.getResourceAsStream("/" + n.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(n, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(n, e);
                    }
                }
            }
        };
        Class.forName(name, true, loader).getMethod("run").invoke(null);
    }

    /** An edit of a native page, its capture, an unload and a return, on classes the mixins reach. */
    public static final class PageEdits {
        static final PageKey KEY = new PageKey(0, CubeSurface.Face.TOP, 0, 0, 0);

        public static void run() throws Exception {
            ServerLevel level = overworld();
            Map<PageKey, byte[]> saved = new HashMap<>();
            byte[] stone = NativeTerrainPage.encode(new NativePagePalettes(level.registryAccess()).empty(Blocks.STONE.defaultBlockState()));
            LazyNativePatch patch = patch(level);
            TerrainPager pager = pager(patch, saved, stone);
            BlockPos[] block = new BlockPos[1];
            patch.body().getPlot().forEachSolidBlock((x, y, z) -> block[0] = new BlockPos(x, y, z));
            long before = patch.revision(KEY);
            level.setBlock(block[0], Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            assertTrue(patch.revision(KEY) > before, "The edit did not raise the page revision");
            for (int i = 0; i < 4; i++) pager.pump(1, Long.MAX_VALUE);
            assertTrue(pager.durable(), "The edit was not captured and written");
            patch.close();

            LazyNativePatch returned = patch(level);
            pager(returned, saved, stone);
            int[] gold = new int[1];
            returned.body().getPlot().forEachSolidBlock((x, y, z) -> { if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.GOLD_BLOCK)) gold[0]++; });
            assertEquals(1, gold[0], "The returned page lost the edit");
        }

        static LazyNativePatch patch(ServerLevel level) {
            return new LazyNativePatch(level, new CubeSurface.Patch(new CubeSurface(0L, 88_487L), CubeSurface.Face.TOP, 0L, 0L, 0L),
                    new Vector3d(0, 4096, 0), UUID.randomUUID());
        }

        /** A pager over the saved pages that generates stone, with the page wanted and made resident. */
        static TerrainPager pager(LazyNativePatch patch, Map<PageKey, byte[]> saved, byte[] stone) {
            TerrainPager pager = new TerrainPager(new TerrainPager.Limits(4, 4, 1, 262_144, 1L << 20), (key, cancelled) -> stone,
                    new TerrainPager.Storage() {
                        @Override public Optional<byte[]> read(PageKey key) { return Optional.ofNullable(saved.get(key)); }
                        @Override public void write(PageKey key, byte[] bytes) { saved.put(key, bytes); }
                    }, patch, Runnable::run);
            pager.interest(List.of(new LocalPageWindow.Interest(KEY, 0, 0)));
            for (int i = 0; i < 4 && !pager.resident(KEY); i++) pager.pump(1, Long.MAX_VALUE);
            assertTrue(pager.resident(KEY), () -> "The page did not become resident: " + pager.failure(KEY));
            return pager;
        }

        /** A fresh overworld, made as the start makes it. */
        static ServerLevel overworld() throws Exception {
            var dir = Files.createTempDirectory("stellarascent-pages");
            PrimaryLevelData data = new PrimaryLevelData();
            MinecraftServer server = new MinecraftServer(data, dir);
            WritableRegistry<DimensionType> types = (WritableRegistry<DimensionType>) server.registryAccess().<DimensionType>registryOrThrow(Registries.DIMENSION_TYPE);
            Holder<DimensionType> type = types.register(BuiltinDimensionTypes.OVERWORLD, new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, true, false,
                    -64, 384, 384, TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("infiniburn_overworld")), ResourceLocation.withDefaultNamespace("overworld"),
                    0.0F, new DimensionType.MonsterSettings(false, true, 0)));
            WritableRegistry<Biome> biomes = (WritableRegistry<Biome>) server.registryAccess().<Biome>registryOrThrow(Registries.BIOME);
            Holder<Biome> plains = biomes.register(Biomes.PLAINS, new Biome(true, 0.8F, 0x3F76E4, 0x77AB2F, 0x91BD59, new BiomeGenerationSettings(List.of()), new MobSpawnSettings(Map.of())));
            LevelStem stem = new LevelStem(type, new NoiseBasedChunkGenerator(new FixedBiomeSource(plains), Holder.direct(NoiseGeneratorSettings.dummy())));
            server.addLevel(new ServerLevel(server, server, new LevelStorageSource.LevelStorageAccess(dir), data, Level.OVERWORLD, stem, null, false, 0L, List.of(), true, null));
            UniverseRegistry.configure(0L);
            return server.overworld();
        }
    }
}
