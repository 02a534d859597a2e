/*
 * Static test routines that check cabin forces and collision on a test ship. `fastDrop` checks
 * that the resident solid-block iterator returns only non-air cells, then times one very fast
 * collision query and one full item tick. `start`/`finish` and `startSpin`/`finishSpin` spawn an
 * iron item and an AI-less pig, record their ship-local starting points, and later check how far
 * they moved. `client` runs on the client side to confirm the cargo is visible and to check one
 * zero-gravity particle. `start` must run before `client`, `finish` or `finishSpin`, because all
 * of them read the entities and starting points it stores.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.CabinParticleForces;
import com.obrolio.stellarascent.client.HugeShipFrames;
import com.obrolio.stellarascent.client.NativeMotionClock;
import com.obrolio.stellarascent.mixin.CabinParticleAccess;
import com.obrolio.stellarascent.physics.CabinEntityForces;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.particle.ParticleExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Exercises cabin forces on a loose item, a mob and a particle inside a test ship. */
public final class LooseCabinValidation
{
	/**
	 * Server-side entities and their ship-local starting positions, shared between each
	 * start/finish pair.
	 */
	private static ItemEntity item;
	private static Pig mob;
	private static Vec3 itemStart;
	private static Vec3 mobStart;
	/**
	 * These are written by the server-side routines and read or set in `client`, which is why they
	 * are volatile.
	 */
	private static volatile UUID shipId;
	private static volatile BlockPos centre;
	private static volatile boolean particleTested;
	private static volatile boolean cargoSeen;
	private static ServerSubLevel testedShip;
	/**
	 * Unit vectors of the rotating-cabin force at each starting point, used to measure outward
	 * travel.
	 */
	private static Vec3 spinItem;
	private static Vec3 spinMob;

	public static boolean ready()
	{
		// True only after the client has seen both occupants and finished the particle check.
		return cargoSeen && particleTested;
	}

