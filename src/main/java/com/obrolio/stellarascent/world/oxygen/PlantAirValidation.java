/*
 * Extends the oxygenator test cabin into plant-driven air: compartment seeding, shared gas between
 * plants, emission against decay, and the compressor's reserve. It also covers air surviving
 * without the machine, save/reload, vacuum death and resistance, aquatic withering, and exact
 * planetary atmosphere totals. Every step reads and writes the one GasMachine room object through
 * GardenRooms, so the order matters. Each step resets `stored` to the level the next check
 * expects.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.flora.PlantAir;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

final class PlantAirValidation {
	static void run(ServerLevel level, ServerSubLevel ship, BlockPos corner, GasMachine vent) {
		var rooms = GardenRooms.get(level);
		var gas = vent.room;
		// With an empty compartment, the seed value 123 passed to at() must be applied. In the
		// next step the room already holds 100, and the same call must leave it at 100.
		gas.stored = 0;
		rooms.at(level, corner, 123);
		check(gas.stored == 123, "Old oxygenator pressure was lost after a sensor surveyed first");
		gas.stored = 100;
		rooms.at(level, corner, 123);
		check(gas.stored == 100, "Old device NBT repeatedly refilled a shared compartment");
		// 12 units per cavity cell is the level the save/reload check below reads back as pressure
		// 0.6.
		gas.stored = gas.cells.size() * 12;

		FloraGenome cutting = null;
		// Scans seeds upward from 0 and keeps the first flower shorter than 0.8, so the same
		// cutting is picked on every run.
		for (long seed = 0; cutting == null; seed++) {
			var candidate = FloraGenome.of(seed, 8);
			if (candidate.form() == FloraGenome.Form.FLOWER && candidate.height() < .8) cutting = candidate;
		}
		var traits = Genomes.flora(cutting);
		// Replaces the cutting's traits with AIR_PRODUCER alone. The map is mutated again later to
		// add VACUUM_HARDY.
		traits.put("Traits", Genomes.traits(Set.of(FloraGenome.Trait.AIR_PRODUCER)));
		var producer = Genomes.flora(traits);
		var planted = new ArrayList<FloraBlockEntity>();
		// Plants nine specimens across the cavity's lowest layer, at y offset −1. Each must
		// resolve to the same compartment object as the machine, not to a copy.
		for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
			var soil = corner.offset(x, -1, z);
			check(FloraItems.plant(level, soil, Direction.UP, producer, "Garden fixture", 3),
				"Mature cutting could not grow in supplied cabin");
			planted.add((FloraBlockEntity) level.getBlockEntity(soil));
			check(rooms.at(level, soil, 0) == gas, "Plant duplicated its compartment's gas");
		}
		var before = gas.stored;
		for (var plant : planted) check(PlantAir.advance(plant, level, true), "Supplied mature plant died");
		// One advance per mature plant must raise the room by exactly 9, one unit per plant.
		check(Math.abs(gas.stored - before - 9) < 1e-8, "Mature plants did not emit exactly one unit each");
		// Ten decay calls must take the room to one below its value before emission. That means 10
		// units leave in ten calls whatever the plant count, so nine plants fall one short.
		for (int second = 0; second < 10; second++) rooms.decay(level);
		check(Math.abs(gas.stored - before + 1) < 1e-8,
			"Nine plants sustained a room requiring ten, or leakage ran once per plant");

		var planet = planted.getFirst();
		// Age 0 makes this plant immature, so advancing it must not change the stored amount.
		level.setBlock(planet.getBlockPos(),
			planet.getBlockState().setValue(FloraBlock.AGE, 0), 3);
		before = gas.stored;
		PlantAir.advance(planet, level, true);
		check(gas.stored == before, "Immature plant produced air");

		// The cavity centre is converted through the ship pose into world coordinates, where
		// collect looks up rooms.
		var machinePosition = ship.logicalPose().transformPosition(Vec3.atCenterOf(corner));
		rooms.garden(level, corner);
		// Asks for up to 64,000 units. The garden room must give some, but must stop between
		// reserve and reserve+1 for its cell count.
		int recovered = rooms.collect(level, machinePosition, 64000);
		check(recovered > 0 && gas.stored >= PlantAir.reserve(gas.cells.size())
				&& gas.stored < PlantAir.reserve(gas.cells.size()) + 1,
			"Compressor consumed the garden's survival reserve");
		gas.stored = gas.cells.size() * 12;
		// After the oxygenator is unregistered, the garden compartment alone must keep the
		// position oxygenated.
		CabinAir.remove(vent);
		check(CabinAir.oxygenated(level, machinePosition),
			"Garden air disappeared when its oxygenator was removed");
		var tag = rooms.save(new CompoundTag(), level.registryAccess());
		var copy = GardenRooms.load(tag);
		check(Math.abs(copy.pressure(level, corner) - .6) < 1e-8,
			"Compartment air did not survive save/reload");
		// Zero air makes the cabin a vacuum for the checks that follow.
		gas.stored = 0;

		level.setBlock(planet.getBlockPos(),
			planet.getBlockState().setValue(FloraBlock.AGE, 3), 3);
		// A mature producer without VACUUM_HARDY must die on advance, return false, and leave air
		// in its block.
		check(!PlantAir.advance(planet, level, true) && level.getBlockState(planet.getBlockPos()).isAir(),
			"Air-producing plant survived or bootstrapped itself in vacuum");
		traits.put("Traits", Genomes.traits(Set.of(FloraGenome.Trait.AIR_PRODUCER, FloraGenome.Trait.VACUUM_HARDY)));
		check(FloraItems.plant(level, planet.getBlockPos(), Direction.UP,
				Genomes.flora(traits), "Vacuum fixture", 3),
			"Vacuum-adapted plant could not be planted");
		// Runs the block's scheduled tick directly. The adapted plant's block entity must survive,
		// and the room must stay at zero.
		level.getBlockState(planet.getBlockPos()).tick(level, planet.getBlockPos(), level.random);
		check(level.getBlockEntity(planet.getBlockPos()) instanceof FloraBlockEntity && gas.stored == 0,
			"Scheduled vacuum callbacks killed adapted flora or allowed it to create air");

		var waterlogged = corner.above();
		// The centre cell becomes dirt with seagrass above it. Water over the seagrass stops
		// withering, and replacing that water with air must cause it.
		level.setBlock(corner, Blocks.DIRT.defaultBlockState(), 2);
		level.setBlock(waterlogged, Blocks.SEAGRASS.defaultBlockState(), 2);
		level.setBlock(waterlogged.above(), Blocks.WATER.defaultBlockState(), 2);
		check(!VacuumPlants.wither(level, waterlogged, level.getBlockState(waterlogged)),
			"Submerged aquatic flora withered without an atmosphere");
		level.setBlock(waterlogged.above(), Blocks.AIR.defaultBlockState(), 2);
		check(VacuumPlants.wither(level, waterlogged, level.getBlockState(waterlogged)),
			"Exposed aquatic flora bypassed its underwater requirement");

		// Uses the first MOON in the registry and throws if there is none.
		var world = UniverseRegistry.entries().stream()
			.filter(entry -> entry.spec().kind() == UniverseCatalog.Kind.MOON).findFirst().orElseThrow().spec();
		var transfers = new TerraformAtmospheres();
		double hugeDistance = HugeBody.terrain(world, WorldScale.HUGE).halfExtent();
		// Long.MAX_VALUE plus 17 exceeds the long range. The reloaded total for the moon's terrain
		// seed must equal the exact BigInteger sum.
		transfers.transfer(world, hugeDistance, Long.MAX_VALUE);
		transfers.transfer(world, hugeDistance, 17);
		var transferTag = transfers.save(new CompoundTag(), level.registryAccess());
		var reloaded = TerraformAtmospheres.load(transferTag);
		check(reloaded.released(world.terrainSeed())
				.equals(BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.valueOf(17))),
			"Atmosphere budget lost precision or save data");
		// getFirst needs at least one player in this level.
		TerraformAtmospheres.get(level).send(level.players().getFirst());
		StellarAscent.LOGGER.info("PLANT AIR PASSED: native mature/immature flora, shared finite compartment, "
			+ "many-plant balance, compressor reserve, oxygenator-independent air, vacuum death, "
			+ "room persistence and exact cumulative planetary save/reload");
	}

	private static void check(boolean condition, String failure) {
		if (!condition) throw new IllegalStateException(failure);
	}
}
