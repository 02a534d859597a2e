/*
 * Carries out the live effects of inherited traits on a procedural alien: a per-tick routine for
 * passive effects, a guardian beam and ranged attacks, a damage hook for an ink cloud, and a
 * shears interaction for wool. Cooldowns and the beam charge live in the alien's persistent data
 * under "Inherited..." keys and are compared against the level's game time, so they survive
 * saving. An effect runs only when the alien's behaviour has the matching trait.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.AlienBehaviour;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Runtime behaviors for inherited traits. */
public final class InheritedAbilities {
    /**
     * Passive traits run before the target check, so they apply even with no target; a missing or
     * unseen target then ends the call before the beam and ranged attacks.
     */
    public static void tick(ProceduralAlienEntity alien) {
        if (!(alien.level() instanceof ServerLevel level)) return;
        AlienBehaviour b = alien.behaviour();
        CompoundTag data = alien.getPersistentData();
        long time = level.getGameTime();
        LivingEntity target = alien.getTarget();

        // Refilling air every tick keeps an undead alien from drowning.
        if (b.has(AlienTraits.Trait.UNDEAD)) alien.setAirSupply(alien.getMaxAirSupply());
        // Adding the entity id to tickCount spreads the snow check over different ticks for
        // different aliens, while each still tries once per 20 ticks; the mob-griefing rule turns
        // it off.
        if (b.has(AlienTraits.Trait.SNOW_TRAIL)
                && Math.floorMod(alien.tickCount + alien.getId(), 20) == 0
                && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            // Inside a habitat, snow goes on the habitat plot for the alien's position and the
            // planet's temperature (below 273.0) decides it; outside any habitat, the alien's own
            // block and the biome's snow rule decide it.
            HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, alien.position());
            BlockPos plot = habitat == null ? alien.blockPosition()
                    : habitat.plot(habitat.source(alien.position()));
            boolean snows = habitat == null
                    ? level.getBiome(plot).value().coldEnoughToSnow(plot)
                    : StellarClimate.temperature(UniverseSavedData.get(level),
                    UniverseRegistry.entry(habitat.planet())) < 273.0D;
            BlockState snow = Blocks.SNOW.defaultBlockState();
            // Snow is placed only into loaded air that can hold a snow layer; flag 3 updates
            // neighbours and sends the change to clients.
            if (snows && level.hasChunkAt(plot) && level.getBlockState(plot).isAir() && snow.canSurvive(level, plot))
                level.setBlock(plot, snow, 3);
        }

        // The target must be alive, within 20 blocks (400 squared) and in sight; otherwise the
        // beam charge is dropped so the next beam starts from zero.
        if (target == null || !target.isAlive() || alien.distanceToSqr(target) > 400D
                || !alien.hasLineOfSight(target)) {
            data.remove("InheritedBeamTicks");
            return;
        }

