/*
 * Runs live checks of the starforge, dark-matter crafting, Create tank filling and dark-matter
 * thrusters against a real player, throwing IllegalStateException on the first failed check. home
 * runs first on an ordinary planet and ends by sending the player to the first star of system 0,
 * storing its planet id in star. A caller then polls atStar, calls stellar once to place and prime
 * a forge at forgePos, and polls completed until it returns true. The static star and forgePos
 * carry state between these calls, so this order is required.
 */
package com.obrolio.stellarascent.world.starforge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.research.ExpeditionValidation;
import com.obrolio.stellarascent.world.research.ResearchEngines;
import com.obrolio.stellarascent.world.research.ResearchService;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.FluidThrusterProperties;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterFuelManager;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.joml.Vector3d;

/**
 * Verification of the starforge, the Create tank item-to-fluid transfer and the dark-matter engines.
 */
public final class StarforgeValidation {
    /**
     * Planet id chosen by home and read by atStar; it is 0 until home runs.
     */
    private static int star;
    /**
     * Set by stellar and read by completed; completed fails with a null position if stellar has
     * not run.
     */
    public static BlockPos forgePos;

    public static void home(ServerPlayer player) throws Exception {
        player.setGameMode(GameType.CREATIVE);
        ServerLevel overworld = player.serverLevel();
        // Research must be on for the blueprint lock checked next to apply.
        UniverseSavedData.get(overworld).researchEnabled(true);
        check(!ResearchService.allowed(overworld, player.getUUID(),
                new ItemStack(StarforgeContent.STARFORGE_ITEM.get())), "Starforge blueprint not locked");
        check(overworld.getRecipeManager().byKey(ResourceLocation.parse("stellarascent:starforge"))
                .isPresent(), "Starforge crafting recipe missing");
        // Items.AIR stands for the precision mechanism centre that endgameRecipe looks up itself.
        endgameRecipe(player, "creative_physics_staff", "simulated:creative_physics_staff", Items.AIR);
        endgameRecipe(player, "time_warper", "stellarascent:time_warper", Items.CLOCK);
        if (Boolean.getBoolean("stellarascent.hugeClientStarforgeExpeditions")) {
            ExpeditionValidation.scans(player);
        }

        // Two blocks along x, one up and one along z from the player, in the body's local frame.
        BlockPos forge = position(player, 2, 1, 1);
        overworld.setBlock(forge, StarforgeContent.STARFORGE.get().defaultBlockState(), Block.UPDATE_ALL, 0);
        StarforgeBlockEntity master = (StarforgeBlockEntity) overworld.getBlockEntity(forge);
        // The player is still on an ordinary planet here, so supply must be refused.
        check(!StarforgePower.supplied(overworld, forge), "Ordinary planet powers forge");
        master.storage.setItem(0, new ItemStack(ModItems.ANTIMATTER.get()));
        // Forces a saved stellar flag and 399 progress, reloads and ticks once. Progress staying
        // 399 with no output and stellar false shows the tick recomputes supply instead of
        // trusting the tag.
        CompoundTag saved = master.saveWithoutMetadata(overworld.registryAccess());
        saved.putInt("Progress", 399);
        saved.putBoolean("Stellar", true);
        master.loadWithComponents(saved, overworld.registryAccess());
        master.tick();
        check(master.progress() == 399 && master.storage.getItem(1).isEmpty()
                && !master.stellar(), "Saved stellar flag bypasses real supply");
        // insertItem returns the remainder, so getting the whole coal stack back means it was
        // refused.
        check(master.automation.insertItem(0, new ItemStack(Items.COAL), false)
                .is(Items.COAL), "Forge accepts ordinary fuel");
        check(master.automation.extractItem(0, 1, false).isEmpty(),
                "Hopper extracts input");

        // Exercise the Create tank's item-to-fluid transfer through a real right-click event.
        overworld.removeBlock(forge, false);
        BlockPos tankPos = forge.east(3);
        overworld.setBlock(tankPos, AllBlocks.FLUID_TANK.getDefaultState(), Block.UPDATE_ALL, 0);
        FluidTankBlockEntity tank = (FluidTankBlockEntity) overworld.getBlockEntity(tankPos);
        tank.preventConnectivityUpdate();
        FluidTank tankTanks = tank.getTankInventory();
        // A fixed 8000 mB empty tank makes the expected amounts below exact.
        tankTanks.setCapacity(8_000);
        tankTanks.setFluid(FluidStack.EMPTY);
        // Saved so the finally block can restore hand, creative flag and shift even when a check
        // throws.
        ItemStack originalMain = player.getMainHandItem().copy();
        boolean originalCreative = player.getAbilities().instabuild;
        try {
        // Without instabuild the items are really consumed; creative is tested separately at the
        // end.
        player.getAbilities().instabuild = false;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(StarforgeContent.DARK_MATTER_ITEM.get(), 12));
        // Trace: 12 items, a click adds one item as 1000 mB leaving 11. Shift-click fills the
        // remaining 7000 with 7 items leaving 4. A full tank then takes none.
        transfer(player, tankPos, false);
        check(tankTanks.getFluidAmount() == 1_000 && player.getMainHandItem().getCount() == 11,
                "Click did not insert exactly one item");
        transfer(player, tankPos, true);
        check(tankTanks.getFluidAmount() == 8_000 && player.getMainHandItem().getCount() == 4,
                "Shift-click lost excess items or ignored free capacity");
        transfer(player, tankPos, false);
        check(player.getMainHandItem().getCount() == 4, "Full tank consumed an item");
        // Only 500 mB free, less than one item's 1000, so nothing may be consumed.
        tankTanks.setFluid(new FluidStack(StarforgeContent.DARK_MATTER.get(), 7_500));
        transfer(player, tankPos, true);
        check(tankTanks.getFluidAmount() == 7_500 && player.getMainHandItem().getCount() == 4,
                "Partial unit consumed an item");
        tankTanks.setFluid(new FluidStack(Fluids.WATER, 1_000));
        transfer(player, tankPos, false);
        check(tankTanks.getFluid().is(Fluids.WATER) && player.getMainHandItem().getCount() == 4,
                "Dark matter mixed with water");
        player.getAbilities().instabuild = true;
        tankTanks.setFluid(FluidStack.EMPTY);
        transfer(player, tankPos, false);
        check(tankTanks.getFluidAmount() == 1_000 && player.getMainHandItem().getCount() == 4,
                "Creative transfer consumed inventory");
        } finally {
            player.getAbilities().instabuild = originalCreative;
            // transfer leaves shift set from its last call.
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, originalMain);
            overworld.removeBlock(tankPos, false);
        }

        engine(player, forge.east(6), "thruster");
        engine(player, forge.east(9), "liquid_vector_thruster");
        // First STAR entry in system 0; orElseThrow fails the run if there is none.
        star = UniverseRegistry.inSystem(0).stream()
                .filter(entry -> entry.spec().kind() == UniverseCatalog.Kind.STAR)
                .findFirst().orElseThrow().planet();
        // Arrival is confirmed later by atStar, not here.
        UniverseTravel.arrive(player, star);
        StellarAscent.LOGGER.info("STARFORGE HOME VERIFIED: real blueprint recipe gate, ordinary planets rejected, saved supply cannot bypass authority, sided item automation, actual Create tank click/shift/partial/full/mixed/creative transfers, both native liquid engines, fractional fuel persistence");
    }

    /**
     * Checks one shaped recipe's 3×3 grid, which has netherite and nether star rows above and
     * below and dark matter either side of the centre. It then checks that swapping out one dark
     * matter breaks it, that every crafting recipe for the output needs dark matter, and that
     * research still locks the item.
     */
    private static void endgameRecipe(ServerPlayer player, String name, String output, Item center) {
        ServerLevel level = player.serverLevel();
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(output));
        // orElseThrow and the ShapedRecipe cast both fail the run if the recipe is missing or not
        // shaped.
        RecipeHolder<?> holder = level.getRecipeManager().byKey(ResourceLocation.parse("stellarascent:" + name)).orElseThrow();
        ShapedRecipe recipe = (ShapedRecipe) holder.value();
        Item requiredCenter = center == Items.AIR
                ? BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:precision_mechanism"))
                : center;
        java.util.ArrayList<ItemStack> stacks = new java.util.ArrayList<>();
        for (Item entry : new Item[] {Items.NETHERITE_INGOT, Items.NETHER_STAR, Items.NETHERITE_INGOT,
                StarforgeContent.DARK_MATTER_ITEM.get(), requiredCenter, StarforgeContent.DARK_MATTER_ITEM.get(),
                Items.NETHERITE_INGOT, Items.NETHER_STAR, Items.NETHERITE_INGOT}) {
            stacks.add(new ItemStack(entry));
        }
        net.minecraft.world.item.crafting.CraftingInput input =
                net.minecraft.world.item.crafting.CraftingInput.of(3, 3, stacks);
        check(recipe.matches(input, level) && recipe.assemble(input, level.registryAccess()).is(item),
                "Dark matter recipe does not craft " + output);
        // Index 3 is the middle-left dark matter slot.
        stacks.set(3, new ItemStack(Items.ECHO_SHARD));
        check(!recipe.matches(net.minecraft.world.item.crafting.CraftingInput.of(3, 3, stacks), level),
                "Old ingredient bypasses dark matter requirement: " + output);
        for (RecipeHolder<CraftingRecipe> candidate : level.getRecipeManager()
                .getAllRecipesFor(RecipeType.CRAFTING)) {
            // The recipe just tested is included too, so any recipe for this output without a
            // dark-matter ingredient fails.
            if (candidate.value().getResultItem(level.registryAccess()).is(item)) {
                check(candidate.value().getIngredients().stream().anyMatch(ingredient ->
                        ingredient.test(new ItemStack(StarforgeContent.DARK_MATTER_ITEM.get()))),
                        "Alternate recipe bypasses dark matter: " + candidate.id());
            }
        }
        check(!ResearchService.allowed(level, player.getUUID(), new ItemStack(item)),
                "Creative endgame recipe bypasses research: " + output);
        StellarAscent.LOGGER.info("DARK MATTER RECIPE VERIFIED: {} requires two dark matter items, old ingredient rejected, no alternate crafting bypass and research gate retained", output);
    }

    /** Posts a right-click event on the tank so the registered handler performs the transfer. */
    private static void transfer(ServerPlayer player, BlockPos tank, boolean bulk) {
        player.setShiftKeyDown(bulk);
        // Aims at the tank's centre on its top face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(tank), Direction.UP, tank, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, tank, hit);
        NeoForge.EVENT_BUS.post(event);
        // A cancelled event is taken as proof a handler did the transfer.
        check(event.isCanceled(), "Tank transfer not handled");
    }

    public static boolean atStar(ServerPlayer player) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        // Before home runs, star is 0 and is compared as such.
        return habitat != null && habitat.planet() == star;
    }

    public static void stellar(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        forgePos = position(player, 2, 1, 1);
        level.setBlock(forgePos, StarforgeContent.STARFORGE.get().defaultBlockState(), Block.UPDATE_ALL, 0);
        StarforgeBlockEntity master = (StarforgeBlockEntity) level.getBlockEntity(forgePos);
        // Now on a star's terrain, supply must be granted.
        check(StarforgePower.supplied(level, forgePos), "Real outer star does not supply forge");
        // Ownership lets the forge credit research events to this player.
        ResearchService.owner(master, player.getUUID());
        // Two antimatter go in, so completed can expect exactly one consumed. A 64-count output
        // stack must block processing.
        master.storage.setItem(0, new ItemStack(ModItems.ANTIMATTER.get(), 2));
        master.storage.setItem(1,
                new ItemStack(StarforgeContent.DARK_MATTER_ITEM.get(), 64));
        check(!master.canProcess(), "Full output not blocked");
        master.storage.setItem(1, ItemStack.EMPTY);
        check(master.canProcess(), "Valid antimatter not accepted");
        CompoundTag saved = master.saveWithoutMetadata(level.registryAccess());
        // Unlike home, Stellar is not forced here; the world's own ticking must finish the last
        // step from 399.
        saved.putInt("Progress", 399);
        master.loadWithComponents(saved, level.registryAccess());
        check(master.progress() == 399, "Refining progress lost on reload");
    }

    public static boolean completed(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        StarforgeBlockEntity master = (StarforgeBlockEntity) level.getBlockEntity(forgePos);
        // Empty output means refining is still running, so the caller keeps polling.
        if (master.storage.getItem(1).isEmpty()) return false;
        // 2 antimatter in, 1 left and 1 dark matter out is the 1:1 ratio.
        check(master.stellar() && master.storage.getItem(0).getCount() == 1
                && master.storage.getItem(1).getCount() == 1,
                "Stellar refining ratio wrong");
        check(master.storage.getItem(1)
                .is(StarforgeContent.DARK_MATTER_ITEM.get()), "Wrong refining output");
        // Simulated extraction (true) leaves the output in place.
        check(master.automation.extractItem(1, 1, true)
                .is(StarforgeContent.DARK_MATTER_ITEM.get()), "Hopper cannot extract output");
        check(ResearchService.progress(player).count("dark_matter") > 0,
                "Refining did not record mission evidence");
        // Opens the forge's screen for the player once everything has passed.
        player.openMenu(master);
        StellarAscent.LOGGER.info("STARFORGE STELLAR VERIFIED: real star terrain supplies power, persisted 399/400 progress completed by global native block servicing, exact 1:1 conversion, automation output and mission evidence");
        return true;
    }

    private static void engine(ServerPlayer player, BlockPos position, String type) throws Exception {
        ServerLevel level = player.serverLevel();
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("createpropulsion:" + type));
        level.setBlock(position, block.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP),
                Block.UPDATE_ALL, 0);
        ThrusterBlockEntity thruster = (ThrusterBlockEntity) level.getBlockEntity(position);
        thruster.initialize();
        ResearchService.owner(thruster, player.getUUID());
        // stored may be under 4000 if the handler holds less; any positive amount counts as
        // accepted.
        int stored = thruster.getFluidHandler(null).fill(
                new FluidStack(StarforgeContent.DARK_MATTER.get(), 4_000),
                IFluidHandler.FluidAction.EXECUTE);
        check(stored > 0, "Engine rejects dark matter: " + type);
        // Overwrites the startup and obstruction values in the saved tag and reloads, so the
        // thruster runs from these values rather than its freshly placed state.
        CompoundTag ready = thruster.saveWithoutMetadata(level.registryAccess());
        ready.putInt("StartupTicks", 10);
        ready.putBoolean("StartupOperational", true);
        ready.putFloat("StartupFadePower", 1f);
        ready.putInt("emptyBlocks", 10);
        ready.putFloat("ObstructionEfficiency", 1f);
        thruster.loadWithComponents(ready, level.registryAccess());
        // Peripheral mode with digital input 1 gives full demand without redstone.
        thruster.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
        thruster.setDigitalInput(1f);
        ResearchEngines.refresh(thruster);
        // Finds the smallest positive finite consumption multiplier among non-dark source fluids
        // that have thruster properties. If none qualify it stays infinite, and the ratio check
        // below fails.
        float lightest = Float.POSITIVE_INFINITY;
        for (Fluid fuel : BuiltInRegistries.FLUID) {
            if (DarkMatterFuel.dark(fuel) || !fuel.isSource(fuel.defaultFluidState())) continue;
            FluidThrusterProperties properties = ThrusterFuelManager.getProperties(fuel);
            if (properties == null || properties.consumptionMultiplier() <= 0f
                    || !Float.isFinite(properties.consumptionMultiplier())) continue;
            lightest = Math.min(lightest, properties.consumptionMultiplier());
        }
        FluidThrusterProperties fuel = ThrusterFuelManager.getProperties(StarforgeContent.DARK_MATTER.get());
        // Dark matter must burn 1000 times slower than the lightest fuel, e.g. lightest 0.5 needs
        // 0.0005, within 0.0001 of the ratio.
        check(Math.abs(fuel.consumptionMultiplier() * 1_000f / lightest - 1f) < 0.0001,
                "Fuel longevity not 1000x");
        check(fuel.thrustMultiplier() == 1f, "Dark matter amplifies thrust");
        int before = thruster.getFuelAmountMb();
        // 250 thrust updates in a row.
        for (int tick = 0; tick < 250; tick++) thruster.updateThrust(thruster.getBlockState());
        check(thruster.getCurrentThrust() > 0f, "Dark matter engine has no thrust: " + type);
        int used = before - thruster.getFuelAmountMb();
        // With 4000 mB stored, between 1 and 1999 mB may be used.
        check(used > 0 && used < before / 2, "Fuel is infinite or drains too fast: " + used);
        CompoundTag persisted = thruster.saveWithoutMetadata(level.registryAccess());
        // The fractional drain left after the run must survive an exact save and reload round
        // trip.
        double carry = persisted.getDouble("FuelDrainAccumulator");
        thruster.loadWithComponents(persisted, level.registryAccess());
        check(thruster.saveWithoutMetadata(level.registryAccess()).getDouble("FuelDrainAccumulator") == carry,
                "Fractional fuel lost on reload");
        check(ResearchService.progress(player).count("dark_matter_burn") > 0, "Actual fuel use not recorded");
        level.removeBlock(position, false);
        StellarAscent.LOGGER.info("DARK MATTER ENGINE VERIFIED: {} consumed {} mB, remaining fractional drain {}, longevity multiplier 1000", type, used, carry);
    }

    /**
     * Offsets the player's world position, then maps it into the body's local frame with the
     * inverse pose and floors to a block. It assumes the player is in a habitat; otherwise habitat
     * is null.
     */
    private static BlockPos position(ServerPlayer player, int x, int y, int z) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        Vector3d local = habitat.scene().body().logicalPose().transformPositionInverse(
                new Vector3d(player.getX() + x, player.getY() + y, player.getZ() + z));
        return BlockPos.containing(local.x, local.y, local.z);
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private StarforgeValidation() {}
}
