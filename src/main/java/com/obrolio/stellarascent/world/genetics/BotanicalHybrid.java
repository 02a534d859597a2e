/*
 * Gives aliens whose lab genome holds a "PlantGenome" compound plant behaviour. configure adds
 * alien traits derived from the plant, tick applies contact effects to entities touching the alien
 * while the plant is open, and harvest gives items on an empty-handed sneak click, then starts a
 * regrow cooldown. Each entry point re-decodes the genome through plant() and does nothing (or
 * passes) when it is absent. Both cooldowns are absolute game times kept in entity persistent
 * data.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.AlienVoice;
import com.obrolio.stellarascent.world.huge.HabitatSpawnView;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Shared plant behaviour for aliens carrying a plant genome. */
public final class BotanicalHybrid {
    /**
     * Returns null when the lab genome has no "PlantGenome" key, so every caller must check for
     * null before use.
     */
    public static FloraGenome plant(ProceduralAlienEntity alien) {
        return alien.labGenome().contains("PlantGenome") ? Genomes.flora(alien.labGenome().getCompound("PlantGenome")) : null;
    }

    /**
     * Adds to the caller's set in place, so it must be mutable; aliens without a plant genome
     * leave it untouched.
     */
    public static void configure(ProceduralAlienEntity alien, Set<AlienTraits.Trait> traits) {
        FloraGenome plant = plant(alien); if (plant == null) return;
        traits.add(AlienTraits.Trait.PHOTOSYNTHESIS);
        if (plant.has(FloraGenome.Trait.LUMINOUS)) traits.add(AlienTraits.Trait.BIOLUMINESCENCE);
        if (plant.form() == FloraGenome.Form.CANOPY || plant.form() == FloraGenome.Form.BAOBAB || plant.form() == FloraGenome.Form.BOTTLE_TREE)
            traits.add(AlienTraits.Trait.ARMOUR_PLATING);
        if (plant.has(FloraGenome.Trait.CARNIVORE)) traits.add(AlienTraits.Trait.ALIEN_HUNTER);
    }

    /**
     * Applies the effect at the default amplifier for the given number of ticks.
     */
    private static void effect(LivingEntity target, Holder<MobEffect> effect, int duration) {
        target.addEffect(new MobEffectInstance(effect, duration));
    }

