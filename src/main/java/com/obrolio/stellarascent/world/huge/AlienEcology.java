/*
 * Decides when an alien freezes under player gaze, what it may hunt, and what it does when idle:
 * fleeing attackers, picking prey, healing injured animals and tending flora. beforeMovement sets
 * the watch lock, and approach and social both do nothing while it is set. social works in
 * priority order and returns once fleeing or hunting claims the tick, so cleaning and plant care
 * only run with no target. prey is the shared target filter, also reached through alien.ecology()
 * from the hearing code.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraPicking;

import java.util.Comparator;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AlienEcology {
    private final ProceduralAlienEntity alien;

    public AlienEcology(ProceduralAlienEntity alien) {
        this.alien = alien;
    }

    /**
     * The dot is the cosine between the player's look vector and the direction to the alien, so
     * 0.72 is roughly a 44-degree half-angle cone, within 48 blocks (2304 squared).
     */
    public static boolean gaze(double dot, double distanceSquared, boolean lineOfSight) {
        return distanceSquared <= 48.0 * 48.0 && dot > 0.72 && lineOfSight;
    }

    public void beforeMovement() {
        AlienBehaviour b = alien.behaviour();
        if (!b.has(AlienTraits.Trait.WATCHED_MOVER) && !b.has(AlienTraits.Trait.UNWATCHED_MOVER)) return;
        // Runs one tick in four, offset by entity id so many aliens do not raycast on the same
        // tick; the previous lock holds in between.
        if (Math.floorMod(alien.tickCount + alien.getId(), 4) != 0) return;
        boolean watched = false;
        for (Player p : alien.level().players()) {
            if (p.isSpectator() || p == alien.getControllingPassenger()) continue;
            Vec3 d = alien.getEyePosition().subtract(p.getEyePosition());
            watched = gaze(p.getLookAngle().dot(d.normalize()), d.lengthSqr(),
                d.lengthSqr() < 48.0 * 48.0 && p.hasLineOfSight(alien));
            if (watched) break;
        }
        // WATCHED_MOVER locks while nobody looks, so it only moves when watched; UNWATCHED_MOVER
        // is the reverse, and with both traits the WATCHED_MOVER rule wins.
        alien.watchLocked(b.has(AlienTraits.Trait.WATCHED_MOVER) ? !watched : watched);
        if (alien.watchLocked()) alien.getNavigation().stop();
    }

    /**
     * Never prey outside indiscriminate mode: itself, dead entities, riders and ridden entities,
     * creative or spectator players, tamed pets and bonded aliens.
     */
    private boolean protectedAnimal(LivingEntity e) {
        return e == alien || !e.isAlive() || e.isPassenger() || e.isVehicle()
            || e instanceof Player p && (p.isCreative() || p.isSpectator())
            || e instanceof TamableAnimal pet && pet.isTame()
            || e instanceof ProceduralAlienEntity other && other.behaviour().bonded();
    }

    /**
     * Aliens sharing this one's discovery seed are spared even by an indiscriminate alien, because
     * prey checks this first.
     */
    public boolean kinProtected(LivingEntity e) {
        return alien.behaviour().has(AlienTraits.Trait.OUTSIDER_AGGRESSION)
            && e instanceof ProceduralAlienEntity other
            && alien.discoverySeed() == other.discoverySeed();
    }

    public boolean prey(LivingEntity e) {
        if (kinProtected(e)) return false;
        // Indiscriminate aliens skip the other rules, so tamed pets and riders qualify too.
        if (alien.behaviour().indiscriminate())
            return e != alien && e.isAlive() && e.isAttackable()
                && (!(e instanceof Player p) || !p.isCreative() && !p.isSpectator());
        // A bonded alien hunts nothing, and a docile one never hunts players.
        if (protectedAnimal(e) || alien.behaviour().bonded() || e instanceof Player && alien.docile()) return false;
        AlienBehaviour b = alien.behaviour();
        // Hunters spare aliens with their own genome seed, and fish hunters take other aliens only
        // if they are aquatic.
        return b.has(AlienTraits.Trait.OMNIPREDATOR)
            || b.has(AlienTraits.Trait.FISH_HUNTER) && (e instanceof AbstractFish
                || e instanceof ProceduralAlienEntity other
                && other.aquatic() && other.genomeSeed() != alien.genomeSeed())
            || b.has(AlienTraits.Trait.ALIEN_HUNTER)
                && e instanceof ProceduralAlienEntity hunted
                && hunted.genomeSeed() != alien.genomeSeed();
    }

    private void approach(Vec3 point, double speed) {
        if (alien.watchLocked()) return;
        // Flyers, and aquatic aliens in water, blend 35% per call toward a velocity of speed times
        // 0.24, e.g. speed 1.5 aims for 0.36 blocks per tick; others pathfind.
        if (alien.flying() || alien.aquatic() && alien.isInWaterOrBubble())
            alien.setDeltaMovement(alien.getDeltaMovement()
                .lerp(point.subtract(alien.position()).normalize().scale(speed * 0.24), 0.35));
        else alien.getNavigation().moveTo(point.x, point.y, point.z, speed);
    }

    public void social() {
        if (alien.isVehicle() || alien.watchLocked() || alien.hearing().blind()) return;
        AlienBehaviour b = alien.behaviour();
        // A zero-size box grown by 20 on every side, a 40-block cube centred on the alien.
        var around = new AABB(alien.position(), alien.position()).inflate(20.0);
        if (b.has(AlienTraits.Trait.PREDATOR_SHY) && !b.indiscriminate() && alien.getTarget() == null) {
            Mob enemy = alien.level().getEntitiesOfClass(Mob.class, around,
        m -> m != alien && m.getTarget() == alien).stream().min(Comparator.comparingDouble(alien::distanceToSqr)).orElse(null);
            if (enemy != null) {
                // Flees to a point 12 blocks straight away from the nearest mob targeting this
                // alien.
                approach(alien.position().add(alien.position().subtract(enemy.position()).normalize().scale(12)), 1.5);
                return;
            }
        }
        // A new target is picked only when none is set; the nearest one in line of sight wins.
        if (alien.getTarget() == null && (b.indiscriminate() || !b.bonded() && (b.has(AlienTraits.Trait.FISH_HUNTER)
            || b.has(AlienTraits.Trait.OMNIPREDATOR) || b.has(AlienTraits.Trait.ALIEN_HUNTER)))) {
            LivingEntity prey = alien.level().getEntitiesOfClass(
                LivingEntity.class, around, this::prey).stream()
                .filter(alien::hasLineOfSight).min(Comparator.comparingDouble(alien::distanceToSqr)).orElse(null);
            if (prey != null) alien.setTarget(prey);
        }
        if (alien.getTarget() != null) {
            // Only flyers and swimmers are steered here while hunting; either way the rest is
            // skipped.
            if (alien.flying() || alien.aquatic()) approach(alien.getTarget().position(), 1.4);
            return;
        }
        // Checked once per 100 ticks, so the approach is issued only on that tick; the heal needs
        // the alien already within 3 blocks.
        if (b.has(AlienTraits.Trait.CLEANER) && Math.floorMod(alien.tickCount + alien.getId(), 100) == 0) {
            Mob friend = alien.level().getEntitiesOfClass(Mob.class, around, m -> m != alien
                && m.isAlive() && m.getHealth() < m.getMaxHealth() && m.getTarget() != alien
                && (m instanceof Animal || m instanceof ProceduralAlienEntity)).stream()
                .min(Comparator.comparingDouble(alien::distanceToSqr)).orElse(null);
            if (friend != null) {
                approach(friend.position(), 0.8);
                if (alien.distanceToSqr(friend) < 9.0) {
                    friend.heal(2.0f);
                    alien.voice(AlienVoice.Action.INTERACT);
                }
            }
        }
        if (!(b.has(AlienTraits.Trait.FLORA_BROWSER) || b.has(AlienTraits.Trait.POLLINATOR)
            || b.has(AlienTraits.Trait.PLANT_WARDEN))) return;
        FloraBlockEntity plant = FloraPicking.nearest(alien.level(), alien.position(), 12.0);
        if (plant == null) return;
        Vec3 at = plant.scenePosition();
        // Beyond about 2.45 blocks (6 squared) the alien keeps walking to the plant and acts only
        // once it is close.
        if (alien.distanceToSqr(at) > 6.0) {
            approach(at, 0.8);
            return;
        }
        // An alien with several plant traits applies each one on the same tick.
        if (Math.floorMod(alien.tickCount + alien.getId(), 100) != 0) return;
        if (b.has(AlienTraits.Trait.POLLINATOR)) {
            plant.pollinate();
            alien.heal(1.0f);
            alien.voice(AlienVoice.Action.INTERACT);
        }
        if (b.has(AlienTraits.Trait.FLORA_BROWSER)
            && alien.level().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) && plant.browse(alien))
            alien.heal(3.0f);
        if (b.has(AlienTraits.Trait.PLANT_WARDEN)
            && plant.getBlockState().getValue(FloraBlock.AGE) == 3) {
            alien.heal(1.0f);
            // heals at most three nearby mobs
            int n = 0;
            // Helpers come from a 12-block cube around the plant, in the order the query returns
            // them.
            for (Mob friend : alien.level().getEntitiesOfClass(Mob.class,
                new AABB(at, at).inflate(6.0),
                m -> m != alien && m.isAlive() && m.getTarget() != alien)) {
                friend.heal(1.0f);
                if (++n == 3) break;
            }
        }
    }
}
