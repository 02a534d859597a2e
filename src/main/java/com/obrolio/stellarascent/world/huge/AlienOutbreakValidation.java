/*
 * Runs one end-to-end check of alien replication, maturation, targeting and crowding rules inside
 * a live server level, stopping at the first failed expectation. It builds a temporary stone
 * platform, spawns a parent alien with overwritten DNA, and calls AlienReplication.tick and each
 * entity's ecology and behaviour helpers directly rather than waiting for ticks. Each later
 * scenario reuses the parent, its replica and a sheep created earlier, so the steps must stay in
 * this order. Every spawned entity is recorded so the finally block can discard it and clear the
 * platform even when a check throws.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.genetics.Genomes;

import java.util.ArrayList;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.Blocks;

public final class AlienOutbreakValidation {
    /**
     * Throws IllegalStateException from require on the first failed expectation; a pass only logs
     * a single info line.
     */
    public static void run(ServerLevel level) {
        // Entities added here are discarded in the finally block, so anything spawned into the
        // level must be added to keep the world unchanged after a failure.
        ArrayList<Entity> cleanup = new ArrayList<>();
        // The platform covers the 21 by 21 square from offset -10 to 10 on both axes, one block
        // below origin, and is replaced with air afterwards.
        BlockPos origin = new BlockPos(1032, 110, 1048);
        try {
            int floor = -10;
            while (floor <= 10) {
                int side = -10;
                while (side <= 10) {
                    // Flag 3 combines the neighbour-update and client-sync block flags.
                    level.setBlock(origin.offset(floor, -1, side), Blocks.STONE.defaultBlockState(), 3);
                    ++side;
                }
                ++floor;
            }
            ProceduralAlienEntity parent = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            parent.generateGenome(143L);
            CompoundTag dna = parent.extractDna();
            // Overriding the generated DNA gives a small, docile, land-bound alien whose only
            // traits are rapid replication and self defence, so later checks don't depend on the
            // seed's random traits.
            dna.putBoolean("Friendly", true);
            dna.putBoolean("Aggressive", false);
            dna.putBoolean("Aquatic", false);
            dna.putBoolean("Flying", false);
            dna.putBoolean("Nocturnal", false);
            dna.putFloat("BodyScale", 0.5f);
            dna.put("Traits", Genomes.traits(EnumSet.of(AlienTraits.Trait.RAPID_REPLICATION, AlienTraits.Trait.SELF_DEFENCE)));
            parent.applyDna(dna);
            parent.moveTo((double)origin.getX() + 0.5, origin.getY(), (double)origin.getZ() + 0.5, 0.0f, 0.0f);
            parent.getPersistentData().putBoolean("StellarCommandSpawn", true);
            AlienOutbreakValidation.require(level.addFreshEntity(parent), "parent joins");
            cleanup.add(parent);
            // Setting the cooldown to the current tick makes AlienReplication.tick skip its
            // first-sighting branch and pass its "now < AlienReplicateAt" check, so one replica is
            // attempted immediately.
            parent.getPersistentData().putLong("AlienReplicateAt", level.getGameTime());
            AlienReplication.tick(parent);
            ArrayList<ProceduralAlienEntity> children = new ArrayList<ProceduralAlienEntity>();
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof ProceduralAlienEntity child)) continue;
                // Only replicas within 16 blocks count, since 16 squared is 256.
                if (child == parent || !child.getPersistentData().getBoolean("AlienReplica") || !(child.distanceToSqr(parent) < 256.0)) continue;
                children.add(child);
            }
            cleanup.addAll(children);
            AlienOutbreakValidation.require(children.size() == 1, "one autonomous offspring, found " + children.size());
            ProceduralAlienEntity child = children.getFirst();
            AlienOutbreakValidation.require(child.isBaby() && child.extractDna().equals(parent.extractDna()), "full DNA clone born as baby");
            // The first tick pushed the cooldown 200 to 400 ticks ahead, so this second call in
            // the same game tick must return early and leave that future value in place.
            AlienReplication.tick(parent);
            AlienOutbreakValidation.require(parent.getPersistentData().getLong("AlienReplicateAt") > level.getGameTime(), "persistent reproduction cooldown");
            CompoundTag saved = new CompoundTag();
            child.addAdditionalSaveData(saved);
            AlienOutbreakValidation.require(saved.getInt("GrowthTicks") == 600, "fast maturation");
            // Setting the saved counter to 1 and reloading it means a single baseTick should
            // finish growth.
            saved.putInt("GrowthTicks", 1);
            child.readAdditionalSaveData(saved);
            child.baseTick();
            AlienOutbreakValidation.require(!child.isBaby(), "replica matures");
            Sheep sheep = EntityType.SHEEP.create(level);
            sheep.moveTo(parent.position().add(2.0, 0.0, 0.0));
            cleanup.add(sheep);
            level.addFreshEntity(sheep);
            // The parent has no hunting trait, so the sheep must not count as prey, yet the mob
            // attack below should still make it target the sheep.
            AlienOutbreakValidation.require(!parent.ecology().prey(sheep), "defender does not hunt");
            parent.hurt(level.damageSources().mobAttack(sheep), 1.0f);
            AlienOutbreakValidation.require(parent.getTarget() == sheep, "passive defender retaliates");
            CompoundTag berserkDna = dna.copy();
            berserkDna.put("Traits", Genomes.traits(EnumSet.of(AlienTraits.Trait.BERSERKER)));
            ProceduralAlienEntity berserk = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            berserk.applyDna(berserkDna);
            berserk.moveTo(parent.position().add(-3.0, 0.0, 0.0));
            // Making the sheep the berserker's keeper checks that the berserker trait overrides
            // the keeper bond as well as species kinship.
            berserk.getPersistentData().putUUID("AlienKeeper", sheep.getUUID());
            cleanup.add(berserk);
            level.addFreshEntity(berserk);
            EnumSet<AlienTraits.Trait> inherited = EnumSet.noneOf(AlienTraits.Trait.class);
            // Each index produces a different hybrid of the two genomes; over 32 of them, the
            // union of inherited traits must contain every trait of both parents.
            for (int index = 0; index < 32; ++index) {
                inherited.addAll(Genomes.traits(Genomes.hybrid(dna, berserkDna, index), AlienTraits.Trait.class));
            }
            AlienOutbreakValidation.require(inherited.containsAll(EnumSet.of(AlienTraits.Trait.RAPID_REPLICATION, AlienTraits.Trait.SELF_DEFENCE, AlienTraits.Trait.BERSERKER)), "all new genes inherit through hybridiser");
            AlienOutbreakValidation.require(berserk.ecology().prey(sheep) && berserk.ecology().prey(parent) && berserk.ecology().prey(child), "berserker targets keeper and same species despite docility");
            berserk.ecology().social();
            AlienOutbreakValidation.require(berserk.getTarget() != null, "berserker proactively hunts");
            CompoundTag outsiderDna = dna.copy();
            outsiderDna.put("Traits", Genomes.traits(EnumSet.of(AlienTraits.Trait.OUTSIDER_AGGRESSION, AlienTraits.Trait.SELF_DEFENCE)));
            ProceduralAlienEntity outsider = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            outsider.applyDna(outsiderDna);
            AlienOutbreakValidation.require(!outsider.ecology().prey(parent) && outsider.ecology().prey(sheep), "outsider aggression spares own species");
            // The outsider is never added to the level; setTarget on its own kin must be refused,
            // which leaves the target null.
            outsider.setTarget(parent);
            AlienOutbreakValidation.require(outsider.getTarget() == null, "all target paths protect kin");
            outsider.hurt(level.damageSources().mobAttack(parent), 1.0f);
            AlienOutbreakValidation.require(outsider.getTarget() == null, "self defence does not override kin protection");
            CompoundTag hybridKin = outsiderDna.copy();
            // A different Identity value makes the outsider a separate lineage, so the parent
            // becomes valid prey.
            hybridKin.putLong("Identity", 72841L);
            outsider.applyDna(hybridKin);
            AlienOutbreakValidation.require(outsider.ecology().prey(parent), "different hybrid lineage is not the parent species");
            ProceduralAlienEntity neutral = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            CompoundTag calm = dna.copy();
            calm.put("Traits", Genomes.traits(EnumSet.of(AlienTraits.Trait.SELF_DEFENCE)));
            neutral.applyDna(calm);
            // The attacker is also this alien's keeper, which must not stop self defence.
            neutral.getPersistentData().putUUID("AlienKeeper", sheep.getUUID());
            neutral.hurt(level.damageSources().mobAttack(sheep), 1.0f);
            AlienOutbreakValidation.require(neutral.getTarget() == sheep, "defence includes keeper");
            // A behaviour tick on a bonded alien must not clear the retaliation target.
            neutral.behaviour().tick();
            AlienOutbreakValidation.require(neutral.getTarget() == sheep, "retaliation survives bonded tick");
            neutral.setTarget(null);
            // Resetting the post-damage invulnerability window keeps the next hit from being
            // ignored.
            neutral.invulnerableTime = 0;
            Snowball projectile = new Snowball(level, sheep);
            // The damage comes from the snowball but is attributed to the sheep that threw it, so
            // retaliation should pick the sheep.
            neutral.hurt(level.damageSources().mobProjectile(projectile, sheep), 1.0f);
            AlienOutbreakValidation.require(neutral.getTarget() == sheep, "projectile retaliation targets shooter");
            int i = 0;
            // The 24 calm aliens form a 4 by 6 grid at offsets (i % 4, 0, i / 4), for example i =
            // 23 sits at (3, 0, 5), all within 16 blocks of the parent, which fills the 24-alien
            // local cap in AlienReplication.
            while (i < 24) {
                ProceduralAlienEntity crowd = ModEntities.PROCEDURAL_ALIEN.get().create(level);
                crowd.applyDna(calm);
                crowd.moveTo(parent.position().add(i % 4, 0.0, i / 4));
                crowd.getPersistentData().putBoolean("StellarCommandSpawn", true);
                level.addFreshEntity(crowd);
                cleanup.add(crowd);
                ++i;
            }
            int before = 0;
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof ProceduralAlienEntity)) continue;
                ++before;
            }
            // Clearing the cooldown again leaves crowding as the only rule that can block this
            // attempt; the per-tick budget still has room, because only one replica was made
            // earlier.
            parent.getPersistentData().putLong("AlienReplicateAt", level.getGameTime());
            AlienReplication.tick(parent);
            int after = 0;
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof ProceduralAlienEntity)) continue;
                ++after;
            }
            AlienOutbreakValidation.require(before == after, "crowding bounds replication");
            StellarAscent.LOGGER.info("ALIEN OUTBREAK VALIDATION PASSED: autonomous DNA clone, cooldown, rapid maturity, passive retaliation, keeper retaliation, universal aggression, crowding limit");
        }
        finally {
            // Discarding before clearing the platform keeps entities from falling once the stone
            // is removed.
            cleanup.forEach(Entity::discard);
            int floor2 = -10;
            while (floor2 <= 10) {
                int side = -10;
                while (side <= 10) {
                    level.setBlock(origin.offset(floor2, -1, side), Blocks.AIR.defaultBlockState(), 3);
                    ++side;
                }
                ++floor2;
            }
        }
    }

    /**
     * Raises an IllegalStateException carrying the given message, prefixed with "Alien outbreak:
     * ", whenever the condition is false.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("Alien outbreak: " + message);
        }
    }
}
