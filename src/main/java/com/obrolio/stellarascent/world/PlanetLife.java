/*
 * Keeps plant life from growing or being placed where a planet offers no air to support it.
 * airless decides this for each position, and the four event handlers use it to fail bonemeal,
 * refuse planting and placement of vegetation or living cover, and cancel feature growth such as
 * trees.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.PlantAir;
import com.obrolio.stellarascent.world.oxygen.CabinAir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class PlanetLife {
    /**
     * Returns true only on the server overworld with a loaded catalog, when there is no surviving
     * flora block and the spot has no breathable cabin air, no plant air and is not aquatic;
     * client or other-dimension levels give false, so nothing is blocked there.
     */
    public static boolean airless(BlockGetter level, BlockPos pos) {
        if (!(level instanceof ServerLevel server) || server.dimension() != Level.OVERWORLD
                || UniverseRegistry.catalog() == null)
            return false;
        // A flora block that PlantAir says can survive with its genome and facing counts as having
        // air.
        if (server.getBlockEntity(pos) instanceof FloraBlockEntity flora
                && PlantAir.survive(server, pos, flora.genome(), (Direction) flora.getBlockState().getValue((Property) FloraBlock.FACING)))
            return false;
        return !CabinAir.breathableBlock(server, pos) && !CabinAir.plantAir(server, pos)
                && !PlantAir.aquatic(server, pos, server.getBlockState(pos));
    }

    @SubscribeEvent
    public static void bonemeal(BonemealEvent event) {
        if (!airless(event.getLevel(), event.getPos())) return;
        // Water with more water above it is still left to bonemeal normally when airless.
        if (event.getLevel().getBlockState(event.getPos()).is(Blocks.WATER) && event.getLevel().getFluidState(event.getPos().above()).is(FluidTags.WATER)) return;
        event.setSuccessful(false);
    }

    @SubscribeEvent
    public static void plant(PlayerInteractEvent.RightClickBlock event) {
        // Only block items for vegetation or living cover are checked, and the air test uses the
        // clicked block's position.
        if (!(event.getItemStack().getItem() instanceof BlockItem item)
                || (!PlanetTerrainPalette.vegetation(item.getBlock().defaultBlockState())
                && !PlanetTerrainPalette.livingCover(item.getBlock().defaultBlockState()))
                || !airless(event.getLevel(), event.getPos())) return;
        // Planting into an aquatic spot next to the clicked face is allowed when the plant suits
        // it.
        if (event.getLevel() instanceof ServerLevel server && PlantAir.aquatic(server, event.getPos().relative(event.getFace()), item.getBlock().defaultBlockState())) return;
        // The FAIL result is what the cancelled interaction reports back.
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void grow(BlockGrowFeatureEvent event) {
        if (airless(event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        BlockState state = event.getPlacedBlock();
        // Catches placement by any entity, not only players' right-clicks.
        if ((PlanetTerrainPalette.vegetation(state) || PlanetTerrainPalette.livingCover(state))
                && airless(event.getLevel(), event.getPos()))
            event.setCanceled(true);
    }

    private PlanetLife() {
    }
}