        if (b.has(AlienTraits.Trait.GUARDIAN_BEAM)) {
            // The beam charges one step per tick while the target is held: particles trace it
            // every 4th step, and at step 40 it deals 5 magic damage and restarts.
            int beam = data.getInt("InheritedBeamTicks") + 1;
            data.putInt("InheritedBeamTicks", beam);
            if (beam % 4 == 0) {
                Vec3 to = target.getEyePosition().subtract(alien.getEyePosition());
                for (int step = 0; step < 12; step++) {
                    Vec3 pos = alien.getEyePosition().add(to.scale(step / 12D));
                    level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z,
                            1, 0, 0, 0, 0);
                }
            }
            if (beam >= 40) {
                target.hurt(alien.damageSources().indirectMagic(alien, alien), 5F);
                data.putInt("InheritedBeamTicks", 0);
            }
        }

        // One shared cooldown covers all ranged attacks, stored as the game time when the next
        // shot is allowed.
        if (time < data.getLong("InheritedShotAt")) return;
        Vec3 direction = target.getEyePosition().subtract(alien.getEyePosition()).normalize();
        boolean used = false;
        // At most one ranged attack fires per call, in the order arrow, fireball, then blast, so
        // an alien with several of these traits uses the first it has.
        if (b.has(AlienTraits.Trait.ARROW_SHOT)) {
            Arrow shot = new Arrow(level, alien,
                    new ItemStack(net.minecraft.world.item.Items.ARROW), null);
            shot.setPos(alien.getEyePosition());
            shot.shoot(direction.x, direction.y, direction.z, 1.6F, 3F);
            // Venom and frost bite ride on the arrow as 100-tick effects for whatever it hits.
            if (b.has(AlienTraits.Trait.VENOM))
                shot.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.POISON, 100));
            if (b.has(AlienTraits.Trait.FROST_BITE))
                shot.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 100));
            shot.pickup = net.minecraft.world.entity.projectile.AbstractArrow.Pickup.DISALLOWED;
            level.addFreshEntity(shot);
            level.playSound(null, alien.blockPosition(), SoundEvents.SKELETON_SHOOT,
                    SoundSource.HOSTILE, 1F, 1F);
            used = true;
        } else if (b.has(AlienTraits.Trait.FIREBALL)) {
            // The fireball moves along the unit direction scaled by 0.1 and spawns 0.7 blocks
            // ahead of the eyes, so it starts in front of the alien rather than inside it.
            SmallFireball shot = new SmallFireball(level, alien, direction.scale(0.1));
            shot.setPos(alien.getEyePosition().add(direction.scale(0.7)));
            level.addFreshEntity(shot);
            level.playSound(null, alien.blockPosition(), SoundEvents.BLAZE_SHOOT,
                    SoundSource.HOSTILE, 1F, 1F);
            used = true;
        } else if ((b.has(AlienTraits.Trait.WIND_BLAST)
                || b.has(AlienTraits.Trait.SONIC_BOOM)) && alien.distanceToSqr(target) < 256D) {
            // Sonic boom wins when both traits are present: 6 damage and a 0.5 push, against 2
            // damage and a 0.9 push for wind, each plus 0.2 upward.
            boolean sonic = b.has(AlienTraits.Trait.SONIC_BOOM);
            target.hurt(alien.damageSources().mobAttack(alien), sonic ? 6F : 2F);
            target.setDeltaMovement(target.getDeltaMovement()
                    .add(direction.scale(sonic ? 0.5D : 0.9D)).add(0D, 0.2D, 0D));
            target.hurtMarked = true;
            for (int step = 0; step < 16; step++) {
                Vec3 pos = alien.getEyePosition().lerp(target.getEyePosition(), step / 16D);
                level.sendParticles(sonic ? ParticleTypes.SONIC_BOOM : ParticleTypes.CLOUD,
                        pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            }
            level.playSound(null, alien.blockPosition(), sonic ? SoundEvents.WARDEN_SONIC_BOOM
                    : SoundEvents.BREEZE_SHOOT, SoundSource.HOSTILE, 1F, 1F);
            used = true;
        }
        // The 60-tick cooldown is set only when something fired, so an out-of-range blast retries
        // on the next tick.
        if (used) data.putLong("InheritedShotAt", time + 60L);
    }

    /**
     * An ink-cloud alien that is hurt releases ink and blinds a living attacker within 8 blocks
     * (64 squared) for 60 ticks, then waits 100 ticks before doing it again; a source with no
     * living entity still triggers the cloud and its cooldown.
     */
    public static void hurt(ProceduralAlienEntity alien, DamageSource source) {
        if (!(alien.level() instanceof ServerLevel level)
                || !alien.behaviour().has(AlienTraits.Trait.INK_CLOUD)
                || level.getGameTime() < alien.getPersistentData().getLong("InheritedInkAt")) return;
        alien.getPersistentData().putLong("InheritedInkAt", level.getGameTime() + 100L);
        level.sendParticles(ParticleTypes.SQUID_INK, alien.getX(),
                alien.getY() + alien.getBbHeight() * 0.5D, alien.getZ(),
                18, 0.6D, 0.6D, 0.6D, 0.02D);
        if (source.getEntity() instanceof LivingEntity attacker
                && alien.distanceToSqr(attacker) < 64D)
            attacker.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.BLINDNESS, 60));
    }

    /**
     * The client just reports success; the server drops 1 to 3 white wool (nextInt(3) gives 0 to
     * 2, plus 1), costs the shears one durability point and starts a 6000-tick regrowth wait.
     * Other cases pass so the normal interaction runs.
     */
    public static InteractionResult interact(ProceduralAlienEntity alien, Player player,
            InteractionHand hand) {
        if (!alien.behaviour().has(AlienTraits.Trait.WOOLLY)
                || !player.getItemInHand(hand).is(net.minecraft.world.item.Items.SHEARS)
                || alien.isBaby()) return InteractionResult.PASS;
        if (alien.level().isClientSide) return InteractionResult.SUCCESS;
        long time = alien.level().getGameTime();
        CompoundTag data = alien.getPersistentData();
        // While wool regrows the click is still consumed, but nothing drops.
        if (time < data.getLong("InheritedWoolAt")) return InteractionResult.CONSUME;
        alien.spawnAtLocation(new ItemStack(net.minecraft.world.item.Items.WHITE_WOOL,
                1 + alien.getRandom().nextInt(3)));
        data.putLong("InheritedWoolAt", time + 6000L);
        player.getItemInHand(hand).hurtAndBreak(1, player,
                net.minecraft.world.entity.LivingEntity.getSlotForHand(hand));
        alien.level().playSound(null, alien.blockPosition(), SoundEvents.SHEEP_SHEAR,
                SoundSource.NEUTRAL, 1F, 1F);
        return InteractionResult.CONSUME;
    }

    private InheritedAbilities() {}
}