    public static void tick(ProceduralAlienEntity alien) {
        // Runs on the server only, once every 10 ticks; adding the entity id staggers aliens, e.g.
        // id 7 fires when tickCount is 3, 13, 23 and so on.
        if (alien.level().isClientSide || Math.floorMod(alien.tickCount + alien.getId(), 10) != 0) return;
        FloraGenome plant = plant(alien);
        if (plant == null) return;
        // The period handed to open is 6000 ticks on the alien's native day and 18000 otherwise;
        // harvest uses the same choice.
        long period = alien.nativeDay() ? 6000L : 18000L;
        if (!plant.open(period)) return;
        int contacted = 0;
        // Growing the bounding box by 0.1 limits this to entities actually touching the alien; the
        // filter skips the alien itself, dead entities, passengers and creative or spectator
        // players.
        for (LivingEntity target : alien.level().getEntitiesOfClass(LivingEntity.class, alien.getBoundingBox().inflate(0.1),
                largest -> largest != alien && largest.isAlive() && !largest.isPassenger()
                        && !(largest instanceof Player player && (player.isCreative() || player.isSpectator())))) {
            long now = alien.level().getGameTime();
            // Per-target cooldown of 20 ticks. The key is shared by all plant aliens, so a target
            // touching two of them is hit only by the first within that second.
            if (now < target.getPersistentData().getLong("StellarFloraContactUntil")) continue;
            target.getPersistentData().putLong("StellarFloraContactUntil", now + 20L);
            if (plant.has(FloraGenome.Trait.THORNS) || plant.has(FloraGenome.Trait.CARNIVORE) || plant.has(FloraGenome.Trait.LEECHING)) {
                // Carnivores deal 5 damage, thorns or leeching alone deal 2; the alien heals only
                // when the hit actually landed.
                float damage = plant.has(FloraGenome.Trait.CARNIVORE) ? 5.0F : 2.0F;
                if (target.hurt(alien.damageSources().mobAttack(alien), damage) && plant.has(FloraGenome.Trait.LEECHING))
                    alien.heal(2.0F);
            }
            if (plant.has(FloraGenome.Trait.SOOTHING_POLLEN)) effect(target, MobEffects.REGENERATION, 80);
            if (plant.has(FloraGenome.Trait.FEATHER_LEAVES)) effect(target, MobEffects.SLOW_FALLING, 60);
            if (plant.has(FloraGenome.Trait.TOXIC_SAP)) effect(target, MobEffects.POISON, 120);
            if (plant.has(FloraGenome.Trait.STICKY)) effect(target, MobEffects.MOVEMENT_SLOWDOWN, 40);
            if (plant.has(FloraGenome.Trait.STING)) effect(target, MobEffects.WEAKNESS, 160);
            if (plant.has(FloraGenome.Trait.SPORES)) effect(target, MobEffects.BLINDNESS, 60);
            if (plant.has(FloraGenome.Trait.WITHERING)) effect(target, MobEffects.WITHER, 80);
            if (plant.has(FloraGenome.Trait.ELECTRIC)) { target.hurt(alien.damageSources().mobAttack(alien), 2.0F); effect(target, MobEffects.MOVEMENT_SLOWDOWN, 30); }
            // Adds 120 frozen ticks, capped at 120 past the freeze threshold; with a threshold of
            // 140, 100 becomes 220 and 200 becomes 260.
            if (plant.has(FloraGenome.Trait.CHILLING)) target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 120, target.getTicksFrozen() + 120));
            if (plant.has(FloraGenome.Trait.NAUSEATING)) effect(target, MobEffects.CONFUSION, 160);
            if (plant.has(FloraGenome.Trait.SAP_HUNGER)) effect(target, MobEffects.HUNGER, 160);
            if (plant.has(FloraGenome.Trait.MARKING)) effect(target, MobEffects.GLOWING, 200);
            if (plant.has(FloraGenome.Trait.LEVITATING)) effect(target, MobEffects.LEVITATION, 40);
            if (plant.has(FloraGenome.Trait.FATIGUING)) effect(target, MobEffects.DIG_SLOWDOWN, 120);
            // Restores 40 air, but only underwater and never above the maximum.
            if (plant.has(FloraGenome.Trait.AIR_POCKET) && target.isUnderWater()) target.setAirSupply(Math.min(target.getMaxAirSupply(), target.getAirSupply() + 40));
            if (plant.has(FloraGenome.Trait.POLLEN_FEAST)) effect(target, MobEffects.LUCK, 400);
            if (plant.has(FloraGenome.Trait.CUSHION_STEMS)) target.fallDistance = 0.0F;
            if (plant.has(FloraGenome.Trait.FIRE_DAMPING)) target.clearFire();
            if (plant.has(FloraGenome.Trait.CLEANSING)) {
                target.removeEffect(MobEffects.POISON); target.removeEffect(MobEffects.WEAKNESS); target.removeEffect(MobEffects.CONFUSION);
            }
            if (plant.has(FloraGenome.Trait.REPELLENT) || plant.has(FloraGenome.Trait.SPRINGY)) {
                // If both traits are present REPELLENT decides: a 0.45 push away from the alien's
                // centre; SPRINGY alone gives a 0.35 upward boost.
                Vec3 push = plant.has(FloraGenome.Trait.REPELLENT) ? target.position().subtract(alien.position()).normalize().scale(0.45) : new Vec3(0.0, 0.35, 0.0);
                // hurtMarked flags the entity so the changed motion is sent to clients.
                target.setDeltaMovement(target.getDeltaMovement().add(push)); target.hurtMarked = true;
            }
            // The alien itself glows for a second for each entity it affects.
            if (plant.has(FloraGenome.Trait.TOUCH_SENSOR)) effect(alien, MobEffects.GLOWING, 20);
            // At most 8 targets per pulse; only targets that passed the cooldown count.
            if (++contacted >= 8) break;
        }
    }

    /**
     * Requires an empty hand and sneaking, otherwise PASS lets other interactions run. The client
     * answers SUCCESS without checking anything; the server returns CONSUME whether or not items
     * are given.
     */
    public static InteractionResult harvest(ProceduralAlienEntity alien, Player player, InteractionHand hand) {
        FloraGenome plant = plant(alien); if (plant == null || !player.getItemInHand(hand).isEmpty() || !player.isShiftKeyDown())
            return InteractionResult.PASS;
        if (alien.level().isClientSide) return InteractionResult.SUCCESS;
        long now = alien.level().getGameTime();
        // Babies, closed plants and a running cooldown consume the click without giving items or
        // restarting the cooldown.
        if (alien.isBaby() || !plant.open(alien.nativeDay() ? 6000L : 18000L) || now < alien.getPersistentData().getLong("BotanicalHarvestAt"))
            return InteractionResult.CONSUME;
        if (plant.has(FloraGenome.Trait.EDIBLE)) player.getInventory().placeItemBackInInventory(FloraItems.produce(plant));
        if (plant.has(FloraGenome.Trait.MINERAL_NODULES)) player.getInventory().placeItemBackInInventory(new ItemStack(Items.BONE_MEAL, 2));
        if (plant.has(FloraGenome.Trait.AROMATIC_OIL)) player.getInventory().placeItemBackInInventory(new ItemStack(Items.HONEYCOMB));
        // The seed's low bit picks the mushroom colour: even gives red, odd gives brown.
        if (plant.has(FloraGenome.Trait.SPORE_PRINT)) player.getInventory().placeItemBackInInventory(new ItemStack((plant.seed() & 1L) == 0L ? Items.RED_MUSHROOM : Items.BROWN_MUSHROOM, 2));
        if (plant.has(FloraGenome.Trait.LANTERN_FRUIT)) player.getInventory().placeItemBackInInventory(new ItemStack(Items.GLOW_BERRIES, 2));
        if (plant.has(FloraGenome.Trait.ROOT_TUBERS)) player.getInventory().placeItemBackInInventory(new ItemStack(Items.POTATO, 2));
        if (plant.has(FloraGenome.Trait.FRUIT_CLUSTERS)) player.getInventory().placeItemBackInInventory(new ItemStack(Items.SWEET_BERRIES, 2));
        // floorMod keeps the count at 1 to 3 even for negative seeds; seed -4 gives floorMod 2, so
        // 3 seeds.
        if (plant.has(FloraGenome.Trait.SEED_PODS)) player.getInventory().placeItemBackInInventory(new ItemStack(Items.WHEAT_SEEDS, 1 + Math.floorMod(plant.seed(), 3)));
        if (plant.has(FloraGenome.Trait.FIBROUS)) player.getInventory().placeItemBackInInventory(new ItemStack(Items.STRING, 2));
        if (plant.has(FloraGenome.Trait.RESINOUS)) player.getInventory().placeItemBackInInventory(new ItemStack(Items.SLIME_BALL));
        // The cooldown starts even if no trait yielded items. Its length comes from the light
        // level at the alien, or from 15 when the level is not a ServerLevel.
        alien.getPersistentData().putLong("BotanicalHarvestAt", now + plant.regrowTicks(alien.level() instanceof ServerLevel level ? HabitatSpawnView.light(level, alien.blockPosition()) : 15));
        alien.voice(AlienVoice.Action.INTERACT);
        return InteractionResult.CONSUME;
    }

    private BotanicalHybrid() {}
}
