/*
 * Runs a server-side validation of plant DNA handling against every registered block that
 * VanillaScans.plant accepts, editing blocks only inside a 5x7x5 cuboid around a scratch position
 * that run snapshots before changing anything. The registry sweep, the mod-specific planting
 * attempts and the crop and flower pot cases run in order inside one try block, and a finally
 * block restores the world and the player. tryNativeSeed and the crop and pot cases depend on
 * extractWithItem, which drives the real extractor item and requires exactly one new DNA sample.
 * use builds an upward click, clear resets the scratch area, and check stops the run at the first
 * failed condition.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.SpecialPlantable;

public final class ModdedPlantGeneticsValidation {
    /**
     * Both system properties must be true, or the method throws before any world or player state
     * is read or changed; every snapshot is taken before the try block so that the finally block
     * always has something to restore.
     */
    public static void run(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
                || !Boolean.getBoolean("stellarascent.hugeClientUniversalGenetics")) {
            throw new IllegalStateException("Modded plant validation requires the disposable genetics fixture");
        }
        ServerLevel level = player.serverLevel();
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        // Without a habitat the scratch position is 8 above and 8 east of the player, for example
        // a player at (100, 64, 200) gives (108, 72, 200); with a habitat the same offset is
        // applied to habitat.source of the player position and the result is passed through
        // habitat.plot.
        BlockPos pos = habitat == null ? player.blockPosition().above(8).east(8)
                : habitat.plot(habitat.source(player.position()).above(8).east(8));
        LinkedHashMap<BlockPos, BlockState> states = new LinkedHashMap<>();
        HashMap<BlockPos, CompoundTag> entities = new HashMap<>();
        // The box spans x and z from -2 to 2 and y from -1 to 5, which is 175 positions and covers
        // the support layer, pos, and the upper half of tall plants; immutable() is needed because
        // betweenClosed reuses one mutable position, so storing it directly would leave every map
        // key pointing at the last position.
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-2, -1, -2), pos.offset(2, 5, 2))) {
            BlockPos p = at.immutable();
            states.put(p, level.getBlockState(p));
            BlockEntity be = level.getBlockEntity(p);
            if (be != null) entities.put(p, be.saveWithoutMetadata(level.registryAccess()));
        }
        ListTag inventory = player.getInventory().save(new ListTag());
        int selected = player.getInventory().selected;
        boolean creative = player.getAbilities().instabuild;
        TreeMap<String, Integer> namespaces = new TreeMap<>();
        ArrayList<Block> candidates = new ArrayList<>();
        int seeds = 0, apiSeeds = 0, placed = 0, extractorUses = 0;
        try {
            // Creative mode is switched off so that using items changes stack counts, which the
            // consumption checks below depend on.
            player.getAbilities().instabuild = false;
            player.getInventory().clearContent();
            clear(player, pos);
            // These are negative controls: terrain, an empty pot and the PCR machine must be
            // rejected by the plant classifier before the registry sweep trusts it.
            check(!VanillaScans.plant(Blocks.STONE.defaultBlockState())
                    && !VanillaScans.plant(Blocks.DIRT.defaultBlockState())
                    && !VanillaScans.plant(Blocks.GRASS_BLOCK.defaultBlockState())
                    && !VanillaScans.plant(Blocks.FARMLAND.defaultBlockState())
                    && !VanillaScans.plant(Blocks.FLOWER_POT.defaultBlockState())
                    && !VanillaScans.plant(GeneticsContent.PCR.get().defaultBlockState()),
                    "Terrain, empty pots or machines were classified as plants");

            // Each plant block is placed alone at pos with flag 2, so no neighbour updates run.
            // The code then requires valid DNA and a NativePlant id that names a registered block
            // which is itself a plant, and clears pos again before the next block.
            for (Block block : BuiltInRegistries.BLOCK) {
                BlockState state = block.defaultBlockState();
                if (!VanillaScans.plant(state)) continue;
                level.setBlock(pos, state, 2);
                CompoundTag dna = PlantGenes.extract(level, pos, state);
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                check(Genomes.valid(dna), "Invalid registered plant DNA: " + id);
                ResourceLocation source = ResourceLocation.tryParse(dna.getString("NativePlant"));
                check(source != null && BuiltInRegistries.BLOCK.containsKey(source)
                        && VanillaScans.plant(BuiltInRegistries.BLOCK.get(source).defaultBlockState()),
                        "Native clone has no registered plant: " + id);
                // NativePlantItem is optional; when present, the stored stack must be a single
                // item with no container or block entity components, and it must be either a
                // SpecialPlantable or a BlockItem that places exactly the native block.
                if (dna.contains("NativePlantItem", Tag.TAG_COMPOUND)) {
                    ItemStack seed = ItemStack.parseOptional(level.registryAccess(),
                            dna.getCompound("NativePlantItem"));
                    check(!seed.isEmpty() && seed.getCount() == 1, "Missing/count-changing native seed: " + id);
                    check(!seed.has(DataComponents.BLOCK_ENTITY_DATA)
                            && !seed.has(DataComponents.CONTAINER),
                            "Plant DNA copied container/block entity data: " + id);
                    check(seed.getItem() instanceof SpecialPlantable
                            || seed.getItem() instanceof BlockItem item && item.getBlock() == BuiltInRegistries.BLOCK.get(source),
                            "Native seed changed species: " + id);
                    seeds++;
                    if (seed.getItem() instanceof SpecialPlantable) apiSeeds++;
                }
                // A TreeMap keeps the per-namespace counts sorted by namespace name for the final
                // log line.
                namespaces.merge(id.getNamespace(), 1, Integer::sum);
                candidates.add(block);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
            // More than 60 plant blocks must be found. Each of the two listed mods that is loaded
            // must also contribute at least one plant block, which shows that the classifier
            // accepts modded plants.
            check(candidates.size() > 60, "Registry plant scan did not exercise native plants");
            for (String mod : List.of("biomesoplenty", "ars_nouveau"))
                if (ModList.get().isLoaded(mod)) check(namespaces.getOrDefault(mod, 0) > 0,
                        "Installed plant mod was not sampled: " + mod);

            // For each listed mod that is loaded, its plants are ordered crops first (0), then
            // double plants (1), then bushes (2), then the rest (3). Stream sorting is stable, so
            // registry order holds within each group. The first plant that tryNativeSeed plants
            // successfully is enough, and if none succeeds the run fails.
            for (String mod : List.of("biomesoplenty", "ars_nouveau", "oritech")) {
                if (!ModList.get().isLoaded(mod)) continue;
                List<Block> options = candidates.stream()
                        .filter(b -> BuiltInRegistries.BLOCK.getKey(b).getNamespace().equals(mod))
                        .sorted(Comparator.<Block>comparingInt(b -> b.defaultBlockState().is(BlockTags.CROPS) ? 0
                                : b instanceof DoublePlantBlock ? 1 : b instanceof BushBlock ? 2 : 3))
                        .toList();
                boolean found = false;
                for (Block block : options) {
                    if (tryNativeSeed(player, pos, block)) {
                        placed++;
                        extractorUses++;
                        found = true;
                        break;
                    }
                }
                check(found, "No installed plant could be extracted and natively planted on valid support: " + mod);
            }

            // Wheat DNA is taken from real wheat on farmland, then the farmland is replaced by
            // stone. Clicking the top of the support targets pos, so the seed must be refused and
            // pos must stay air.
            clear(player, pos);
            level.setBlock(pos.below(), Blocks.FARMLAND.defaultBlockState(), 3);
            level.setBlock(pos, Blocks.WHEAT.defaultBlockState(), 3);
            CompoundTag wheat = extractWithItem(player, pos);
            extractorUses++;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
            ItemStack seed = DnaItem.of(GeneticsContent.SEED.get(), wheat);
            player.setItemInHand(InteractionHand.MAIN_HAND, seed);
            check(!((DnaItem) GeneticsContent.SEED.get()).useOn(use(player, pos.below())).consumesAction()
                    && seed.getCount() == 1 && level.getBlockState(pos).isAir(),
                    "Invalid crop support consumed/planted DNA");
            // The support is valid again but pos is now stone, so the same one-item stack must
            // again be refused and the stone left in place.
            level.setBlock(pos.below(), Blocks.FARMLAND.defaultBlockState(), 3);
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            check(!((DnaItem) GeneticsContent.SEED.get()).useOn(use(player, pos.below())).consumesAction()
                    && seed.getCount() == 1 && level.getBlockState(pos).is(Blocks.STONE),
                    "Occupied target was replaced by a DNA seed");

            // Only pot keys that are registered plant blocks qualify; non-minecraft ids sort first
            // (key 0 before 1), then by full id string, and orElseThrow aborts the run if the pot
            // map has no qualifying plant.
            FlowerPotBlock pot = (FlowerPotBlock) Blocks.FLOWER_POT;
            ResourceLocation pottable = pot.getFullPotsView().keySet().stream()
                    .filter(k -> BuiltInRegistries.BLOCK.containsKey(k)
                            && VanillaScans.plant(BuiltInRegistries.BLOCK.get(k).defaultBlockState()))
                    .sorted(Comparator.<ResourceLocation, Integer>comparing(k -> k.getNamespace().equals("minecraft") ? 1 : 0)
                            .thenComparing(Object::toString))
                    .findFirst().orElseThrow();
            // The flower is grown on dirt to extract its DNA, then replaced by an empty pot.
            // Clicking the pot itself must use up the single seed and fill the pot with that same
            // species.
            clear(player, pos);
            level.setBlock(pos.below(), Blocks.DIRT.defaultBlockState(), 3);
            level.setBlock(pos, BuiltInRegistries.BLOCK.get(pottable).defaultBlockState(), 2);
            CompoundTag flower = extractWithItem(player, pos);
            extractorUses++;
            level.setBlock(pos, Blocks.FLOWER_POT.defaultBlockState(), 3);
            ItemStack pottedSeed = DnaItem.of(GeneticsContent.SEED.get(), flower);
            player.setItemInHand(InteractionHand.MAIN_HAND, pottedSeed);
            check(((DnaItem) GeneticsContent.SEED.get()).useOn(use(player, pos)).consumesAction()
                    && pottedSeed.isEmpty(), "Native pot mapping did not consume exactly one DNA seed");
            check(level.getBlockState(pos).getBlock() instanceof FlowerPotBlock full
                    && full.getPotted() == BuiltInRegistries.BLOCK.get(pottable),
                    "Native pot planted the wrong species");
            // Block states are shared instances, so == confirms that extracting from the potted
            // plant left the pot exactly as it was; the sample must also report the same
            // NativePlant as the loose flower.
            BlockState before = level.getBlockState(pos);
            CompoundTag potDna = extractWithItem(player, pos);
            extractorUses++;
            check(potDna.getString("NativePlant").equals(flower.getString("NativePlant"))
                    && level.getBlockState(pos) == before, "Potted extraction changed plant or its native source");
            // A fresh seed clicked on the now-filled pot must be refused, keep its count of 1 and
            // leave the pot state unchanged.
            ItemStack occupiedPotSeed = DnaItem.of(GeneticsContent.SEED.get(), flower);
            player.setItemInHand(InteractionHand.MAIN_HAND, occupiedPotSeed);
            check(!((DnaItem) GeneticsContent.SEED.get()).useOn(use(player, pos)).consumesAction()
                    && occupiedPotSeed.getCount() == 1 && level.getBlockState(pos) == before,
                    "Filled pot consumed a DNA seed without planting");
            // This line is reached only when every check has passed, so the log line also serves
            // as the success marker.
            StellarAscent.LOGGER.info("MODDED PLANT GENETICS PASSED: {} registry plants across {}; {} exact native seed items ({} SpecialPlantable), {} installed mod seed placements, {} extractor right-clicks, native pot={}, invalid support/occupied block/filled pot preserve seeds; no namespace-name acceptance",
                    candidates.size(), namespaces, seeds, apiSeeds, placed, extractorUses, pottable);
        } finally {
            // This runs after a failed check too. It restores the inventory, the selected slot and
            // creative mode, and clears the extractor cooldown set during the run.
            player.getInventory().load(inventory);
            player.getInventory().selected = selected;
            player.getAbilities().instabuild = creative;
            player.getCooldowns().removeCooldown(GeneticsContent.EXTRACTOR.get());
            // Block states are restored first because setBlock can create block entities; saved
            // data is then loaded only where the restored state has a block entity again.
            states.forEach((at, state) -> level.setBlock(at, state, 2));
            entities.forEach((at, tag) -> { BlockEntity be = level.getBlockEntity(at); if (be != null) be.loadWithComponents(tag, level.registryAccess()); });
        }
    }

    /**
     * Tries each support in list order: it skips supports the plant cannot survive on or plants
     * whose DNA has no native item, and it also skips a support when the DNA seed handler refuses
     * the click. After a click is accepted, any failed check throws instead of returning false.
     * The method returns false only when every support was skipped.
     */
    private static boolean tryNativeSeed(ServerPlayer player, BlockPos pos, Block block) {
        ServerLevel level = player.serverLevel();
        BlockState state = block.defaultBlockState();
        for (Block support : List.of(Blocks.FARMLAND, Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.SAND,
                Blocks.SOUL_SAND, Blocks.SOUL_SOIL, Blocks.MYCELIUM, Blocks.MOSS_BLOCK, Blocks.END_STONE,
                Blocks.NETHERRACK)) {
            clear(player, pos);
            level.setBlock(pos.below(), support.defaultBlockState(), 3);
            if (!state.canSurvive(level, pos)) continue;
            level.setBlock(pos, state, 2);
            CompoundTag dna = PlantGenes.extract(level, pos, state);
            if (!dna.contains("NativePlantItem", Tag.TAG_COMPOUND)) continue;
            CompoundTag fromExtractor = extractWithItem(player, pos);
            // Both pos and the block above are cleared so the seed lands in an empty spot,
            // including where a tall plant's upper half stood.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 3);
            ItemStack seed = DnaItem.of(GeneticsContent.SEED.get(), fromExtractor);
            player.setItemInHand(InteractionHand.MAIN_HAND, seed);
            if (!((DnaItem) GeneticsContent.SEED.get()).useOn(use(player, pos.below())).consumesAction()) continue;
            check(seed.isEmpty(), "Native seed placement did not consume exactly one carrier: " + block);
            BlockState result = level.getBlockState(pos);
            // The planted species must match PlantSource from the extracted DNA, not just be any
            // plant, and a double plant must also have its upper half placed.
            check(VanillaScans.plant(result) && VanillaScans.plantId(result).equals(fromExtractor.getString("PlantSource")),
                    "Native planting changed its plant species: " + block + " -> " + result);
            check(result.canSurvive(level, pos), "Native plant cannot survive immediately after placement: " + block);
            if (result.getBlock() instanceof DoublePlantBlock)
                check(level.getBlockState(pos.above()).is(result.getBlock()), "Native tall plant omitted its upper half");
            StellarAscent.LOGGER.info("MODDED PLANT NATIVE SEED PASSED: donor={} planted={} support={}; actual extractor and DNA seed handlers, native survival and single-carrier consumption",
                    BuiltInRegistries.BLOCK.getKey(block), BuiltInRegistries.BLOCK.getKey(result.getBlock()),
                    BuiltInRegistries.BLOCK.getKey(support));
            return true;
        }
        return false;
    }

    /**
     * Expected DNA is computed directly, then the real extractor is used with a fresh stack in the
     * main hand and its cooldown cleared, so repeated calls are not blocked. Only main inventory
     * stacks whose NativePlant matches are counted: with 2 before the click there must be 3 after.
     * The data of the last matching stack in inventory order is returned.
     */
    private static CompoundTag extractWithItem(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState before = level.getBlockState(pos);
        CompoundTag expected = PlantGenes.extract(level, pos, before);
        DnaExtractor item = (DnaExtractor) GeneticsContent.EXTRACTOR.get();
        player.getCooldowns().removeCooldown(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        int previous = player.getInventory().items.stream()
                .filter(s -> s.is(GeneticsContent.DNA.get())
                        && DnaItem.data(s).getString("NativePlant").equals(expected.getString("NativePlant")))
                .mapToInt(ItemStack::getCount).sum();
        check(item.onItemUseFirst(player.getMainHandItem(), use(player, pos)).consumesAction(),
                "Extractor did not consume a registered plant right-click: " + before);
        // The extractor must leave the donor block exactly as it was, so the same block can be
        // planted or reused right after extraction.
        check(level.getBlockState(pos) == before, "Extractor harvested or replaced its donor plant: " + before);
        List<ItemStack> matches = player.getInventory().items.stream()
                .filter(s -> s.is(GeneticsContent.DNA.get())
                        && DnaItem.data(s).getString("NativePlant").equals(expected.getString("NativePlant"))).toList();
        check(matches.stream().mapToInt(ItemStack::getCount).sum() == previous + 1,
                "Extractor did not yield one native plant sample: " + before);
        return DnaItem.data(matches.getLast());
    }

    /**
     * The hit is the centre of the clicked block on its UP face, so placement handlers target the
     * block above the clicked one.
     */
    private static UseOnContext use(ServerPlayer player, BlockPos clicked) {
        return new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false));
    }

    /**
     * Fills pos up to five blocks above it with air across a 5x5 area, and lays a dirt floor one
     * block below pos, all with flag 2 so no neighbour updates run.
     */
    private static void clear(ServerPlayer player, BlockPos pos) {
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-2, 0, -2), pos.offset(2, 5, 2)))
            player.level().setBlock(at, Blocks.AIR.defaultBlockState(), 2);
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-2, -1, -2), pos.offset(2, -1, 2)))
            player.level().setBlock(at, Blocks.DIRT.defaultBlockState(), 2);
    }

    /**
     * The first false condition throws, which ends run or tryNativeSeed and hands control to run's
     * finally block.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException("Modded plants: " + message);
    }

    private ModdedPlantGeneticsValidation() {}
}
