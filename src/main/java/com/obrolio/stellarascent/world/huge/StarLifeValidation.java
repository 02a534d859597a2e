/*
 * Self-check run for a live player that throws IllegalStateException on the first failed
 * condition. For each STAR entry in system 0 it requires that no mob category is allowed. It then
 * builds a synthetic habitat at three heights on the top face of the star's cube surface and
 * requires that natural aliens, event mobs and inner aliens all come back null and that no End
 * arena is nearby. Last, it fills a fresh chunk section with four blocks and requires the flora
 * stripper to remove exactly the three plant blocks while leaving the lava.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.flora.FloraGeneration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class StarLifeValidation {
	public static void validate(ServerPlayer player) {
		HugeWorldRuntime.Habitat home = HugeWorldRuntime.habitat(player);
		int checked = 0;
		// Only entries of kind STAR are tested; other entries in the system are skipped and do not
		// add to checked.
		for (UniverseRegistry.Entry star : UniverseRegistry.inSystem(0)) {
			if (star.spec().kind() != UniverseCatalog.Kind.STAR) continue;
			for (MobCategory category : MobCategory.values())
				require(!HugeEcology.allowed(star.planet(), category, 288.0), "stellar category " + category);
			CubeSurface surface = new CubeSurface(star.planet(),
					HugeBody.terrain(star.spec(), WorldScale.HUGE).halfExtent());
			// Heights 0, -160 and END_BASE cover the surface and the two interior layers named in
			// the log line; each one adds one checked habitat.
			for (long height : new long[] { 0L, -160L, InteriorLayers.END_BASE }) {
				HugeSurfaceFrame frame = new HugeSurfaceFrame(new CubeSurface.Patch(surface,
						CubeSurface.Face.TOP, 0L, 0L, height), new Vector3d(),
						new Quaterniond(), new Vector3d(), new Quaterniond());
				// Keeps the player's own habitat id and scene but swaps in the star's planet and
				// the synthetic frame, so only the body and height differ from home.
				HugeWorldRuntime.Habitat h = new HugeWorldRuntime.Habitat(home.id(), star.planet(), frame,
						home.scene());
				require(HugeEcology.spawnAlien(player.serverLevel(), player, h, BlockPos.ZERO) == null,
						"stellar natural alien at " + height);
				require(HugeEcology.eventSpawn(player.serverLevel(), h, EntityType.ZOMBIE, BlockPos.ZERO) == null,
						"stellar event mob at " + height);
				require(InnerFauna.alien(player.serverLevel(), h, BlockPos.ZERO, 0) == null,
						"stellar inner alien at " + height);
				require(!EndArena.nearby(h), "stellar boss at " + height);
				checked++;
			}
		}
		// Guards against passing with nothing tested when system 0 holds no stars.
		require(checked > 0, "no stellar habitats checked");

		LevelChunkSection section =
				new LevelChunkSection(
						player.level().registryAccess()
								.registryOrThrow(Registries.BIOME));
		section.setBlockState(0, 0, 0, Blocks.CHORUS_PLANT.defaultBlockState());
		section.setBlockState(1, 0, 0, Blocks.CHORUS_FLOWER.defaultBlockState());
		section.setBlockState(2, 0, 0, Blocks.RED_MUSHROOM.defaultBlockState());
		section.setBlockState(3, 0, 0, Blocks.LAVA.defaultBlockState());
		CompoundTag page = new CompoundTag();
		// Three of the four placed blocks are plants, so the stripped count must be exactly 3; the
		// lava is the control that must survive.
		require(FloraGeneration.stripStellarLife(section, page) == 3,
				"stellar End/Nether plants were retained");
		require(section.getBlockState(3, 0, 0).is(Blocks.LAVA),
				"stellar abiotic terrain changed");
		StellarAscent.LOGGER.info(
				"LIFELESS STARS PASSED: {} surface/Nether/End habitats reject natural aliens, event mobs and bosses",
				checked);
	}

	private static void require(boolean pass, String reason) {
		if (!pass) throw new IllegalStateException(reason);
	}

	private StarLifeValidation() {}
}
