/*
 * Checks the mining rules of every block registered under the stellarascent namespace, on the
 * server, using the given player's level and position. run goes through the block registry
 * checking hardness, sounds, the pickaxe tag, the tool, break time and drops. It then checks the
 * custom grass blocks, antimatter ore and a frozen DNA specimen. check only collects messages into
 * a static list that run clears first, so every failure is reported together in one exception at
 * the end.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.huge.AlienTraits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/** Mining rules for every StellarAscent block, including the frozen DNA block entity. */
final class BlockMiningValidation {
    /**
     * Cleared at the start of each run and filled by check; read once at the end to build the
     * exception.
     */
    private static final List<String> failures = new ArrayList<>();

    static void run(ServerPlayer player) {
        failures.clear();
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        // blocks counts every namespace block; devices counts only the breakable ones that have an
        // item form.
        int blocks = 0, devices = 0;
        var enchants = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        ItemStack silk = new ItemStack(Items.NETHERITE_PICKAXE);
        silk.enchant(enchants.getHolderOrThrow(Enchantments.SILK_TOUCH), 1);

        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getNamespace().equals("stellarascent")) continue;
            blocks++;
            BlockState state = block.defaultBlockState();
            float hardness = state.getDestroySpeed(level, pos);
            // Unbreakable blocks are skipped.
            if (hardness < 0) continue;
            // A hardness of zero (instant breaking), infinity or NaN fails.
            check(hardness > 0 && Float.isFinite(hardness), "Instant or invalid breaking time: " + id);

            // Blocks without an item form skip every later check in this loop.
            if (block.asItem() == Items.AIR) continue;
            devices++;
            check(block == ModBlocks.STELLAR_PORTAL.get() || state.getSoundType(level, pos, player) != SoundType.STONE,
                    "Machine has default stone sounds: " + id);
            check(state.is(BlockTags.MINEABLE_WITH_PICKAXE), "Machine has no pickaxe tag: " + id);

            // Antimatter ore is tested with a netherite pickaxe and everything else with diamond.
            var tool = new ItemStack(block == ModBlocks.ANTIMATTER_ORE.get()
                    ? Items.NETHERITE_PICKAXE : Items.DIAMOND_PICKAXE);
            check(tool.isCorrectToolForDrops(state) && tool.getDestroySpeed(state) > 1F,
                    "Correct pickaxe cannot mine " + id);
            // Converts correct-tool breaking time from ticks (hardness × 30 / tool speed) to
            // seconds, e.g. hardness 5 with speed 8 gives 18.75 ticks, about 0.94 s; the limit is
            // just over 5 s.
            float seconds = hardness * 30F / tool.getDestroySpeed(state) / 20F;
            check(seconds <= 5.01, "Impractical machine breaking time: " + id);
            // Only blocks that need the correct tool for drops must refuse the wooden shovel.
            if (state.requiresCorrectToolForDrops()) {
                check(!new ItemStack(Items.WOODEN_SHOVEL).isCorrectToolForDrops(state),
                        "Shovel harvests metal: " + id);
            }

            // The frozen block is left out here because its drop depends on stored DNA, which is
            // checked separately below.
            if (block != GeneticsContent.FROZEN.get()) {
                // A block entity is created and attached to the level so that loot which reads it
                // sees one, just as for a placed block.
                var be = block instanceof EntityBlock entity ? entity.newBlockEntity(pos, state) : null;
                if (be != null) be.setLevel(level);
                // Uses the plain correct tool without Silk Touch; ore must yield the antimatter
                // item, and any other block its own item.
                var drops = Block.getDrops(state, level, pos, be, player, tool);
                Item expected = block == ModBlocks.ANTIMATTER_ORE.get()
                        ? ModItems.ANTIMATTER.get() : block.asItem();
                check(drops.stream().anyMatch(drop -> drop.is(expected)),
                        "Correct mining lost block or wrong ore drop: " + id + " " + drops);
            }
        }

        // Each custom grass block needs the shovel tag, must drop dirt to a plain shovel, and must
        // drop vanilla grass to the Silk Touch pickaxe.
        for (Block grass : ModBlocks.grassBlocks()) {
            BlockState state = grass.defaultBlockState();
            check(state.is(BlockTags.MINEABLE_WITH_SHOVEL), "Face grass missing shovel tag");
            check(Block.getDrops(state, level, pos, null, player, new ItemStack(Items.DIAMOND_SHOVEL))
                    .stream().anyMatch(drop -> drop.is(Items.DIRT)), "Ordinary grass did not drop dirt");
            check(Block.getDrops(state, level, pos, null, player, silk)
                    .stream().anyMatch(drop -> drop.is(Items.GRASS_BLOCK)),
                    "Silk Touch grass did not preserve grass");
        }

        // A diamond pickaxe must not be a valid tool for the ore, and Silk Touch must return the
        // ore block itself.
        Block ore = ModBlocks.ANTIMATTER_ORE.get();
        check(!new ItemStack(Items.DIAMOND_PICKAXE).isCorrectToolForDrops(ore.defaultBlockState()),
                "Antimatter ore no longer requires netherite");
        check(Block.getDrops(ore.defaultBlockState(), level, pos, null, player, silk)
                .stream().anyMatch(drop -> drop.is(ore.asItem())), "Silk Touch ore did not preserve the ore");

        // The specimen is filled with DNA sampled from an animal's species resource. With Silk
        // Touch, a drop must carry DNA data equal to that sample. With a plain iron pickaxe, the
        // drops must include ice.
        var frozenBlock = (com.obrolio.stellarascent.world.genetics.FrozenBlock) GeneticsContent.FROZEN.get();
        var frozen = (com.obrolio.stellarascent.world.genetics.FrozenSpecimen)
                frozenBlock.newBlockEntity(pos, frozenBlock.defaultBlockState());
        frozen.setLevel(level);
        var dna = com.obrolio.stellarascent.world.genetics.TraitSampleCommands.animal(
                level, AlienTraits.Trait.SPECIES_RESOURCE);
        frozen.initialize(dna);
        check(Block.getDrops(frozenBlock.defaultBlockState(), level, pos, frozen, player, silk)
                .stream().anyMatch(drop -> com.obrolio.stellarascent.world.genetics.DnaItem.data(drop).equals(dna)),
                "Silk Touch destroyed frozen DNA");
        check(Block.getDrops(frozenBlock.defaultBlockState(), level, pos, frozen, player,
                new ItemStack(Items.IRON_PICKAXE)).stream().anyMatch(drop -> drop.is(Items.ICE)),
                "Broken ice yielded intact DNA without Silk Touch");

        // All collected messages are joined with "; " into one exception.
        if (!failures.isEmpty()) throw new IllegalStateException(String.join("; ", failures));
        StellarAscent.LOGGER.info("BLOCK MINING AUDIT PASSED: {} registered blocks, {} obtainable devices, native tool tiers, material sounds, sensible break times, real loot, Silk Touch grass/frozen DNA and netherite antimatter ore", blocks, devices);
    }

    private static void check(boolean value, String message) {
        if (!value) failures.add(message);
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private BlockMiningValidation() {
    }
}
