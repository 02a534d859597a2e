package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.world.oxygen.CabinAir;
import com.obrolio.stellarascent.world.oxygen.GardenRooms;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.BaseCoralPlantTypeBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * Per-plant atmospheric behaviour: whether a plant can live where it stands and whether it gives air back,
 * either to an enclosed garden room or to the open atmosphere.
 */
public final class PlantAir {
    private PlantAir() {}

    /** Air reserve for a plant spread over the given number of cells. */
    public static double reserve(int depth) {
        // With depth 10 this is 10*20*0.08 = 16 plus 12*max(1, 0.2) = 12, so 28; the second term
        // only grows past 12 once depth exceeds 50.
        return depth * 20 * 0.08D + 12.0D * Math.max(1.0D, depth * 0.02D);
    }

    public static boolean survives(boolean trueAtmosphere, boolean aquatic, boolean vacuumHardy) {
        return trueAtmosphere || aquatic || vacuumHardy;
    }

    public static boolean produces(int age, boolean producer, boolean perceivedAir) {
        return age == 3 && producer && perceivedAir;
    }

    /** A marine plant: coral, seagrass, kelp, or sea pickle, with water at its block and the one above. */
    public static boolean aquatic(ServerLevel level, BlockPos pos, BlockState state) {
        boolean marine = state.getBlock() instanceof BaseCoralPlantTypeBlock
                || state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS)
                || state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT)
                || state.is(Blocks.SEA_PICKLE) || state.is(BlockTags.CORALS)
                || state.is(BlockTags.create(ResourceLocation.parse("stellarascent:aquatic_plants")));
        return marine && level.getFluidState(pos).is(FluidTags.WATER) && level.getFluidState(pos.above()).is(FluidTags.WATER);
    }

    /** An aquatic plant with loaded water along its whole height. */
    public static boolean submerged(ServerLevel level, BlockPos pos, FloraGenome genome, Direction up) {
        if (genome.habitat() != FloraGenome.Habitat.AQUATIC) return false;
        // The loop is inclusive and rounds the height up, so a height of 1.5 checks offsets 0 to
        // 2, three cells in all.
        for (int i = 0; i <= Math.ceil(genome.height()); i++) {
            // An unloaded cell counts as dry, so a plant at a chunk edge is never judged submerged
            // on guesswork.
            if (!level.hasChunkAt(pos.relative(up, i))
                    || !level.getFluidState(pos.relative(up, i)).is(FluidTags.WATER)) return false;
        }
        return true;
    }

    public static boolean survive(ServerLevel level, BlockPos pos, FloraGenome genome, Direction up) {
        return genome.has(FloraGenome.Trait.VACUUM_HARDY) || submerged(level, pos, genome, up) || CabinAir.plantAir(level, pos);
    }

    /** Run one plant's life step; returns whether it still stands. Air is only released when emit is set. */
    public static boolean advance(FloraBlockEntity plant, ServerLevel level, boolean emit) {
        BlockPos pos = plant.getBlockPos();
        FloraGenome genome = plant.genome();
        boolean fixed = genome.has(FloraGenome.Trait.VACUUM_HARDY)
                || submerged(level, pos, genome, plant.getBlockState().getValue(FloraBlock.FACING));
        // Hardy or submerged plants that do not produce air skip the cabin-air lookup and are
        // treated as perceiving none.
        boolean perceived = (!fixed || genome.has(FloraGenome.Trait.AIR_PRODUCER)) && CabinAir.plantAir(level, pos);
        if (!survives(perceived, submerged(level, pos, genome, plant.getBlockState().getValue(FloraBlock.FACING)),
                genome.has(FloraGenome.Trait.VACUUM_HARDY))) {
            GardenRooms rooms = GardenRooms.get(level);
            // Until the room around the plant has been surveyed, removal is deferred by a 20-tick
            // retry rather than killing the plant on incomplete data.
            if (!rooms.surveyed(level, pos)) {
                level.scheduleTick(pos, plant.getBlockState().getBlock(), 20);
                return false;
            }
            // The plant is replaced by its own fluid state's block, so a waterlogged plant leaves
            // water behind instead of air.
            level.setBlock(pos, plant.getBlockState().getFluidState().createLegacyBlock(), 3);
            return false;
        }
        if (produces(plant.getBlockState().getValue(FloraBlock.AGE), genome.has(FloraGenome.Trait.AIR_PRODUCER), perceived)) {
            Vec3 scene = plant.scenePosition();
            // Only an unenclosed plant standing in natural air feeds the open atmosphere; anything
            // else is registered as a garden and credited to its room.
            if (!GardenRooms.get(level).enclosed(pos) && CabinAir.naturalAt(level, scene)) {
                if (emit) TerraformAtmospheres.release(level, scene, pos, 1L);
            } else {
                GardenRooms rooms = GardenRooms.get(level);
                // The garden is registered even when emit is false, so room membership stays
                // current on ticks that release nothing.
                rooms.garden(level, pos);
                if (emit) rooms.add(level, pos, 1.0D);
            }
        }
        return true;
    }
}
