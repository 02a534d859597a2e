/*
 * Turns a scanned vanilla plant block into a flora DNA tag, plants that DNA back into the world,
 * and crosses animal DNA with plant DNA. extract derives a FloraGenome from block id fragments,
 * tags and map colour, serialises it through Genomes.flora, then records the native block id, the
 * source species and a saved planting item. Both plant entry points read those NativePlant and
 * NativePlantItem keys back, pick a planting item and pass it to place. place tries special
 * plantables, then block items, then a raw block state, in that order. hybrid nests one parent
 * inside the other and halves the nested parent's trait list.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.flora.FloraGenome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.DirectionalPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrowingPlantBodyBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.SpecialPlantable;

/** Reads vanilla plant material into heritable botanical DNA. */
public final class PlantGenes {
    /**
     * Builds DNA from state; level and position are only used for map colours and clone items.
     */
    public static CompoundTag extract(Level level, BlockPos position, net.minecraft.world.level.block.state.BlockState state) {
        var placed = state;
        // A potted plant is read as the plant inside it, while placed keeps the pot state for
        // seedItem's tree check.
        if (state.getBlock() instanceof FlowerPotBlock flowerPot) state = flowerPot.getPotted().defaultBlockState();
        var sourceSpecies = VanillaScans.plantId(state);
        // The seed depends only on the species string, so every scan of one species yields the
        // same derived numbers below; the int hash is widened to long before the multiply.
        long seed = FloraGenome.mix(sourceSpecies.hashCode() * -7046029254386353131L);
        var sourceId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The path is the id after the first colon, e.g. minecraft:oak_log gives oak_log, and the
        // substring checks below match on it.
        var sourcePath = sourceId.toString().substring(sourceId.toString().indexOf(':') + 1);
        boolean tree = VanillaScans.tree(state);
        // Any fluid in the block state, such as a waterlogged block, counts as aquatic, as do the
        // listed name fragments.
        boolean aquatic = !state.getFluidState().isEmpty()
                || sourcePath.contains("kelp")
                || sourcePath.contains("seagrass")
                || sourcePath.contains("lily_pad")
                || sourcePath.contains("water_lily")
                || sourcePath.contains("lotus")
                || sourcePath.contains("coral");
        // The first match wins, so a tree is CANOPY here even if its path says cactus, and an
        // aquatic fern becomes FERN, not KELP.
        var form = tree ? FloraGenome.Form.CANOPY
                : sourcePath.contains("cactus") ? FloraGenome.Form.CACTUS
                : sourcePath.contains("mushroom") || sourcePath.contains("fungus") ? FloraGenome.Form.FUNGUS
                : sourcePath.contains("fern") ? FloraGenome.Form.FERN
                : sourcePath.contains("bamboo") ? FloraGenome.Form.BAMBOO
                : aquatic ? FloraGenome.Form.KELP
                : state.is(BlockTags.FLOWERS) ? FloraGenome.Form.FLOWER
                : BotanicalInheritance.grass(sourceId.toString()) ? FloraGenome.Form.REED
                : FloraGenome.Form.SHRUB;
        // Traits are added independently, so several can apply at once.
        var traits = EnumSet.noneOf(FloraGenome.Trait.class);
        if (tree || sourcePath.contains("bamboo") || sourcePath.contains("flax")) traits.add(FloraGenome.Trait.FIBROUS);
        if (state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH) || sourcePath.contains("bramble") || sourcePath.contains("thorn")) traits.add(FloraGenome.Trait.THORNS);
        if (state.is(Blocks.WITHER_ROSE)) traits.add(FloraGenome.Trait.WITHERING);
        if (sourcePath.contains("poison") || sourcePath.contains("toxic")) traits.add(FloraGenome.Trait.TOXIC_SAP);
        if (state.is(Blocks.SPORE_BLOSSOM) || sourcePath.contains("spore") || form == FloraGenome.Form.FUNGUS) traits.add(FloraGenome.Trait.SPORES);
        if (state.getLightEmission() > 0) traits.add(FloraGenome.Trait.LUMINOUS);
        if (state.getBlock() instanceof CropBlock || sourcePath.contains("berry") || sourcePath.contains("melon") || sourcePath.contains("apple") || sourcePath.contains("carrot") || sourcePath.contains("potato") || sourcePath.contains("pumpkin")) traits.add(FloraGenome.Trait.EDIBLE);
        if (sourcePath.contains("bamboo") || sourcePath.contains("sugar_cane") || sourcePath.contains("kelp")) traits.add(FloraGenome.Trait.RAPID_GROWTH);
        // DAY_BLOOM is only a fallback, so the trait set is never empty.
        if (traits.isEmpty()) traits.add(FloraGenome.Trait.DAY_BLOOM);
        // A map colour of 0 falls back to a fixed green.
        int leaf = state.getMapColor(level, position).col;
        if (leaf == 0) leaf = 0x639341;
        // For trees, the leaf colour comes from the first registered leaves block that shares the
        // species, whatever part of the tree was scanned.
        if (tree) for (var block : BuiltInRegistries.BLOCK) if (block.defaultBlockState().is(BlockTags.LEAVES) && VanillaScans.plantId(block.defaultBlockState()).equals(sourceSpecies)) {
            leaf = block.defaultBlockState().getMapColor(level, position).col;
            break;
        }
        var nativePlant = representative(level, position, state, sourceSpecies);
        // Trees are named after their representative block, which is usually the sapling; other
        // plants are named after the scanned block.
        var displayName = tree ? BuiltInRegistries.BLOCK.get(ResourceLocation.parse(nativePlant)).getName().getString()
                : state.getBlock().getName().getString();
        // Aquatic wins over form, so an aquatic cactus still gets the AQUATIC habitat.
        var habitat = aquatic ? FloraGenome.Habitat.AQUATIC
                : form == FloraGenome.Form.CACTUS ? FloraGenome.Habitat.ARID
                : form == FloraGenome.Form.FUNGUS ? FloraGenome.Habitat.SHADE : FloraGenome.Habitat.MEADOW;
        var conifer = sourcePath.contains("spruce") || sourcePath.contains("pine") || sourcePath.contains("fir") || sourcePath.contains("redwood");
        // The form is refined only after habitat and traits were decided from CANOPY, so palm,
        // baobab and mangrove trees keep a MEADOW or AQUATIC habitat.
        if (tree && (sourcePath.contains("palm") || sourcePath.contains("coconut"))) form = FloraGenome.Form.PALM;
        else if (tree && sourcePath.contains("baobab")) form = FloraGenome.Form.BAOBAB;
        else if (tree && sourcePath.contains("mangrove")) form = FloraGenome.Form.MANGROVE;
        // Plain map greens are swapped for a species-flavoured foliage tone
        if (leaf == 0x7C00 || ((leaf >> 8) & 0xFF) > ((leaf >> 16) & 0xFF) * 1.5
                && ((leaf >> 8) & 0xFF) > (leaf & 0xFF) * 1.5) {
            // Birch is checked first, then conifer, then jungle and dark_oak.
            leaf = sourcePath.contains("birch") ? 0x7BA35A : conifer ? 0x42634C
                    : sourcePath.contains("jungle") ? 0x518039 : sourcePath.contains("dark_oak") ? 0x3D683A : 0x648E43;
        }
        // The integer arguments come from separate bit windows of seed (unshifted, and shifted by
        // 7, 12 and 17). For example, trees get 4 to 7 from floorMod(seed >>> 7, 4) and other
        // plants get 3 to 5, while conifers take 0 to 7 from the low bits where others take 16 to
        // 31. floorMod keeps every value non-negative even when seed is negative.
        var genome = new FloraGenome(seed, form, habitat, Set.copyOf(traits),
                tree ? (sourcePath.contains("birch") ? 0xC6BE9C : sourcePath.contains("acacia") ? 0x806858 : 0x75583B) : leaf,
                leaf, state.is(BlockTags.FLOWERS) ? leaf : 0xDFBD77, 0xE3D8A1,
                tree ? 4 + Math.floorMod(seed >>> 7, 4) : 3 + Math.floorMod(seed >>> 7, 3),
                4 + Math.floorMod(seed >>> 12, 5), conifer ? Math.floorMod(seed, 8) : 16 + Math.floorMod(seed, 16),
                Math.floorMod(seed >>> 17, 12), tree ? 3.0 : state.getBlock() instanceof DoublePlantBlock || form == FloraGenome.Form.KELP ? 2.0 : 1.0,
                tree ? 1.2 : 0.65, 0.0, displayName, 2);
        // Genomes.flora serialises the genome first; the plant-only keys added below are stripped
        // again by hybrid.
        var tag = Genomes.flora(genome);
        tag.putString("NativePlant", nativePlant);
        tag.putString("PlantSource", sourceSpecies);
        // placed is still the pot when a potted plant was scanned; state is the plant it holds.
        var nativeItem = seedItem(level, position, state, placed, nativePlant);
        if (!nativeItem.isEmpty()) {
            // Only one item is stored, and its block-entity and container data are removed, so the
            // saved stack carries no contents.
            var remembered = nativeItem.copyWithCount(1);
            remembered.remove(DataComponents.BLOCK_ENTITY_DATA);
            remembered.remove(DataComponents.CONTAINER);
            tag.put("NativePlantItem", remembered.save(level.registryAccess()));
        }
        // Order matters here: the phenotype is built from the tag before Bloom and Accent are
        // replaced by the palette.
        tag.put("PlantPhenotype", BotanicalInheritance.phenotype(tag));
        // palette reads the genome's current Bloom and Accent and returns the replacement pair,
        // with bloom at index 0 and accent at index 1.
        var palette = BotanicalInheritance.palette(nativePlant, tag.getInt("Bloom"), tag.getInt("Accent"));
        tag.putInt("Bloom", palette[0]); tag.putInt("Accent", palette[1]);
        return tag;
    }

    /**
     * Chooses the block id that stands for the species when planted. For trees this is the first
     * registered sapling sharing the species. Otherwise it is the clone item's block, if that is a
     * plant and either matches the species or the scanned block is a growing-plant body segment.
     * Failing both, it is the scanned block itself.
     */
    private static String representative(Level level, BlockPos position, net.minecraft.world.level.block.state.BlockState state, String sourceSpecies) {
        if (VanillaScans.tree(state)) {
            for (var block : BuiltInRegistries.BLOCK) if ((block instanceof SaplingBlock || block.defaultBlockState().is(BlockTags.SAPLINGS)) && VanillaScans.plantId(block.defaultBlockState()).equals(sourceSpecies)) return BuiltInRegistries.BLOCK.getKey(block).toString();
        }
        var item = state.getBlock().getCloneItemStack(level, position, state).getItem();
        if (item instanceof BlockItem block && VanillaScans.plant(block.getBlock().defaultBlockState())
                && (state.getBlock() instanceof GrowingPlantBodyBlock || VanillaScans.plantId(block.getBlock().defaultBlockState()).equals(sourceSpecies))) {
            return BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString();
        }
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Picks the item to remember for replanting. A tree whose representative differs from the
     * placed block returns that block's stack outright, e.g. a scanned log yields its sapling.
     * Otherwise the clone item is used if it plants nativeBlock, then a plain stack of
     * nativeBlock, and finally EMPTY.
     */
    private static ItemStack seedItem(Level level, BlockPos position, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.state.BlockState placed, String nativePlant) {
        var nativeBlock = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(nativePlant));
        if (VanillaScans.tree(placed) && nativeBlock != placed.getBlock()) return new ItemStack(nativeBlock);
        var clone = state.getBlock().getCloneItemStack(level, position, state);
        if (plantingItem(clone, nativeBlock)) return clone;
        var fallback = new ItemStack(nativeBlock);
        return plantingItem(fallback, nativeBlock) ? fallback : ItemStack.EMPTY;
    }

    /**
     * A stack plants the block when it is non-empty and is either a SpecialPlantable item, for any
     * block, or a BlockItem for exactly that block, which must itself be a plant.
     */
    private static boolean plantingItem(ItemStack stack, Block block) {
        return !stack.isEmpty() && (stack.getItem() instanceof SpecialPlantable
                || stack.getItem() instanceof BlockItem blockItem
                && blockItem.getBlock() == block && VanillaScans.plant(block.defaultBlockState()));
    }

    /**
     * Returns null when NativePlant is missing, unparseable, unregistered or names a non-plant
     * block; both plant methods then return false.
     */
    private static Block nativeBlock(CompoundTag tag) {
        var id = ResourceLocation.tryParse(tag.getString("NativePlant"));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return null;
        var block = BuiltInRegistries.BLOCK.get(id);
        return VanillaScans.plant(block.defaultBlockState()) ? block : null;
    }

    /**
     * The saved item is preferred, reduced to a count of one, only if it still plants block;
     * otherwise a plain stack of block is tried before EMPTY.
     */
    private static ItemStack seedItem(Level level, CompoundTag tag, Block block) {
        if (tag.contains("NativePlantItem", Tag.TAG_COMPOUND)) {
            var saved = ItemStack.parseOptional(level.registryAccess(), tag.getCompound("NativePlantItem"));
            if (plantingItem(saved, block)) return saved.copyWithCount(1);
        }
        var fallback = new ItemStack(block);
        return plantingItem(fallback, block) ? fallback : ItemStack.EMPTY;
    }

    /**
     * Plants on behalf of a player. Returns false without placing when the DNA has no usable
     * native block, the player lacks permission, or placement fails.
     */
    public static boolean plant(UseOnContext context, CompoundTag tag) {
        var block = nativeBlock(tag);
        if (block == null) return false;
        var level = context.getLevel(); var stack = seedItem(level, tag, block);
        var player = context.getPlayer();
        var hit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), context.isInside());
        var placement = new BlockPlaceContext(level, player, context.getHand(), stack, hit);
        // An empty flower pot is filled through the pot's own interaction, which reads the item
        // from the player's hand.
        if (!stack.isEmpty() && player != null && level.getBlockState(context.getClickedPos()).getBlock() instanceof FlowerPotBlock flowerPot) {
            // A pot that already holds a plant refuses the DNA rather than placing it next to the
            // pot.
            if (flowerPot.getPotted() != Blocks.AIR) return false;
            if (!level.mayInteract(player, context.getClickedPos())
                    || !player.mayUseItemAt(context.getClickedPos(), context.getClickedFace(), context.getItemInHand())) return false;
            var held = player.getItemInHand(context.getHand());
            // The seed is swapped into the hand for the interaction. The finally block restores
            // the original item even if useItemOn throws, so the player never keeps the seed
            // stack.
            player.setItemInHand(context.getHand(), stack);
            try {
                var result = level.getBlockState(context.getClickedPos()).useItemOn(stack, level, player, context.getHand(), hit);
                if (result.consumesAction()) return true;
                // Any other result falls through to ordinary placement against the pot.
                if (result == ItemInteractionResult.FAIL) return false;
            } finally {
                player.setItemInHand(context.getHand(), held);
            }
        }
        // Permission is checked at the placement position, which is the adjacent block when the
        // clicked one cannot be replaced; with no player these checks are skipped.
        if (player != null && (!level.mayInteract(player, placement.getClickedPos())
                || !player.mayUseItemAt(placement.getClickedPos(), context.getClickedFace(), context.getItemInHand()))) return false;
        return place(level, placement, stack, block, context.getClickedFace());
    }

    /**
     * Plants without a player: the context's direction is face.getOpposite(), face is the clicked
     * face, and no permission checks run.
     */
    public static boolean plant(Level level, BlockPos position, Direction face, CompoundTag tag) {
        var block = nativeBlock(tag);
        if (block == null) return false;
        var stack = seedItem(level, tag, block);
        return place(level, new DirectionalPlaceContext(level, position, face.getOpposite(), stack, face), stack, block, face);
    }

    /**
     * Tries strategies in a fixed order: a SpecialPlantable seed item, then a SpecialPlantable
     * block with a non-empty seed, then the seed's BlockItem. Only when none of these applies is a
     * state built directly from block.
     */
    private static boolean place(Level level, BlockPlaceContext placement, ItemStack seed, Block block, Direction face) {
        var position = placement.getClickedPos();
        // Rejects positions that cannot be replaced, lie outside the world border or lie outside
        // build height, before any strategy runs.
        if (!placement.canPlace() || !level.getWorldBorder().isWithinBounds(position) || level.isOutsideBuildHeight(position)) return false;
        if (seed.getItem() instanceof SpecialPlantable plantable) {
            return NativePlantPlacement.place(plantable, seed, level, level, position, face, level.isClientSide);
        }
        if (!seed.isEmpty() && block instanceof SpecialPlantable plantable) {
            return NativePlantPlacement.place(plantable, seed, level, level, position, face, level.isClientSide);
        }
        if (seed.getItem() instanceof BlockItem item) {
            return item.place(placement).consumesAction();
        }
        var state = block.getStateForPlacement(placement);
        if (state == null) return false;
        // Waterlogging follows the fluid already at the position, so the placed state is
        // waterlogged only where water stands.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED, level.getFluidState(position).is(FluidTags.WATER));
        }
        if (!state.canSurvive(level, position) || !level.isUnobstructed(state, position, CollisionContext.empty())) return false;
        // A double plant needs the block above to be inside build height and replaceable;
        // DoublePlantBlock.placeAt writes both halves.
        if (state.getBlock() instanceof DoublePlantBlock) {
            if (level.isOutsideBuildHeight(position.above()) || !level.getBlockState(position.above()).canBeReplaced()) return false;
            // On the client nothing is written but success is still reported, as on the last line;
            // flag 3 updates neighbours and sends the change to clients.
            if (!level.isClientSide) DoublePlantBlock.placeAt(level, state, position, 3);
            return true;
        }
        return level.isClientSide || level.setBlock(position, state, 3);
    }

    /** Hybridizes an animal genome with a plant genome, nesting the other half inside the result. */
    public static CompoundTag hybrid(CompoundTag animal, CompoundTag plant, long seed) {
        // Both parents are copied, so their tags stay unchanged; the copies drop source
        // bookkeeping and any half nested from an earlier cross.
        var animalCore = animal.copy();
        animalCore.remove("VanillaType"); animalCore.remove("VanillaAppearance");
        animalCore.remove("PlantGenome");
        // The animal core keeps its computed phenotype even though its vanilla type and appearance
        // keys are removed.
        animalCore.put("Phenotype", VanillaGenes.phenotype(animal));
        var plantCore = plant.copy();
        plantCore.remove("NativePlant"); plantCore.remove("NativePlantItem");
        plantCore.remove("PlantSource"); plantCore.remove("AnimalGenome");
        // rooted picks the outer genome: true gives a plant with the animal under AnimalGenome,
        // false gives an animal with the plant under PlantGenome. Each random source XORs seed
        // with a different constant, so the draws are independent of each other yet repeatable.
        boolean rooted = new SplittableRandom(seed ^ 0x4b494e47444f4dL).nextBoolean();
        var embeddedAnimal = plant.getCompound("AnimalGenome");
        // A half already nested in the other parent is merged in first unless it equals this
        // parent's core, so an earlier cross is carried into the new one.
        if (!embeddedAnimal.isEmpty() && !embeddedAnimal.equals(animalCore)) animalCore = Genomes.hybrid(animalCore, embeddedAnimal, seed ^ 0x4641554e41L);
        var embeddedPlant = animal.getCompound("PlantGenome");
        if (!embeddedPlant.isEmpty() && !embeddedPlant.equals(plantCore)) plantCore = Genomes.hybrid(plantCore, embeddedPlant, seed ^ 0x424f54414e59L);
        // Only the nested half loses traits; the outer genome keeps its full list.
        if (rooted) halfTraits(animalCore, new Random(seed ^ 0x414e494d414cL)); else halfTraits(plantCore, new Random(seed));
        var out = rooted ? plantCore : animalCore;
        out.put(rooted ? "AnimalGenome" : "PlantGenome", rooted ? animalCore : plantCore);
        // The key names depend on the outer kind: plant-rooted hybrids use Seed and Name,
        // animal-rooted hybrids use Identity and Species. The name is the seed in unsigned base
        // 36.
        out.putLong(rooted ? "Seed" : "Identity", seed);
        out.putString(rooted ? "Name" : "Species", "Hybrid " + Long.toUnsignedString(seed, 36));
        // Parents is built from the original tags, not the stripped copies.
        out.putString("Parents", Genomes.name(animal) + " + " + Genomes.name(plant));
        return out;
    }

    /**
     * Keeps a repeatable random half of Traits, rounded up: 5 traits keep 3, 1 keeps 1, and 0
     * leaves an empty list. Only string entries are read.
     */
    private static void halfTraits(CompoundTag tag, Random random) {
        var traits = new ArrayList<Tag>(tag.getList("Traits", Tag.TAG_STRING));
        Collections.shuffle(traits, random);
        var kept = new ListTag(); traits.subList(0, (traits.size() + 1) / 2).forEach(t -> kept.add(t.copy()));
        tag.put("Traits", kept);
    }

    private PlantGenes() {}
}
