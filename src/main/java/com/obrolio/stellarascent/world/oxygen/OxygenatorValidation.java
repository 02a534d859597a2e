/*
 * Builds a throwaway sealed cabin on a fresh sub-level and checks that an oxygenator moves air
 * between its tank and the cabin compartment without creating or losing any. The cabin is a hollow
 * iron cube with the machine set into one face. The drive speed picks the direction: positive
 * speed fills the cabin through CabinAir.supply, negative speed drains it through
 * CabinAir.collect, and zero does neither. Item and NBT persistence are checked next, then the
 * same ship, cabin and machine go to PlantAirValidation. Each failed check throws
 * IllegalStateException, and the finally block unregisters the machine and removes the sub-level
 * either way.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class OxygenatorValidation {
	public static void run(ServerLevel level) {
		var container = SubLevelContainer.getContainer(level);
		// A new sub-level placed at height 250,000, far above any normal terrain, so the test
		// cabin cannot touch world blocks.
		var ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(
			new Vector3d(8100, 250_000, 8100),
			new Quaterniond(),
			new Vector3d(),
			new Vector3d(1)));
		// Declared outside the try so that the finally block only unregisters a machine that was
		// actually created.
		GasMachine vent = null;
		try {
			var chunk = ship.getPlot().getCenterChunk();
			ship.getPlot().newEmptyChunk(chunk);
			// The cabin centre sits at chunk-local (7, 30, 7), and the pose's rotation point is
			// set to that block's centre.
			var corner = new BlockPos(chunk.getMinBlockX() + 7, 30, chunk.getMinBlockZ() + 7);
			ship.logicalPose().rotationPoint().set(
				corner.getX() + .5, corner.getY() + .5, corner.getZ() + .5);
			// A cell gets iron if any offset is ±2, otherwise air. This gives a 5×5×5 shell around
			// a 3×3×3 air cavity, 27 cells.
			for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) for (int z = -2; z <= 2; z++)
				level.setBlock(corner.offset(x, y, z), (Math.abs(x) == 2 || Math.abs(y) == 2 || Math.abs(z) == 2
					? Blocks.IRON_BLOCK : Blocks.AIR).defaultBlockState(), 2);
			// Two blocks south of the centre is a shell cell, so the oxygenator replaces one iron
			// block and becomes part of the south wall.
			var outside = corner.south(2);
			level.setBlock(outside, OxygenContent.OXYGENATOR.get().defaultBlockState(), 2);
			ship.getPlot().updateBoundingBox();
			vent = (GasMachine) level.getBlockEntity(outside);
			vent.air.setFluid(new FluidStack(OxygenContent.AIR.get(), 8000));
			// Positive speed is the supply direction. Without enough supply calls, the check below
			// (stored above 270) fails.
			vent.setSpeed(64);
			for (int i = 0; i < 128; i++) CabinAir.supply(vent);
			check(vent.room != null && vent.room.done && !vent.room.leaking && vent.room.stored > 270,
				"New oxygenator no longer seals its hull face or supplies the cabin");
			var stored = vent.room.stored;
			var tank = vent.air.getFluidAmount();
			// Negative speed switches to collection. The check demands exact conservation: the
			// tank gains 256 and the room loses 256, within 1e-8.
			vent.setSpeed(-64);
			int collected = CabinAir.collect(vent, 256);
			check(collected == 256
					&& vent.air.getFluidAmount() == tank + 256
					&& Math.abs(vent.room.stored - (stored - 256)) < 1e-8,
				"Clockwise cabin recovery did not conserve air");
			// A 64,000-unit tank counts as full here, so collection must return 0 and leave the
			// room unchanged.
			vent.air.setFluid(new FluidStack(OxygenContent.AIR.get(), 64000));
			stored = vent.room.stored;
			check(CabinAir.collect(vent, 256) == 0 && vent.room.stored == stored,
				"Full storage consumed room air");
			// Both the tank and the room are empty, so collection has nothing to take and must not
			// produce air.
			vent.air.setFluid(FluidStack.EMPTY);
			vent.room.stored = 0;
			check(CabinAir.collect(vent, 256) == 0 && vent.air.isEmpty(),
				"Clockwise spinning generated air in vacuum");
			vent.air.setFluid(new FluidStack(OxygenContent.AIR.get(), 4000));
			vent.setSpeed(64);
			// A single supply call with 4,000 in the tank must move some air into the room.
			CabinAir.supply(vent);
			check(vent.air.getFluidAmount() < 4000 && vent.room.stored > 0,
				"Anticlockwise rotation did not disperse stored air");

			// At zero speed, both collect and supply must leave the tank amount exactly as it was.
			vent.setSpeed(0);
			tank = vent.air.getFluidAmount();
			check(CabinAir.collect(vent, 256) == 0, "Stopped compressor collected air");
			CabinAir.supply(vent);
			check(vent.air.getFluidAmount() == tank, "Stopped compressor dispersed air");

			// The saved block-entity data keeps the tank under "Air" then "Fluid". A new
			// GasMachine loaded from the same tag must report the same amount.
			var stack = new ItemStack(OxygenContent.OXYGENATOR.get());
			vent.saveToItem(stack, level.registryAccess());
			var saved = stack.get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
			check(FluidStack.parseOptional(level.registryAccess(),
						saved.getCompound("Air").getCompound("Fluid")).getAmount() == tank,
				"Picked-up oxygenator lost stored air");
			var copy = new GasMachine(outside, vent.getBlockState());
			copy.loadWithComponents(saved, level.registryAccess());
			check(copy.air.getFluidAmount() == tank, "Stored air did not survive reload");
			// The machine is still registered with CabinAir at this point. PlantAirValidation
			// removes it itself when it checks garden air on its own.
			PlantAirValidation.run(level, ship, corner, vent);
			StellarAscent.LOGGER.info("OXYGENATOR AIR PASSED: sealed cabin, anticlockwise dispersal, "
				+ "clockwise finite recovery, conservation, full capacity, no generation in vacuum, "
				+ "stopped drive and item/save persistence");
		} finally {
			if (vent != null) CabinAir.remove(vent);
			container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
		}
	}

	private static void check(boolean condition, String failure) {
		if (!condition) throw new IllegalStateException(failure);
	}

	private OxygenatorValidation() {}
}
