/*
 * Builds one native terrain section holding seven containers, publishes it through a TerrainPager
 * twice, and checks the containers that land in the level. The first six carry a loot table and
 * the seventh is an ordinary chest with diamonds. Both system properties must be set. When the mod
 * id "lootr" is loaded, each loot container must become a lootr-namespace block matching Lootr's
 * own state mapping, keep its table and seed, stay unopened, and be stored exactly once. Without
 * it, every state must stay unchanged and nothing may be written. The in-memory storage and the
 * counters span both passes, so the second pass must reproduce the first pass's identities, states
 * and position-free NBT.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.world.LootrCompatibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.fml.ModList;

/** Proves Lootr converts native-patch containers once, at durable terrain-page publication. */
public final class LootrNativeValidation {
    /**
     * One fixture container: x and z address a column of the section at y=1, and loot chooses
     * between a loot table and a plain three-diamond inventory.
     */
    private record Sample(int x, int z, BlockState state, boolean loot) {}

    /**
     * Wraps any exception, including checked reflection failures, in one unchecked failure for the
     * caller.
     */
    public static void run(ServerLevel level) {
        try { checked(level); }
        catch (Exception failure) { throw new IllegalStateException("Native Lootr publication proof", failure); }
    }

    /**
     * Boolean.getBoolean is true only for a system property set to "true", so the fixture refuses
     * to run unless both flags are given.
     */
    private static void checked(ServerLevel level) throws Exception {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
                || !Boolean.getBoolean("stellarascent.hugeClientLootrValidation"))
            throw new IllegalStateException("Lootr proof requires the disposable fixture");
        // Decides which branch every later check takes.
        boolean installed = ModList.get().isLoaded("lootr");
        NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
        // Starts from an all-air section and lays a stone floor at y=0 under the containers placed
        // at y=1.
        LevelChunkSection section = palettes.decode(palettes.empty(Blocks.AIR.defaultBlockState()));
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
            section.setBlockState(x, 0, z, Blocks.STONE.defaultBlockState());
        // Samples at x 9 and 10 are the left and right halves of one north-facing double chest.
        // The last sample is the ordinary chest, which only the non-loot checks inspect.
        List<Sample> samples = List.of(
                new Sample(1, 2, Blocks.CHEST.defaultBlockState()
                        .setValue(ChestBlock.FACING, Direction.SOUTH), true),
                new Sample(3, 2, Blocks.TRAPPED_CHEST.defaultBlockState()
                        .setValue(ChestBlock.FACING, Direction.WEST), true),
                new Sample(5, 2, Blocks.BARREL.defaultBlockState()
                        .setValue(BarrelBlock.FACING, Direction.UP), true),
                new Sample(7, 2, Blocks.SHULKER_BOX.defaultBlockState(), true),
                new Sample(9, 2, Blocks.CHEST.defaultBlockState()
                        .setValue(ChestBlock.FACING, Direction.NORTH)
                        .setValue(ChestBlock.TYPE, ChestType.LEFT), true),
                new Sample(10, 2, Blocks.CHEST.defaultBlockState()
                        .setValue(ChestBlock.FACING, Direction.NORTH)
                        .setValue(ChestBlock.TYPE, ChestType.RIGHT), true),
                new Sample(12, 2, Blocks.CHEST.defaultBlockState(), false));
        // Gathers each container's saved tag, later stored under "block_entities" in the page
        // metadata.
        ListTag list = new ListTag();
        int ordinal = 0;
        // All loot containers share this table, and each gets its own seed, 73000 + ordinal. For
        // example, the barrel at ordinal 2 gets 73002, which the provider check below expects back
        // unchanged.
        var table = ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.parse("minecraft:chests/simple_dungeon"));
        for (Sample sample : samples) {
            BlockPos at = new BlockPos(sample.x, 1, sample.z);
            section.setBlockState(sample.x, 1, sample.z, sample.state);
            // Every sample block is an entity block, so the cast holds. The level is set before
            // saving because the save uses its registry access.
            var entity = ((EntityBlock) sample.state.getBlock()).newBlockEntity(at, sample.state);
            entity.setLevel(level);
            // The ordinary chest, ordinal 6, gets three diamonds in slot 0. The slot-0 count check
            // later confirms that publication left this inventory alone.
            if (sample.loot) ((RandomizableContainerBlockEntity) entity).setLootTable(table, 73000L + ordinal);
            else ((ChestBlockEntity) (Object) entity).setItem(0, new ItemStack(Items.DIAMOND, 3));
            CompoundTag saved = entity.saveWithFullMetadata(level.registryAccess());
            // The custom name is written into the saved tag rather than the entity. Each container
            // must later report "Native loot fixture N" for its own ordinal.
            saved.putString("CustomName", Component.Serializer.toJson(
                    Component.literal("Native loot fixture " + ordinal), level.registryAccess()));
            list.add(saved);
            ordinal++;
        }
        CompoundTag metadata = new CompoundTag();
        metadata.put("block_entities", list);
        // These bytes are the page the generator hands out on every generation, as a fresh clone
        // each time.
        byte[] bytes = NativeTerrainPage.encode(palettes.encode(section, metadata));
        var patch = new CubeSurface.Patch(new CubeSurface(0, 88487L), CubeSurface.Face.TOP, 0, 0, 0);
        var key = new PageKey(0, CubeSurface.Face.TOP, 0, 0, 0);
        byte[] original = bytes;
        // The counters are one-element arrays so the anonymous storage and the generator lambda
        // can increment them. The map and counters persist across both passes.
        HashMap<PageKey,byte[]> stored = new HashMap<>(); int[] writes = {0}, generations = {0};
        TerrainPager.Storage storage = new TerrainPager.Storage() {
            // Copies on read and on write, so the pager never holds the array kept in the map.
            public Optional<byte[]> read(PageKey page) { return Optional.ofNullable(stored.get(page)).map(byte[]::clone); }
            public void write(PageKey page, byte[] data) { stored.put(page, data.clone()); writes[0]++; }
        };
        // Filled on pass 0 and compared against on pass 1.
        List<Object> identities = null; List<BlockState> states = null; List<CompoundTag> savedEntities = null;
        for (int pass = 0; pass < 2; pass++) {
            // The origin's x moves 512 per pass, from 24576 to 25088, so the second pass restores
            // the page at a different plot position.
            var scene = new LazyNativePatch(level, patch, new org.joml.Vector3d(24576 + pass * 512, 512, 24576), UUID.randomUUID());
            // Runnable::run executes pager tasks inline on this thread, so pumping does all the
            // work synchronously.
            TerrainPager pager = new TerrainPager(new TerrainPager.Limits(1, 1, 1, 262144, 524288),
                    (page, cancelled) -> { generations[0]++; return original.clone(); }, storage, scene, Runnable::run);
            try {
                pager.interest(List.of(new LocalPageWindow.Interest(key, 0, 0)));
                // Pumps at most 16 times. A page still not resident afterwards, or a patch without
                // a body, fails with the pager's recorded failure.
                for (int step = 0; step < 16 && !pager.resident(key); step++) pager.pump(2, 1_000_000_000L);
                if (!pager.resident(key) || scene.body() == null) throw new IllegalStateException(
                        "Lootr native page not published through TerrainPager: " + pager.failure(key));
                // Publication alone is not enough: the pager must also report its state durable
                // before the containers are inspected.
                for (int step = 0; step < 16 && !pager.durable(); step++) pager.pump(2, 1_000_000_000L);
                if (!pager.durable()) throw new IllegalStateException("Lootr native publication not durably captured: "
                        + pager.durabilityStatus());
                // The counters are never reset, so this requires one write and one generation in
                // total across both passes. Pass 1 must therefore read the stored page instead of
                // generating again.
                if (installed && (!stored.containsKey(key) || writes[0] != 1 || generations[0] != 1))
                    throw new IllegalStateException("Converted unopened Lootr page was not persisted exactly once before inspection: writes="
                            + writes[0] + " generations=" + generations[0]);
                // Without Lootr the page is unchanged, so no write may occur in either pass and
                // the storage must stay empty.
                if (!installed && (!stored.isEmpty() || writes[0] != 0))
                    throw new IllegalStateException("Absent Lootr dirtied an unchanged publication");
                scene.body().setName("Huge-world native validation only");

                List<Object> currentIds = new ArrayList<>();
                List<BlockState> currentStates = new ArrayList<>();
                List<CompoundTag> currentTags = new ArrayList<>();
                ordinal = 0;
                // The classes are looked up reflectively so the check runs without Lootr. They
                // stay null when Lootr is absent and are used only in the installed branch.
                Class<?> info = installed ? Class.forName("noobanidus.mods.lootr.common.api.data.ILootrInfo") : null;
                Class<?> lootr = installed ? Class.forName("noobanidus.mods.lootr.common.api.LootrAPI") : null;
                for (Sample sample : samples) {
                    // Fixture coordinates are section-local and must be mapped through the body
                    // frame to find the placed block.
                    BlockPos at = PlanetBodyFrame.toPlot(scene.body(), new BlockPos(sample.x, 1, sample.z));
                    var entity = level.getBlockEntity(at);
                    if (entity == null) throw new IllegalStateException("Native loot container disappeared at " + at);
                    BlockState actualState = level.getBlockState(at); currentStates.add(actualState);
                    if (installed && sample.loot) {
                        // A converted container must resolve to a Lootr provider and sit on a
                        // block from the lootr namespace.
                        Object provider = lootr.getMethod("resolveBlockEntity", BlockEntity.class).invoke(null, entity);
                        if (provider == null || !BuiltInRegistries.BLOCK.getKey(actualState.getBlock()).getNamespace().equals("lootr"))
                            throw new IllegalStateException("Unopened generated container is still vanilla: " + sample + " actual=" + actualState);
                        if (!table.equals(info.getMethod("getInfoLootTable").invoke(provider))
                                || ((Long) info.getMethod("getInfoLootSeed").invoke(provider)).longValue() != 73000L + ordinal
                                || ((Boolean) info.getMethod("hasBeenOpened").invoke(provider)).booleanValue())
                            throw new IllegalStateException("Lootr conversion generated/replaced the original loot or marked the container opened");
                        // The Lootr UUID is recorded so pass 1 can require the same identity after
                        // relocation.
                        currentIds.add(info.getMethod("getInfoUUID").invoke(provider));
                        BlockState expectedState = (BlockState) lootr.getMethod("replacementBlockState",
                                BlockState.class).invoke(null, sample.state);
                        // The states are compared by reference, which holds because Minecraft
                        // shares one canonical instance per block state.
                        if (actualState != expectedState)
                            throw new IllegalStateException("Native conversion differs from Lootr's original state mapping: "
                                    + sample + " actual=" + actualState + " expected=" + expectedState);
                    } else {
                        // Covers every sample when Lootr is absent, and the ordinary chest when it
                        // is present. The null id keeps the identity list aligned with the
                        // samples.
                        if (actualState != sample.state) throw new IllegalStateException("Lootr absent or ordinary chest changed");
                        currentIds.add(null);
                        if (!sample.loot && ((ChestBlockEntity) (Object) entity).getItem(0).getCount() != 3)
                            throw new IllegalStateException("Player inventory chest changed");
                    }
                    if (!((BaseContainerBlockEntity) (Object) entity).getName().getString()
                            .equals("Native loot fixture " + ordinal))
                        throw new IllegalStateException("Container name lost: sample=" + ordinal
                                + " pass=" + pass + " actual=" + ((BaseContainerBlockEntity) (Object) entity).getName());
                    // Every container has already passed through publication, so a true result
                    // here for any of them fails.
                    if (LootrCompatibility.restored(level, entity))
                        throw new IllegalStateException("Already converted or ordinary chest was converted again");
                    CompoundTag tag = entity.saveWithFullMetadata(level.registryAccess());
                    // Position keys are removed because the two passes place the page at different
                    // plot positions. All other NBT must match exactly.
                    tag.remove("x"); tag.remove("y"); tag.remove("z"); currentTags.add(tag); ordinal++;
                }
                // Pass 1 compares each list element-wise against pass 0's, in sample order.
                if (pass == 0) {
                    identities = currentIds; states = currentStates; savedEntities = currentTags;
                } else if (!identities.equals(currentIds) || !states.equals(currentStates) || !savedEntities.equals(currentTags))
                    throw new IllegalStateException(
                            "Native page relocation changed Lootr identities, state or complete container NBT");
                // Closing is pumped to completion so pass 1 starts from an evicted page that must
                // be restored from storage or regenerated.
                pager.beginClose();
                for (int step = 0; step < 16 && !pager.stats().closed(); step++) pager.pump(2, 1_000_000_000L);
                if (!pager.stats().closed())
                    throw new IllegalStateException("Lootr native pager failed to durably evict its unopened page");
            } finally {
                // After a failure the pager may still be open. The block retries closing, removes
                // the page from the scene directly if closing still fails, and always closes the
                // scene.
                if (!pager.stats().closed()) { pager.beginClose(); for (int step = 0; step < 16 && !pager.stats().closed(); step++) pager.pump(2, 1_000_000_000L); }
                if (!pager.stats().closed()) scene.remove(key);
                scene.close();
            }
        }
        // The log text depends only on whether Lootr was loaded.
        StellarAscent.LOGGER.info(installed
                ? "LOOTR NATIVE CONVERSION PASSED: six unopened chest/trapped/barrel/shulker/double containers converted at real page publication; original loot tables/seeds/names/state, ordinary inventory untouched; real TerrainPager checkpoint before inspection, acknowledged save/eviction/fresh plot restore retains complete NBT and Lootr identities without a click, direct snapshot or explicit edit"
                : "LOOTR OPTIONAL ABSENCE PASSED: real TerrainPager publication/checkpoint/eviction/fresh plot restore retains all original containers, loot and ordinary inventory without Lootr or unnecessary writes");
    }

    private LootrNativeValidation() {}
}
