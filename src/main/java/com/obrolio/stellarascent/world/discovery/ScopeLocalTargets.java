/*
 * Finds what a telescope aimed along a direction sees within a zoom-dependent range and returns
 * its scan tag. pick converts a cosmic-frame direction into the scene frame and hands it to
 * pickScene. pickScene raycasts blocks, then flora, then entities up to the nearest hit so far. It
 * returns, in order, a player, a mob, the flora or plant block, a nearby structure, or terrain.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.AlienScannerItem;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraPicking;
import com.obrolio.stellarascent.world.huge.EndStructureHorizon;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ScopeLocalTargets {
	public static double range(int zoom) {
		// 32 blocks per zoom step, capped at 1024: zoom 1 gives 32, zoom 8 gives 256, and zoom 32
		// or more gives 1024.
		return Math.clamp(32.0 * Math.clamp(zoom, 1, 4096), 32.0, 1024.0);
	}

	public static CompoundTag pick(ServerPlayer player, Vec3 cosmic, int zoom) {
		// Rejects non-finite directions and any whose squared length lies outside 0.5..1.5, so
		// only roughly unit vectors pass.
		if (!Double.isFinite(cosmic.lengthSqr()) || cosmic.lengthSqr() < .5 || cosmic.lengthSqr() > 1.5)
			return null;
		// Rotating by the conjugate of the scene-to-cosmic rotation maps the cosmic direction back
		// into scene space.
		Vec3 direction = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(player).conjugate(), cosmic.normalize());
		return pickScene(player, direction, zoom);
	}

	public static CompoundTag pickScene(ServerPlayer player, Vec3 direction, int zoom) {
		if (!Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < .5 || direction.lengthSqr() > 1.5)
			return null;
		direction = direction.normalize();
		Vec3 eye = player.getEyePosition();
		double range = range(zoom);
		Vec3 end = eye.add(direction.scale(range));
		BlockHitResult block = OpticalRaycast.clip(player.level(), eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
		// closest is a squared distance; later searches stop at it, so nothing behind the hit
		// block is picked.
		double closest = block.getType() == HitResult.Type.MISS ? range * range : eye.distanceToSqr(block.getLocation());
		CompoundTag scan = null;
		if (block.getType() == HitResult.Type.BLOCK) {
			BlockState state = player.level().getBlockState(block.getBlockPos());
			if (VanillaScans.plant(state)) {
				scan = VanillaScans.plantScan(player, new VanillaScans.Plant(block.getBlockPos(), state, block.getLocation()));
				identify(scan, VanillaScans.plantId(state), "plant");
				DiscoveryWorlds.at(player, scan, null, block.getBlockPos());
			}
		}
		// Flora within reach replaces a plant-block scan and tightens closest to its own distance.
		FloraBlockEntity flora = FloraPicking.target(player, direction, Math.sqrt(closest));
		if (flora != null) {
			scan = flora.scan();
			identify(scan, DiscoveryData.plant(flora.genome().seed(), flora.genome().generation()), "plant");
			scan.putString("Name", flora.genome().name());
			DiscoveryWorlds.at(player, scan, null, flora.getBlockPos());
			closest = Math.min(closest, eye.distanceToSqr(flora.scenePosition()));
		}
		EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, end,
				player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1), AlienScannerItem::scannable, closest);
		if (entity != null && entity.getEntity() instanceof Player subject)
			return PlayerScans.scan(player, subject);
		if (entity != null && entity.getEntity() instanceof Mob mob) {
			if (mob instanceof ProceduralAlienEntity alien)
				return DiscoveryService.alienScan(player, alien);
			scan = VanillaScans.mobScan(player, mob);
			identify(scan, VanillaScans.mobId(mob), "mob");
			DiscoveryWorlds.at(player, scan, mob.position(), null);
			return scan;
		}
		if (scan != null)
			return scan;
		// Structures and terrain are tried only when no plant, flora or entity was found; the
		// structure tag gets its Category here.
		CompoundTag structure = EndStructureHorizon.nearby(player, false, direction, range, range);
		if (structure != null) {
			structure.putString("Category", "structure");
			return structure;
		}
		return DiscoveryService.terrain(player, true, direction, range);
	}

	private static void identify(CompoundTag scan, String id, String category) {
		scan.putString("Id", id);
		scan.putString("Category", category);
	}

	private ScopeLocalTargets() {
	}
}
