/*
 * Runs an in-game self-check around a live server player and throws IllegalStateException at the
 * first unmet expectation; if every check passes, it logs a single summary line. It searches
 * numeric seeds for alien genomes and planet environments that show each behaviour under test. It
 * then places fixtures near the player and calls the weather, wind, hearing, defensive-trait and
 * loot code directly, asserting on the results. Both block edits are put back to their captured
 * state, and most fixtures are discarded or killed. The player's effects, game mode, sneaking flag
 * and position are changed and reset along the way, and the poison check expects a survival player
 * standing in a loaded habitat.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.discovery.LoadedStructureScans;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.GameEventTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.VanillaGameEvent;

public final class RareEcologyValidation {
    /**
     * Every check funnels through here, so the first false condition aborts the rest of the run,
     * and its message names the property that failed.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * The sections share one player and run in a fixed order, and later checks rely on earlier
     * resets. For example, the open-air acid check needs the glass roof removed, and the
     * audible-step check needs sneaking switched back off and the wool removed.
     */
    public static void run(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);

        // A dry non-flying native must drop stale zero gravity even while its movement is locked.
        ProceduralAlienEntity gravityProbe = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        // Scans genome seeds upward from 0 and stops at the first one that is neither flying nor
        // aquatic. The probe keeps whatever genome the loop ended on.
        for (long candidate = 0; candidate < 10_000; candidate++) {
            gravityProbe.generateGenome(candidate);
            if (!gravityProbe.flying() && !gravityProbe.aquatic()) break;
        }
        gravityProbe.moveTo(player.position().add(0.0, 8.0, 0.0));
        // Gravity is switched off by hand to create stale state. The AI step is then called
        // directly, without adding the entity to the level, so the reset has to happen inside that
        // step.
        gravityProbe.setNoGravity(true);
        gravityProbe.watchLocked(true);
        gravityProbe.customServerAiStep(); // Force before normal add-time initialization.
        require(!gravityProbe.isNoGravity(), "dry non-flying alien resets stale zero gravity even when movement locked");
        require(gravityProbe.getMaxHealth() <= 100.0f, "size-based native health bounded");
        gravityProbe.discard();

        // With nothing placed in the player's line of sight, the structure scan must return null
        // rather than reporting a block nearby.
        require(LoadedStructureScans.aimedBlock(player, habitat) == null, "empty sightline must not claim nearby structures");

        // Find planets with acid rain and with strong winds.
        PlanetEnvironment acidEnvironment = null;
        PlanetEnvironment windEnvironment = null;
        // Both slots fill in one pass, and a later matching seed replaces an earlier match until
        // both are non-null. For example, acid at seed 3 and again at seed 7 with no wind yet
        // leaves the seed-7 environment.
        for (long candidate = 0; candidate < 10_000 && (acidEnvironment == null || windEnvironment == null); candidate++) {
            PlanetEnvironment candidateEnvironment = environment(candidate, 1.0);
            if (PlanetWeather.traits(candidateEnvironment).acidRain()) acidEnvironment = candidateEnvironment;
            if (PlanetWeather.traits(candidateEnvironment).strongWinds()) windEnvironment = candidateEnvironment;
        }
        PlanetWeather.State acid = null;
        double windGameTime = 0.0;
        // Steps the weather clock in 100-tick increments up to 300,000 and keeps the first sample
        // whose acid level is above 0.2.
        for (int tick = 0; tick < 300_000; tick += 100) {
            PlanetWeather.State candidate = PlanetWeather.sample(acidEnvironment, 288.0,
                88_487.0, 88_487.0, 0.0, 0.0, 0.0, 0.8, true, tick);
            if (candidate.acid() > 0.2) { acid = candidate; break; }
        }
        require(acid != null, "acid front exists");

        // The roof cell is three blocks above the eye in habitat coordinates, and plot maps it to
        // the level position that is actually edited.
        BlockPos playerCell = habitat.source(player.getEyePosition());
        BlockPos local = playerCell.above(3);
        BlockPos cell = habitat.plot(local);
        require(habitat.loaded(local), "loaded roof fixture");
        // The exact prior state is captured so the glass can be reverted to whatever was there
        // before.
        BlockState exactRollback = level.getBlockState(cell);
        level.setBlock(cell, Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS);
        require(!HugeWeather.rainExposed(level, habitat, player.getEyePosition()), "glass roof shelters acid rain");
        HugeWeather.applyAcid(player, acid, false);
        require(!player.hasEffect(MobEffects.POISON), "sheltered player remains safe");
        // The roof has to be restored before the exposure check, otherwise the glass would still
        // shelter the eye.
        level.setBlock(cell, exactRollback, Block.UPDATE_CLIENTS);
        require(HugeWeather.rainExposed(level, habitat, player.getEyePosition()), "open air receives rain");
        HugeWeather.applyAcid(player, acid, true);
        require(player.hasEffect(MobEffects.POISON), "exposed survival player poisoned");
        // Clearing the poison means the creative check can only pass if applyAcid itself spared
        // the creative player.
        player.removeEffect(MobEffects.POISON);
        player.setGameMode(GameType.CREATIVE);
        HugeWeather.applyAcid(player, acid, true);
        require(!player.hasEffect(MobEffects.POISON), "creative weather immunity");
        player.setGameMode(GameType.SURVIVAL);

        HugeShipPhysics.Frame gusty = new HugeShipPhysics.Frame(habitat.id(), habitat.planet(),
            habitat.frame(), null, 0.0, Vec3.ZERO, Vec3.ZERO, 1.0, 1.0, windEnvironment,
            288.0, Vec3.ZERO);
        Vec3 gust = Vec3.ZERO;
        // Mirrors the acid search: the first step whose squared acceleration exceeds 0.01 (a
        // length above 0.1) fixes windGameTime for the comparisons that follow.
        for (int tick = 0; tick < 300_000; tick += 100) {
            gust = HugeShipPhysics.windAcceleration(gusty, player.position(), Vec3.ZERO,
                100.0, 1_000.0, tick);
            if (gust.lengthSqr() > 1.0e-2) { windGameTime = tick; break; }
        }
        // If no step qualified, gust keeps the last sampled value and this check fails. The upper
        // bound is 6 plus a tolerance of 0.001.
        require(gust.lengthSqr() > 1.0e-2 && gust.length() <= 6.001,
            "gust acceleration is nonzero and bounded");
        // Position, time and the first numeric argument are unchanged and only the last value
        // rises from 1,000 to 100,000, so any drop in length comes from that argument alone.
        Vec3 heavy = HugeShipPhysics.windAcceleration(gusty, player.position(), Vec3.ZERO,
            100.0, 100_000.0, windGameTime);
        require(heavy.length() < gust.length(), "heavy spacecraft resist gusts");
        // Same seed as the windy planet but with atmosphere 0.0, so only the atmosphere differs,
        // and the force must be exactly zero.
        HugeShipPhysics.Frame airless = new HugeShipPhysics.Frame(habitat.id(), habitat.planet(),
            habitat.frame(), null, 0.0, Vec3.ZERO, Vec3.ZERO, 1.0, 1.0,
            environment(windEnvironment.seed(), 0.0), 288.0, Vec3.ZERO);
        require(HugeShipPhysics.windAcceleration(airless, player.position(), Vec3.ZERO,
                100.0, 1_000.0, windGameTime).lengthSqr() == 0.0,
            "no wind force in vacuum");

        // Hearing is a persistent remembered-source interaction, not a repeating proximity poll.
        ProceduralAlienEntity hearingAlien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        long blindCandidate = 0;
        // The loop variable lives outside the loop because the matching seed is reused below to
        // look up the species item in the registry.
        for (; blindCandidate < 100_000L; blindCandidate++) {
            hearingAlien.generateGenome(blindCandidate);
            if (hearingAlien.hearing().blind() && !hearingAlien.docile()) break;
        }
        // With AI and gravity off, the fixture stays exactly five blocks along z from the player,
        // which keeps the hearing geometry fixed across the three step events.
        hearingAlien.setNoAi(true);
        hearingAlien.setNoGravity(true);
        hearingAlien.moveTo(player.position().add(0.0, 0.0, 5.0));
        hearingAlien.getPersistentData().putBoolean("StellarCommandSpawn", true);
        require(level.addFreshEntity(hearingAlien), "hearing fixture spawned");
        // Asking a blind, non-docile alien to target a visible player who has made no sound must
        // leave it with no target.
        hearingAlien.setTarget(player);
        require(hearingAlien.getTarget() == null, "blind species cannot select silent visible player");

        player.setShiftKeyDown(true);
        AlienHearing.sound(new VanillaGameEvent(level, GameEvent.STEP, player.position(),
                GameEvent.Context.of(player)));
        require(!hearingAlien.hearing().recognizes(player), "sneaking footstep ignored");
        player.setShiftKeyDown(false);

        // The wool goes in the cell halfway between the player's feet and the alien's eye, on the
        // straight path the step sound would travel.
        BlockPos woolSource = habitat.source(player.position().lerp(hearingAlien.getEyePosition(), 0.5));
        BlockPos wool = habitat.plot(woolSource);
        require(habitat.loaded(woolSource), "wool fixture loaded");
        BlockState previousWool = level.getBlockState(wool);
        level.setBlock(wool, Blocks.WHITE_WOOL.defaultBlockState(), Block.UPDATE_CLIENTS);
        AlienHearing.sound(new VanillaGameEvent(level, GameEvent.STEP, player.position(),
                GameEvent.Context.of(player)));
        require(!hearingAlien.hearing().recognizes(player), "native planetary wool blocks sound");
        // The previous state is restored so the final step in this group is heard with nothing in
        // between.
        level.setBlock(wool, previousWool, Block.UPDATE_CLIENTS);

        AlienHearing.sound(new VanillaGameEvent(level, GameEvent.STEP, player.position(),
                GameEvent.Context.of(player)));
        // The failure message records each condition that could make the step inaudible, such as
        // sneaking, creative mode, the vibration tag and the containing sub-level.
        require(hearingAlien.hearing().recognizes(player), "audible step heard: player=" + player.position()
                + " alien=" + hearingAlien.position()
                + " blind=" + hearingAlien.hearing().blind()
                + " sneaking=" + player.isSteppingCarefully()
                + " creative=" + player.isCreative()
                + " candidates=" + level.getEntitiesOfClass(ProceduralAlienEntity.class,
                        player.getBoundingBox().inflate(32.0)).size()
                + " stepTag=" + GameEvent.STEP.is(GameEventTags.VIBRATIONS)
                + " owner=" + Sable.HELPER.getContaining(level, player.blockPosition()));
        // The remembered source is the fixed emitter; the player's remembered body is deliberately
        // not continuously queried, so sudden displacement alone does not leak new information.
        Vec3 unheardMove = player.position();
        // Moving four blocks along x without emitting any event must not change what the alien
        // recognizes.
        player.setPos(unheardMove.add(4.0, 0.0, 0.0));
        require(!hearingAlien.hearing().recognizes(player), "silent movement does not update remembered sound");
        player.setPos(unheardMove);
        hearingAlien.discard();

        // Behavioral traits are observable outcomes rather than names in a genome table.
        for (AlienTraits.Trait trait : new AlienTraits.Trait[] {
            AlienTraits.Trait.SPORE_DEFENCE,
            AlienTraits.Trait.STARTLE_CAMOUFLAGE,
            AlienTraits.Trait.SPRING_HIDE
        }) {
            // Each trait gets a fresh alien whose genome is the first seed carrying that trait.
            // Scale is forced to 1.0 so body size does not skew the response.
            ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            for (long candidate = 0; candidate < 100_000L; candidate++) {
                alien.generateGenome(candidate);
                if (alien.behaviour().has(trait)) break;
            }
            alien.getAttribute(Attributes.SCALE).setBaseValue(1.0);
            alien.moveTo(player.position().add(12.0, 0.0, 0.0));
            alien.setOnGround(true);
            // The cow stands one block along +x from the alien, so an escape away from it must
            // have negative x velocity.
            Cow attacker = EntityType.COW.create(level);
            attacker.moveTo(alien.position().add(1.0, 0.0, 0.0));
            attacker.getPersistentData().putBoolean("StellarCommandSpawn", true);
            require(level.addFreshEntity(attacker), "defence fixture spawned");
            // The behaviour handler is invoked directly with a mob-attack source naming the cow,
            // so the alien never needs to be added to the level.
            alien.behaviour().hurt(alien.damageSources().mobAttack(attacker));
            if (trait == AlienTraits.Trait.SPORE_DEFENCE)
                require(attacker.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "defensive spores actually slow nearby creatures");
            if (trait == AlienTraits.Trait.STARTLE_CAMOUFLAGE)
                require(alien.hasEffect(MobEffects.INVISIBILITY), "startle invisibility effect");
            // The leap must be upward faster than 0.3 and point toward -x, away from the cow.
            if (trait == AlienTraits.Trait.SPRING_HIDE)
                require(alien.getDeltaMovement().y > 0.3 && alien.getDeltaMovement().x < 0.0,
                    "spring escape moves away from attacker");
            attacker.discard();
            alien.discard();
        }

        // Looks up the item for the blind seed, round-trips the registry through NBT, and requires
        // the reloaded copy to return the identical Item instance for that seed.
        SpeciesResources registry = SpeciesResources.get(level);
        Item speciesItem = registry.item(level, blindCandidate);
        CompoundTag speciesSave = registry.save(new CompoundTag(), level.registryAccess());
        SpeciesResources reloaded = SpeciesResources.load(speciesSave, level.registryAccess());
        require(reloaded.item(level, blindCandidate) == speciesItem, "species drop survives save/load");

        int deaths = 0;
        // Stops after two deaths. Seeds without the species-resource trait are skipped before
        // anything is spawned.
        for (long candidate = 0; candidate < 20_000L && deaths < 2; candidate++) {
            ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            alien.generateGenome(candidate);
            if (!alien.behaviour().has(AlienTraits.Trait.SPECIES_RESOURCE)) continue;
            Vec3 deathPosition = player.position().add(8.0, 0.0, 0.0);
            alien.moveTo(deathPosition);
            alien.setNoAi(true);
            alien.setNoGravity(true);
            alien.getPersistentData().putBoolean("StellarCommandSpawn", true);
            require(level.addFreshEntity(alien), "loot fixture spawned");
            // The expected drop comes from the same registry and seed as the genome and is fetched
            // before the kill.
            Item expected = registry.item(level, candidate);
            // A kill source with Float.MAX_VALUE damage ends the entity in one call. Drops are
            // then searched within 3 blocks of the death point.
            alien.hurt(alien.damageSources().genericKill(), Float.MAX_VALUE);
            require(!level.getEntitiesOfClass(ItemEntity.class,
                new AABB(deathPosition, deathPosition).inflate(3.0),
                item -> item.getItem().is(expected)).isEmpty(), "actual death creates inherited resource");
            deaths++;
        }
        require(deaths == 2, "resource deaths checked");

        StellarAscent.LOGGER.info("RARE ECOLOGY PASSED: glass shelter, acid Poison and creative immunity; " +
            "gust/mass/vacuum physics; silent/sneaking/wool/audible hearing; spores/camouflage/leap responses; " +
            "persistent species loot and real death drops");
    }

    /**
     * Builds a rolling, temperate planet that varies only by seed and atmosphere. Atmosphere 1.0
     * is used for the weather search and 0.0 for the vacuum frame.
     */
    private static PlanetEnvironment environment(long seed, double atmosphere) {
        return new PlanetEnvironment(seed, PlanetEnvironment.Shape.ROLLING, PlanetEnvironment.Geology.TEMPERATE,
            PlanetEnvironment.Fauna.BALANCED, false, "plains", 1.2, 3.0, 0.3, 33.0, atmosphere, 1.0);
    }

    private RareEcologyValidation() {}
}
