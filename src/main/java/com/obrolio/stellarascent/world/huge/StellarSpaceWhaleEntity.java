/*
 * Stationary, persistent space-whale mob whose orbit is described by keys in its persistent data
 * and sent to clients as a packet. orbit fixes that orbit from a player's position relative to
 * their current planet. It stores the home planet, a start tick, a unit radial axis, a tangent
 * axis, and an orbit length and radius derived from the planet's half extent. snapshot reads those
 * keys back into a StellarCreaturePacket, first writing defaults if orbit was never called.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.discovery.AlienFoods;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class StellarSpaceWhaleEntity extends PathfinderMob {
	/**
	 * Gravity and physics are off and persistence is required, so the whale neither falls nor
	 * collides, and removeWhenFarAway keeps it from despawning.
	 */
	public StellarSpaceWhaleEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		setNoGravity(true);
		noPhysics = true;
		setPersistenceRequired();
	}

	/**
	 * The mob never moves itself: speed is zero, no goals are registered and aiStep clears its
	 * motion each tick.
	 */
	public static AttributeSupplier.Builder attributes() {
		return createMobAttributes().add(Attributes.MAX_HEALTH, 800.0).add(Attributes.MOVEMENT_SPEED, 0.0)
				.add(Attributes.SCALE, 1.0);
	}

	@Override protected void registerGoals() {}

	@Override
	protected void dropCustomDeathLoot(ServerLevel level,
			DamageSource damage, boolean recentlyHit) {
		super.dropCustomDeathLoot(level, damage, recentlyHit);
		// Adds one to three giant-flesh items to the normal loot, since nextInt(3) yields 0 to 2.
		spawnAtLocation(AlienFoods.giantFlesh(this, true, 1 + random.nextInt(3)));
	}
	@Override public boolean isIgnoringBlockTriggers() { return true; }
	@Override public boolean removeWhenFarAway(double distance) { return false; }
	@Override public void aiStep() { super.aiStep(); setNoGravity(true); setDeltaMovement(Vec3.ZERO); }

	public void orbit(ServerPlayer player) {
		CompoundTag tag = getPersistentData();
		int planet = UniverseTravel.planet(player);
		UniverseRegistry.Entry spec = UniverseRegistry.entry(planet);
		// Huge worlds use the terrain half extent; compact worlds divide the body's block radius
		// by the entry's scale.
		double half = HugeWorldFormat.enabled(player.serverLevel())
				? HugeBody.terrain(spec.spec(), WorldScale.HUGE).halfExtent()
				: spec.spec().radiusBlocks() / spec.scale();
		OrbitalGravity.State state = UniverseSavedData.get(player.serverLevel())
				.bodyNow(spec.system(), spec.body(), player.serverLevel().getGameTime());
		// Vector from the planet's centre at the current game time to the player's observer
		// position.
		Vec3 rawRadial = UniverseTravel.observer(player).subtract(state.x(), state.y(), state.z());
		Vector3d normal = new Vector3d(rawRadial.x, rawRadial.y, rawRadial.z);
		// A player at the planet's centre gives no direction, so +Y is used to keep normalize from
		// producing NaN.
		if (normal.lengthSquared() < 1.0e-24) normal.set(0, 1, 0);
		normal.normalize();
		Vector3d basisA = CreatureOrbit.tangent(normal);
		tag.putInt("StellarHomePlanet", planet);
		tag.putLong("OrbitEpoch", level().getGameTime());
		tag.putDouble("OrbitAX", normal.x); tag.putDouble("OrbitAY", normal.y); tag.putDouble("OrbitAZ", normal.z);
		tag.putDouble("OrbitBX", basisA.x); tag.putDouble("OrbitBY", basisA.y); tag.putDouble("OrbitBZ", basisA.z);
		tag.putDouble("OrbitLength", half); tag.putDouble("OrbitRadius", CreatureOrbit.ringRadius(half, half));
		// Marks the keys as written so snapshot does not replace them with defaults.
		tag.putBoolean("OrbitV2", true);
	}

	public StellarCreaturePacket snapshot() {
		CompoundTag tag = getPersistentData();
		// Default orbit for a whale whose orbit was never set: axis +Y, tangent +X, half extent at
		// huge scale even on compact worlds, and planet clamped to at least 0. The defaults are
		// written back, so later snapshots reuse the same epoch.
		if (!tag.getBoolean("OrbitV2")) {
			int planet = Math.max(0, tag.getInt("StellarHomePlanet"));
			double half = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).halfExtent();
			tag.putLong("OrbitEpoch", level().getGameTime());
			tag.putDouble("OrbitAY", 1.0); tag.putDouble("OrbitBX", 1.0);
			tag.putDouble("OrbitLength", half);
			tag.putDouble("OrbitRadius", CreatureOrbit.ringRadius(half, half));
			tag.putBoolean("OrbitV2", true);
		}
		// The ring radius travels as the x component of the only entry in the list.
		return new StellarCreaturePacket(getUUID(), false, true, tag.getInt("StellarHomePlanet"),
				tag.getLong("OrbitEpoch"), new Vec3(tag.getDouble("OrbitAX"), tag.getDouble("OrbitAY"),
						tag.getDouble("OrbitAZ")),
				new Vec3(tag.getDouble("OrbitBX"), tag.getDouble("OrbitBY"), tag.getDouble("OrbitBZ")),
				tag.getDouble("OrbitLength"), List.of(new Vec3(tag.getDouble("OrbitRadius"), 0.0, 0.0)));
	}
}
