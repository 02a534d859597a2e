/*
 * Runs a scripted, tick-driven in-game check of engine damage in which each call advances a shared
 * counter and the count picks the step. The ship is first lifted high and made fast so it counts
 * as in space, and six engine kinds are placed beside the seat engine. A command and direct damage
 * calls then break them all. Later ticks assert that broken engines give no thrust and burn
 * nothing, that damage survives save and reload, and that a spanner repair can be interrupted and
 * then completes. Failures throw, and tick returns true once every step passes.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AutopilotThruster;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.ThrusterFailures;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterPlumeResolver;
import dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster.IonThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.joml.Vector3d;

/** Exercises thruster damage, persistence and spanner repair across the native engine types. */
public final class ThrusterDamageValidation {
    /**
     * Engines placed at tick 1; the map keeps each one's fuel or energy reading taken right after
     * it was broken.
     */
    private static final List<AbstractThrusterBlockEntity> variants = new ArrayList<>();
    private static final Map<AbstractThrusterBlockEntity, Integer> resources = new HashMap<>();
    /**
     * Counts calls to tick; each step fires on a specific count.
     */
    public static volatile int ticks;

    private ThrusterDamageValidation() { }

    /**
     * body is the seat engine; returns true only at tick 170 after the final checks and false on
     * every other tick, with failures raised as IllegalStateException.
     */
    public static boolean tick(ServerPlayer player, ServerSubLevel ship, Object body, BlockPos seat) {
        AbstractThrusterBlockEntity be = (AbstractThrusterBlockEntity) body;
        ServerLevel level = player.serverLevel();
        ticks++;
        if (ticks == 1) {
            // Starting on the surface lets the tick 30 in-space check prove the climb changed
            // exposure.
            if (ThrusterFailures.inSpace(ship)) {
                throw new IllegalStateException("Surface engine exposed to space debris");
            }
            be.setDigitalInput(0);
            Vector3d pos = ship.logicalPose().position();
            HugeSurfaceFrame frame = SpaceNavigation.frame(ship);
            // Mapping local (0, 350000, 0) and the local origin, then subtracting, gives the
            // frame's upward offset in scene space without the frame's translation.
            Vector3d delta = frame.localToScene(new Vector3d(0, 350_000, 0))
                .sub(frame.localToScene(new Vector3d()));
            Vector3d moved = new Vector3d(pos).add(delta);
            RigidBodyHandle.of(ship).teleport(moved, ship.logicalPose().orientation());
            ship.logicalPose().position().set(moved);
            // Last pose and bounding box are refreshed so they match the teleported body and
            // logical pose.
            ship.updateLastPose();
            ship.updateBoundingBox();
            Vector3d current = RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d());
            // Adding target minus current velocity leaves exactly 30000 upward, so later repairs
            // happen on a fast-moving ship.
            RigidBodyHandle.of(ship).addLinearAndAngularVelocity(
                new Vector3d(0, 30_000, 0).sub(current), new Vector3d());
            int i = 0;
            for (String id : List.of("thruster", "ion_thruster", "vector_thruster",
                    "liquid_vector_thruster", "creative_vector_thruster", "solid_fuel_thruster")) {
                // The x offset uses i before the increment, giving columns -3, 0, 3 and rows at z
                // 3 and 6; for example, i = 4 lands at (0, 0, 6).
                BlockPos at = be.getBlockPos().offset((i % 3 - 1) * 3, 0, 3 + i++ / 3 * 3);
                Block block = BuiltInRegistries.BLOCK.get(
                    ResourceLocation.fromNamespaceAndPath("createpropulsion", id));
                // The block registry returns air for an unknown id, so air means that engine is
                // not registered.
                if (block == Blocks.AIR) {
                    throw new IllegalStateException("No native engine " + id);
                }
                level.setBlock(at, block.defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.UP), 3, 0);
                AbstractThrusterBlockEntity engine =
                    (AbstractThrusterBlockEntity) level.getBlockEntity(at);
                variants.add(engine);
            }
        }
        if (ticks == 30) {
            if (!ThrusterFailures.inSpace(ship)) {
                throw new IllegalStateException("High orbit not exposed to space debris");
            }
            if (ThrusterFailures.nearest(player) != ship) {
                throw new IllegalStateException("Command selected wrong contraption");
            }
            try {
                // The command needs permission level 2 and must return 1; the ship it picks was
                // checked just above.
                if (level.getServer().getCommands().getDispatcher().execute(
                        "stellarthruster break", player.createCommandSourceStack()
                            .withPermission(2)) != 1) {
                    throw new IllegalStateException("Test command did not break an engine");
                }
            } catch (CommandSyntaxException ex) {
                throw new IllegalStateException(ex);
            }
            // Each engine is stocked with its own resource before being broken, so the later
            // unchanged-resource check can catch consumption.
            for (AbstractThrusterBlockEntity engine : variants) {
                if (engine instanceof IonThrusterBlockEntity ion) {
                    ion.getEnergyHandler(null).receiveEnergy(1_000_000, false);
                }
                if (engine instanceof SolidFuelThrusterBlockEntity solid) {
                    solid.setFuelStack(new ItemStack(Items.COAL, 16));
                }
                if (engine instanceof ThrusterBlockEntity liquid
                        && !engine.isIon() && !engine.isCreative()) {
                    IFluidHandler handler = liquid.getFluidHandler(null);
                    // Picks the first registered source fluid this engine accepts as fuel;
                    // orElseThrow fails the run if there is none.
                    Fluid fuel = BuiltInRegistries.FLUID.stream()
                        .filter(f -> f.isSource(f.defaultFluidState())
                            && liquid.getFuelProperties(f) != null)
                        .findFirst().orElseThrow();
                    if (handler == null || handler.fill(
                            new FluidStack(fuel, 1_000),
                            IFluidHandler.FluidAction.EXECUTE) == 0) {
                        throw new IllegalStateException("No fuel in fixture engine "
                            + engine.getClass());
                    }
                }
                // Peripheral control with input 1 asks every engine to fire, so any thrust
                // afterwards comes from a broken engine still running.
                engine.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
                engine.setDigitalInput(1);
                ThrusterFailures.damage(engine);
                resources.put(engine, resource(engine));
            }
            ThrusterFailures.damage(be);
            be.setDigitalInput(1);
            // The saved tag must carry the damage flag; a fresh entity loaded from full metadata
            // must come back broken with repairStart -1, meaning no repair in progress.
            CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
            if (!tag.getBoolean("StellarDebrisDamage")) {
                throw new IllegalStateException("Damage not saved");
            }
            AbstractThrusterBlockEntity loaded = (AbstractThrusterBlockEntity)
                BlockEntity.loadStatic(be.getBlockPos(), be.getBlockState(),
                    be.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
            if (!ThrusterFailures.broken(loaded)
                    || ThrusterFailures.fault(loaded).repairStart() != -1) {
                throw new IllegalStateException("Damage did not survive reload");
            }
            StellarAscent.LOGGER.info("THRUSTER DAMAGE: all seven engine types disabled "
                + "at speed {}", RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d()).length());
        }
        if (ticks >= 31) {
            for (AbstractThrusterBlockEntity engine : variants) {
                if (ThrusterPlumeResolver.resolve(engine).active()) {
                    throw new IllegalStateException("Damaged engine has active exhaust "
                        + engine.getClass());
                }
                if (engine.getCurrentThrust() != 0 || engine.getEffectiveThrottle() != 0
                        || engine.isVisuallyActive()
                        || ((AutopilotThruster) engine).stellar$capacity() != 0) {
                    throw new IllegalStateException("Broken engine still operates: "
                        + engine.getClass() + " thrust=" + engine.getCurrentThrust()
                        + " throttle=" + engine.getEffectiveThrottle()
                        + " visible=" + engine.isVisuallyActive()
                        + " capacity=" + ((AutopilotThruster) engine).stellar$capacity());
                }
                if (resource(engine) != resources.get(engine)) {
                    throw new IllegalStateException("Broken engine consumed fuel/energy: "
                        + engine.getClass());
                }
            }
        }
        // The spanner is used at tick 60, removed at 70 and used again at 90; a repairStart of 0
        // or more means a repair began.
        if (ticks == 60 || ticks == 90) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPANNER.get()));
            player.inventoryMenu.broadcastChanges();
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(be.getBlockPos()),
                Direction.UP, be.getBlockPos(), false);
            CabinInteraction.runAuthorized(ship, () ->
                player.gameMode.useItemOn(player, level, player.getMainHandItem(),
                    InteractionHand.MAIN_HAND, hit));
            if (ThrusterFailures.fault(be).repairStart() < 0) {
                throw new IllegalStateException("Spanner use failed on fast moving ship");
            }
        }
        if (ticks == 70) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        // Two ticks after the spanner leaves the hand, the first repair must be cancelled.
        if (ticks == 72 && ThrusterFailures.fault(be).repairStart() >= 0) {
            throw new IllegalStateException("Repair continued without tool");
        }
        // The repair begun at 90 must keep the engine broken through tick 149, and with the tick
        // 170 check it must finish between 150 and 170.
        if (ticks >= 90 && ticks < 150 && !ThrusterFailures.broken(be)) {
            throw new IllegalStateException("Repair finished early");
        }
        if (ticks == 170) {
            // Thrust above zero shows the input of 1 set before the damage applies again after
            // repair.
            if (ThrusterFailures.broken(be) || be.getCurrentThrust() <= 0) {
                throw new IllegalStateException("Repaired engine did not resume saved control input");
            }
            if (variants.stream().anyMatch(e -> !ThrusterFailures.broken(e))) {
                throw new IllegalStateException("Repair incorrectly fixed other engines");
            }
            StellarAscent.LOGGER.info("THRUSTER DAMAGE PASSED: space-only exposure, closest "
                + "ship/random engine, seven native types, zero thrust/fuel/energy, persistent "
                + "damage, interrupted repair, actual spanner use for 60 ticks, resumed control; "
                + "speed={}", RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d()).length());
            return true;
        }
        return false;
    }

    /**
     * Gives one comparable number per engine: FE for ion engines reporting isIon, and fuel mB for
     * the rest. Solid fuel reads items times 100000 plus remaining burn time, so 16 coal with none
     * burning reads 1600000, and burning or using an item changes it.
     */
    private static int resource(AbstractThrusterBlockEntity be) {
        if (be instanceof IonThrusterBlockEntity ion && be.isIon()) {
            return ion.getEnergyStoredFe();
        }
        if (be instanceof SolidFuelThrusterBlockEntity solid) {
            return solid.getFuelStack().getCount() * 100_000
                + solid.getDisplayBurnTimeRemaining();
        }
        return be.getFuelAmountMb();
    }
}