	public static void fastDrop(ServerSubLevel ship, BlockPos at)
	{
		ServerLevel level = ship.getLevel();
		Vec3 point = ship.logicalPose().transformPosition(Vec3.atCenterOf(at));
		ItemEntity drop = new ItemEntity(level, point.x, point.y, point.z, new ItemStack(Items.IRON_INGOT));
		// With gravity off, only the imposed motion and collision can move the drop.
		drop.setNoGravity(true);
		level.addFreshEntity(drop);
		// The maximum pickup delay keeps the item from being collected during the test.
		drop.setPickUpDelay(Short.MAX_VALUE);
		((EntityMovementExtension)drop).sable$setTrackingSubLevel(ship);
		BoundingBox3ic bounds = ship.getPlot().getBoundingBox();
		int solids = 0;
		// Every cell returned inside the plot bounds must be non-air, and at least 100 are
		// required for the test hull.
		for(BlockPos block : NativeCollisionBlocks.resident(ship,
				new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
				new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ())))
		{
			if(level.getBlockState(block).isAir())
			{
				throw new IllegalStateException("Native solid iterator returned an empty cell");
			}
			solids++;
		}
		if(solids < 100)
		{
			throw new IllegalStateException("Native solid iterator omitted the test hull: " + solids);
		}
		// A very large per-tick motion that stresses the collision sweep.
		Vec3 motion = new Vec3(2000, 1600, 1800);
		drop.setDeltaMovement(motion);
		long began = System.nanoTime();
		SubLevelEntityCollision.CollisionInfo collision = SubLevelEntityCollision.collide(
				drop, motion, Vec3.ZERO, new LevelReusedVectors());
		double elapsed = (System.nanoTime() - began) / 1_000_000.0;
		// Fails if one collision query takes over 500 ms or yields a non-finite motion.
		if(elapsed > 500 || !Double.isFinite(collision.motion.lengthSqr()))
		{
			throw new IllegalStateException("Fast dropped-block collision stalled: " + elapsed + " ms");
		}
		// The motion is set again so the full tick starts from the same velocity that was measured
		// above.
		drop.setDeltaMovement(motion);
		began = System.nanoTime();
		drop.tick();
		double fullElapsed = (System.nanoTime() - began) / 1_000_000.0;
		// The full tick gets a 1000 ms budget and must leave the item alive at a finite position.
		if(fullElapsed > 1_000 || !Double.isFinite(drop.position().lengthSqr()) || drop.isRemoved())
		{
			throw new IllegalStateException("Full dropped-block tick stalled: " + fullElapsed + " ms");
		}
		drop.discard();
		StellarAscent.LOGGER.info(
				"FAST DROPPED BLOCK PASSED: native collision in {} ms, full moving item tick in {} ms, {} hull solids retained",
				elapsed, fullElapsed, solids);
	}

	public static void start(ServerSubLevel ship, BlockPos at)
	{
		// Only cargoSeen is reset, so the particle check runs once across all starts.
		cargoSeen = false;
		testedShip = ship;
		shipId = ship.getUniqueId();
		centre = at;
		ServerLevel level = ship.getLevel();
		item = new ItemEntity(level, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 1,
				new ItemStack(Items.IRON_INGOT));
		item.setDeltaMovement(Vec3.ZERO);
		item.setPickUpDelay(Short.MAX_VALUE);
		level.addFreshEntity(item);
		itemStart = item.position();
		// Overriding registerGoals with an empty body leaves the pig with no AI goals, so only
		// physics and cabin forces move it.
		mob = new Pig(EntityType.PIG, level)
		{
			@Override
			protected void registerGoals()
			{
			}
		};
		mob.setInvulnerable(true);
		mob.setPos(at.getX() + 1, at.getY(), at.getZ());
		level.addFreshEntity(mob);
		// Positions are stored in ship-local space so that later deltas exclude the ship's own
		// motion.
		mobStart = ship.logicalPose().transformPositionInverse(mob.position());
		itemStart = ship.logicalPose().transformPositionInverse(item.position());
		Vector3d velocity = RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d());
		// Both occupants start with the body's linear velocity scaled by 0.05.
		item.setDeltaMovement(new Vec3(velocity.x, velocity.y, velocity.z).scale(0.05));
		mob.setDeltaMovement(item.getDeltaMovement());
		StellarAscent.LOGGER.info("LOOSE START local={} / {} interior={} / {} alive={} / {}",
				itemStart, mobStart, ShipCabin.interior(ship, itemStart), ShipCabin.interior(ship, mobStart),
				item.isRemoved(), mob.isRemoved());
	}

	public static void finish()
	{
		// The deltas are taken in ship space, so they show motion relative to the hull.
		Vec3 itemDelta = testedShip.logicalPose().transformPositionInverse(item.position()).subtract(itemStart);
		Vec3 mobDelta = testedShip.logicalPose().transformPositionInverse(mob.position()).subtract(mobStart);
		StellarAscent.LOGGER.info("LOOSE END ticks={} / {} active={} / {} removed={} / {} world={} / {}",
				item.tickCount, mob.tickCount, CabinEntityForces.active(item), CabinEntityForces.active(mob),
				item.getRemovalReason(), mob.getRemovalReason(), item.position(), mob.position());
		// Checks run in order: client visibility, still inside the cabin, rearward motion, then
		// the particle result.
		if(!cargoSeen)
		{
			throw new IllegalStateException("Cabin cargo was not visible to the client");
		}
		if(!ShipCabin.inside(testedShip, testedShip.logicalPose().transformPositionInverse(item.position()))
				|| !ShipCabin.inside(testedShip, testedShip.logicalPose().transformPositionInverse(mob.position())))
		{
			throw new IllegalStateException("Loose occupants escaped sealed hull: " + itemDelta + " / " + mobDelta);
		}
		// Both occupants must have moved at least 0.1 toward negative x in ship space. For
		// example, an x delta of -0.05 fails.
		if(itemDelta.x > -0.1 || mobDelta.x > -0.1)
		{
			throw new IllegalStateException("Cabin acceleration failed for loose occupants: item="
					+ itemDelta + " mob=" + mobDelta);
		}
		if(!particleTested)
		{
			throw new IllegalStateException("Cabin particle check not reached");
		}
		StellarAscent.LOGGER.info("LOOSE CABIN FORCES PASSED: item={} mob={} and zero-gravity particle accelerated rearward",
				itemDelta, mobDelta);
		item.discard();
		mob.discard();
	}

	public static void startSpin(ServerSubLevel ship, BlockPos at)
	{
		start(ship, at);
		// Each entity gets the ship's velocity at its own local point, so rotation gives the item
		// and the pig different starting velocities.
		for(Entity e : new Entity[]{item, mob})
		{
			Vec3 point = ship.logicalPose().transformPositionInverse(e.position());
			Vector3d v = Sable.HELPER.getVelocity(e.level(), ship, new Vector3d(point.x, point.y, point.z), new Vector3d());
			e.setDeltaMovement(new Vec3(v.x, v.y, v.z).scale(0.05));
		}
		// Normalised so the dot products below measure displacement along the force direction.
		spinItem = RotatingCabin.force(ship, itemStart).normalize();
		spinMob = RotatingCabin.force(ship, mobStart).normalize();
	}

	public static void finishSpin()
	{
		Vec3 a = testedShip.logicalPose().transformPositionInverse(item.position()).subtract(itemStart);
		Vec3 b = testedShip.logicalPose().transformPositionInverse(mob.position()).subtract(mobStart);
		// Each occupant must have moved at least 0.05 along its outward force direction.
		if(a.dot(spinItem) < 0.05 || b.dot(spinMob) < 0.05)
		{
			throw new IllegalStateException("Loose spin response failed: " + a + " / " + b);
		}
		StellarAscent.LOGGER.info("LOOSE SPIN PASSED: item outward={} mob outward={}",
				a.dot(spinItem), b.dot(spinMob));
		item.discard();
		mob.discard();
	}

	public static void client(Minecraft mc)
	{
		// Cargo counts as seen once both server entity ids resolve in the client level.
		if(item != null && mob != null && mc.level.getEntity(item.getId()) != null
				&& mc.level.getEntity(mob.getId()) != null)
		{
			cargoSeen = true;
		}
		// Nothing else happens before start or after the particle check has passed.
		if(shipId == null || particleTested)
		{
			return;
		}
		SubLevel ship = SubLevelContainer.getContainer(mc.level).getSubLevel(shipId);
		if(!(ship instanceof ClientSubLevel body))
		{
			return;
		}
		HugeShipFrames.Forces sample = HugeShipFrames.forces(shipId, NativeMotionClock.current());
		// Waits for a proper force sample with an acceleration magnitude of at least 3.0.
		if(sample == null || !sample.proper() || sample.acceleration().length() < 3.0)
		{
			return;
		}
		Vec3 point = Vec3.atCenterOf(centre);
		Particle particle = mc.particleEngine.createParticle(ParticleTypes.END_ROD, point.x, point.y, point.z, 0, 0, 0);
		if(particle == null)
		{
			throw new IllegalStateException("No test particle");
		}
		((ParticleExtension)particle).sable$setTrackingSubLevel(body, point);
		CabinParticleAccess data = (CabinParticleAccess)particle;
		// Velocity and gravity are zeroed so any velocity after the tick can only come from cabin
		// forces.
		data.stellarDX(0);
		data.stellarDY(0);
		data.stellarDZ(0);
		data.stellarGravity(0);
		CabinParticleForces.tick(particle);
		// The particle must reach an x velocity below -0.005.
		if(data.stellarDX() > -0.005)
		{
			throw new IllegalStateException("Gravity-free particle ignored hull acceleration: " + data.stellarDX());
		}
		particle.remove();
		// The flag is set only after the checks pass, so a failed check throws and leaves it
		// unset.
		particleTested = true;
	}
}
