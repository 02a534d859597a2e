/*
 * Runs a staged spawn check on each server tick, but only when the system property
 * stellarascent.hugeClientAlienSpawns is true. It moves the first overworld player to a planet
 * whose environment allows native creature aliens and waits for aliens to spawn there on their
 * own. It then checks that an ordinary zombie is refused there, checks the alien population
 * against a cap, and holds one alien still to confirm it survives and keeps ticking. Stages
 * advance 0 → 1 → 2 → 4, and ticks is reset to 0 on arrival and after the first sighting, so each
 * phase times itself. The outcome is published through the volatile static fields, and any
 * throwable ends the run in failure.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.PlanetEcology;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class AlienSpawnValidation {
	/**
	 * Set once the observed alien survives the sample; from then on tick returns immediately.
	 */
	public static volatile boolean passed;
	public static volatile int entityId = -1;
	public static volatile Vec3 finalPosition;
	/**
	 * The first throwable from any stage, including the asynchronous portal callbacks; once set,
	 * no further ticks run.
	 */
	public static volatile Throwable failure;
	/**
	 * Tick counter for the current phase; it is reset on arrival and after the sighting, so the
	 * 1800-tick limit applies to each phase separately.
	 */
	private static int ticks;
	private static int stage;
	private static int planet;
	private static BlockPos site;
	private static ProceduralAlienEntity alien;
	private AlienSpawnValidation() {}
	@SubscribeEvent public static void tick(ServerTickEvent.Post event) {
		// Stops after a pass or a failure, so the check runs at most once per server run.
		if (!Boolean.getBoolean("stellarascent.hugeClientAlienSpawns") || passed || failure != null) return;
		try {
			ServerLevel level = event.getServer().overworld(); if (level.players().isEmpty()) return;
			ServerPlayer p = level.players().getFirst(); ticks++;
			// Caps the wait for the asynchronous arrival in stages 0 and 1, where ticks is never
			// reset.
			if (ticks > 1800) throw new IllegalStateException("Alien spawn fixture timed out at " + stage);
			if (stage == 0 && ticks > 80 && HugeWorldRuntime.habitat(p) != null) {
				UniverseSavedData data=UniverseSavedData.get(level);
				// Takes the first registry entry with a non-zero planet id whose environment
				// allows CREATURE aliens; if none matches, orElseThrow throws and the catch
				// records the failure.
				planet=UniverseRegistry.entries().stream().filter(e->e.planet()!=0&&PlanetEcology.nativeAliensAllowed(PlanetEnvironment.of(e.spec()),MobCategory.CREATURE)).mapToInt(UniverseRegistry.Entry::planet).findFirst().orElseThrow();
				StellarAscent.LOGGER.info("SOL6 ECOLOGY: seed={} profile={} temperature={} allowed={}",data.seed(),PlanetEnvironment.of(UniverseRegistry.entry(planet).spec()),StellarClimate.temperature(data,UniverseRegistry.entry(planet)),HugeEcology.allowed(planet,MobCategory.CREATURE,StellarClimate.temperature(data,UniverseRegistry.entry(planet))));
				p.setGameMode(GameType.CREATIVE);
				// Stage 1 is set before the asynchronous request so this branch cannot start a
				// second trip; stage 1 has no branch of its own and waits for the arrival
				// callback.
				stage = 1;
				// The ordinary portal runtime supplies the destination.
				HugeWorldRuntime.portalSite(p, planet, com.obrolio.stellarascent.world.huge.CubeSurface.Face.TOP, 0L, 0L, false)
					.thenAccept(pt -> p.server.execute(() -> { try { HugeWorldRuntime.portalArrival(p, planet, pt, arrival -> { stage = 2; ticks = 0; }); } catch (Throwable t) { failure = t; } }))
					.exceptionally(t -> { failure = t; return null; });
				return;
			}
			HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
			// Every later stage needs the player to be standing in a habitat of the chosen planet.
			if (h == null || h.planet() != planet) return;
			// Gives spawning 100 ticks after arrival before searching a 128-block box around the
			// player.
			if (stage == 2 && ticks > 100) {
				// Wait for naturally spawned aliens near the player.
				List<ProceduralAlienEntity> residents = level.getEntitiesOfClass(ProceduralAlienEntity.class, p.getBoundingBox().inflate(128.0));
				if(ticks%100==0)StellarAscent.LOGGER.info("SOL6 NATURAL WAIT: ticks={} source={} residents={} failures={}",ticks,h.source(p.position()),residents.size(),com.obrolio.stellarascent.world.huge.HugeEcology.spawnDiagnostics);
				if (!residents.isEmpty()) {
					alien=residents.getFirst();
					entityId=alien.getId();
					// An ordinary zombie must be rejected on an alien planet.
					var mob=new Zombie(EntityType.ZOMBIE,level);
					mob.moveTo(alien.position());
					// addFreshEntity returning true means the zombie was accepted, which counts as
					// a failure.
					if(level.addFreshEntity(mob))throw new IllegalStateException("Ordinary surface monster was accepted on alien planet");
					StellarAscent.LOGGER.info("ALIEN PLANET MONSTER FILTER PASSED; natural population={} no terrain edits or direct spawn calls",residents.size());
					stage=4;
					ticks=0;
				}
				// After a sighting, ticks is reset to 0, so this 900-tick limit only fires while
				// no alien has been found.
				if (ticks > 900) throw new IllegalStateException("No natural Sol-6 aliens: " + com.obrolio.stellarascent.world.huge.HugeEcology.spawnDiagnostics);
			}
			// For the first 400 ticks after the sighting, fails if the habitat holds more than 6
			// procedural aliens.
			if (stage == 4 && ticks < 400) {
				if (ticks % 100 == 0) StellarAscent.LOGGER.info("ALIEN POPULATION CHECK: residents={} tickMs={}", com.obrolio.stellarascent.world.huge.HugeEcology.residents(h).size(), event.getServer().getCurrentSmoothedTickTime());
				if (com.obrolio.stellarascent.world.huge.HugeEcology.residents(h).stream().filter(m -> m instanceof ProceduralAlienEntity).count() > 6)
					throw new IllegalStateException("Natural population exceeded bounded habitat cap");
				return;
			}
			// Freeze the observed alien for a short survival sample.
			if (stage == 4 && ticks <= 460) { alien.setNoAi(true); alien.setNoGravity(true); alien.setDeltaMovement(Vec3.ZERO); alien.setPos(alien.getX(), alien.getY() + 0.1, alien.getZ()); }
			if (stage == 4 && ticks > 460) {
				// tickCount below 40 would mean the entity was replaced or reset, not the same one
				// that kept ticking.
				if (alien.isRemoved() || !alien.isAlive() || alien.tickCount < 40) throw new IllegalStateException("Natural alien did not stay alive and tick: removed=" + alien.isRemoved() + " health=" + alien.getHealth() + " age=" + alien.tickCount);
				finalPosition=alien.position();passed=true;StellarAscent.LOGGER.info("ALIEN SPAWN PASSED: planet={} name={} genome={} age={}",planet,UniverseRegistry.entry(planet).spec().name(),alien.genomeSeed(), alien.tickCount);
			}
		} catch (Throwable t) { failure = t; }
	}
}
