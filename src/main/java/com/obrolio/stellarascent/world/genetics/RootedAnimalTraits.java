/*
 * Turns a plant's inherited animal traits into game behaviour: help text, effects on creatures
 * that touch the plant, effects from eating its fruit, extra harvest drops, and milking with a
 * bucket. Every entry point reads the same AnimalInheritance from FloraGenome.animal() and tests
 * it with has(). A genome with several traits therefore gets every matching effect in one call.
 * help(), nectar() and eat() cover the same ten fruit traits, so the three must change together.
 * Milking is the only part that keeps state: the next allowed game time, stored in the block
 * entity's persistent data.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.huge.AlienTraits;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The animal phenotypes a plant retains while refusing every mobile behaviour. */
public final class RootedAnimalTraits {
    /**
     * Returns a human-readable plant reading for an inherited animal trait.
     */
    public static String help(String id) {
        // Trait ids share one case where touch() or eat() treat them as one group, so the text
        // stays in step with those groups; any id not listed gets the generic dormant-animal text.
        return switch (id) {
            case "AMPHIBIOUS" -> "Harvested fruit grants Water Breathing.";
            case "THERMAL_IMMUNITY" -> "Harvested fruit grants Fire Resistance.";
            case "SLOW_FALL" -> "Harvested fruit grants Slow Falling.";
            case "ARMOUR_PLATING", "HARDENING", "HEAVY" -> "Harvested fruit grants Resistance.";
            case "NIGHT_SIGHT" -> "Harvested fruit grants Night Vision.";
            case "REGENERATION", "PHOTOSYNTHESIS", "REGEN_SLEEP" -> "Harvested fruit grants Regeneration.";
            case "FIN_FRINGE" -> "A fringe of fin rays grows from the inherited animal crown.";
            case "EYE_STALKS" -> "Raised sensory eye stalks grow from the animal crown.";
            case "FAN_TAIL" -> "A ribbed display fan grows behind the animal crown.";
            case "LURE_FILAMENT" -> "A curved sensory filament grows from the animal crown.";
            case "PALMATE_FEET" -> "Webbed basal roots express the animal parent's toe membranes.";
            case "HOOKED_CLAWS" -> "Hooked roots anchor the plant; climbing instincts are dormant while rooted.";
            case "QUILL_MANTLE", "ANTLER_CROWN", "PETAL_CREST", "VIBRISSAE",
                    "VENT_SACS", "PADDLE_TAIL" -> "The animal crown retains this parent's connected anatomical ornament.";
            case "ALARM_MARK" -> "Contact marks visitors with Glowing for five seconds.";
            case "THORNS", "ELECTRIC" ->
                    "Defensive tissues damage creatures touching the plant.";
            case "WEBBER" -> "Silky leaves slow touching creatures; harvesting produces string.";
            case "VENOM" -> "Venom glands poison creatures touching the plant.";
            case "WITHERING" -> "Necrotic sap withers creatures touching the plant.";
            case "BIOLUMINESCENCE" -> "The mature, open plant emits light.";
            case "BLINDING", "INK_CLOUD" -> "Contact releases ink that briefly blinds the visitor.";
            case "FROST_BITE", "SNOW_TRAIL" -> "Chilled tissues freeze creatures on contact.";
            case "LEVITATING" -> "Contact lifts creatures with buoyant sap.";
            case "INCENDIARY", "FIREBALL" -> "Hot glands ignite creatures touching the plant.";
            case "HUNGER" -> "Parasitic sap causes hunger on contact.";
            case "MEDIC", "CLEANER", "PLANT_WARDEN" -> "Touching the plant restores health.";
            case "CLEANSING", "POISON_IMMUNE" -> "Touching the plant removes poison and weakness.";
            case "LEAPER", "SPRING_HIDE", "WIND_BLAST", "SHOVING_BITE" ->
                    "Springy tissues push visitors away on contact.";
            case "SPECIES_RESOURCE" -> "Harvesting mature growth yields the animal parent's inherited resource.";
            case "WOOLLY" -> "A woolly crown grows on the plant. Harvest its mature growth to collect wool.";
            case "MILKABLE" -> "Use an empty bucket on the plant to collect milk. Replenishes after one minute.";
            default -> "Inherited animal characteristic. Its genes and anatomy can pass to offspring; "
                    + "movement and animal instincts are dormant while rooted.";
        };
    }

    /** Applies the contact effects of the inherited animal traits to a touching entity. */
    public static void touch(FloraGenome genome, LivingEntity entity) {
        AnimalInheritance animal = genome.animal();
        // An empty inheritance applies nothing at all.
        if (animal.empty()) return;
        // Durations are in ticks at twenty per second, so 100 ticks is the five seconds of Glowing
        // the help text promises.
        if (animal.has(AlienTraits.Trait.ALARM_MARK)) {
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100));
        }
        if (animal.has(AlienTraits.Trait.VENOM)) {
            entity.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
        }
        if (animal.has(AlienTraits.Trait.WITHERING)) {
            entity.addEffect(new MobEffectInstance(MobEffects.WITHER, 80));
        }
        if (animal.has(AlienTraits.Trait.WEBBER)) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1));
        }
        if (animal.has(AlienTraits.Trait.THORNS) || animal.has(AlienTraits.Trait.ELECTRIC)) {
            // Thorns and electric tissue share one cactus hit of 2.0, one heart; a plant with both
            // still hurts only once per touch because the checks are joined by or.
            entity.hurt(entity.level().damageSources().cactus(), 2.0F);
        }
        if (animal.has(AlienTraits.Trait.BLINDING) || animal.has(AlienTraits.Trait.INK_CLOUD)) {
            entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60));
        }
        if (animal.has(AlienTraits.Trait.FROST_BITE) || animal.has(AlienTraits.Trait.SNOW_TRAIL)) {
            // Adds 100 frozen ticks but never more than 100 past the freeze threshold, so repeated
            // contact keeps a creature frozen without piling up; with a threshold of 140, the
            // count goes 0 to 100, then 100 to 200, then 200 caps at 240.
            entity.setTicksFrozen(Math.min(
                    entity.getTicksRequiredToFreeze() + 100,
                    entity.getTicksFrozen() + 100));
        }
        if (animal.has(AlienTraits.Trait.LEVITATING)) {
            entity.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40));
        }
        if (animal.has(AlienTraits.Trait.INCENDIARY) || animal.has(AlienTraits.Trait.FIREBALL)) {
            entity.igniteForSeconds(4.0F);
        }
        if (animal.has(AlienTraits.Trait.HUNGER)) {
            entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200));
        }
        if (animal.has(AlienTraits.Trait.MEDIC)
                || animal.has(AlienTraits.Trait.CLEANER)
                || animal.has(AlienTraits.Trait.PLANT_WARDEN)) {
            // Half a heart per touch, applied once even when several healer traits are present.
            entity.heal(1.0F);
        }
        if (animal.has(AlienTraits.Trait.CLEANSING)
                || animal.has(AlienTraits.Trait.POISON_IMMUNE)) {
            entity.removeEffect(MobEffects.POISON);
            entity.removeEffect(MobEffects.WEAKNESS);
        }
        if (animal.has(AlienTraits.Trait.LEAPER)
                || animal.has(AlienTraits.Trait.SPRING_HIDE)
                || animal.has(AlienTraits.Trait.WIND_BLAST)
                || animal.has(AlienTraits.Trait.SHOVING_BITE)) {
            // The push points away from the entity's own gravity direction from the
            // gravity-changer API, so a creature with changed gravity is pushed off its floor
            // rather than toward world up.
            Vec3 up = Vec3.atLowerCornerOf(
                    GravityChangerAPI.getGravityDirection(entity).getOpposite().getNormal());
            // The 0.3 is added to the current velocity, so an entity already moving keeps that
            // motion.
            entity.setDeltaMovement(entity.getDeltaMovement().add(up.scale(0.3)));
            // Marks the entity so the server sends the changed velocity to clients; without it a
            // player would not see the push.
            entity.hurtMarked = true;
        }
    }

    /** True when the inherited animal has a trait that grants an effect when the fruit is eaten. */
    public static boolean nectar(FloraGenome genome) {
        // Must list exactly the traits eat() checks, so true means eating applies at least one
        // effect and false means it applies none.
        return genome.animal().traits().stream().anyMatch(trait -> switch (trait) {
            case REGENERATION, REGEN_SLEEP, PHOTOSYNTHESIS, AMPHIBIOUS,
                    THERMAL_IMMUNITY, SLOW_FALL, ARMOUR_PLATING, HARDENING,
                    HEAVY, NIGHT_SIGHT -> true;
            default -> false;
        });
    }

    /** Applies the plant-consumption equivalent of an animal's inherited potion trait. */
    public static void eat(FloraGenome genome, LivingEntity entity) {
        AnimalInheritance animal = genome.animal();
        if (animal.has(AlienTraits.Trait.REGENERATION)
                || animal.has(AlienTraits.Trait.REGEN_SLEEP)
                || animal.has(AlienTraits.Trait.PHOTOSYNTHESIS)) {
            // Regeneration lasts 200 ticks (ten seconds); every other fruit effect lasts 600 ticks
            // (thirty seconds), all at amplifier zero.
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200));
        }
        if (animal.has(AlienTraits.Trait.AMPHIBIOUS)) {
            entity.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 600));
        }
        if (animal.has(AlienTraits.Trait.THERMAL_IMMUNITY)) {
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600));
        }
        if (animal.has(AlienTraits.Trait.SLOW_FALL)) {
            entity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 600));
        }
        if (animal.has(AlienTraits.Trait.ARMOUR_PLATING)
                || animal.has(AlienTraits.Trait.HARDENING)
                || animal.has(AlienTraits.Trait.HEAVY)) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600));
        }
        if (animal.has(AlienTraits.Trait.NIGHT_SIGHT)) {
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 600));
        }
    }

    /** Gives the inherited animal products to whoever harvests the root-anchored crop. */
    public static void harvest(FloraGenome genome, Player player) {
        if (genome.animal().has(AlienTraits.Trait.WOOLLY)) {
            // Each matching trait adds its own stack, so a woolly webber gives one wool and two
            // string per harvest.
            give(player, new ItemStack(Items.WHITE_WOOL));
        }
        if (genome.animal().has(AlienTraits.Trait.WEBBER)) {
            give(player, new ItemStack(Items.STRING, 2));
        }
        if (genome.animal().has(AlienTraits.Trait.SPECIES_RESOURCE)) {
            // The resource id is read from the animal DNA; a malformed id parses to null and gives
            // nothing.
            ResourceLocation key = ResourceLocation.tryParse(
                    genome.animal().dna().getString("ResourceItem"));
            if (key != null) {
                Item item = BuiltInRegistries.ITEM.get(key);
                // Unknown item ids resolve to air; not every species has a resource.
                if (item != Items.AIR) give(player, new ItemStack(item));
            }
        }
    }

    private static void give(Player player, net.minecraft.world.item.ItemStack item) {
        // A stack that does not fit in the inventory is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(item)) player.drop(item, false);
    }

    /** Fills an empty bucket with milk from a milkable plant, at most once per minute. */
    public static boolean use(FloraBlockEntity plant, Player player, InteractionHand hand,
            net.minecraft.world.item.ItemStack item) {
        // Any other item, or a plant without the milkable trait, returns false so this method does
        // not claim the interaction.
        if (!item.is(Items.BUCKET) || !plant.genome().animal().has(AlienTraits.Trait.MILKABLE)) {
            return false;
        }
        Level level = player.level();
        // Only the server acts, and only once the stored MilkAt time has passed; a plant never
        // milked has no MilkAt, which reads as 0, so it can be milked at once.
        if (!level.isClientSide && level.getGameTime() >= plant.getPersistentData().getLong("MilkAt")) {
            // createFilledResult swaps one empty bucket from the held stack for the milk bucket.
            player.setItemInHand(hand, ItemUtils.createFilledResult(item, player,
                    new net.minecraft.world.item.ItemStack(Items.MILK_BUCKET)));
            // 1200 ticks is the one-minute cooldown, counted from this milking.
            plant.getPersistentData().putLong("MilkAt", level.getGameTime() + 1200L);
            plant.changed();
            // With a null player, everyone nearby hears the sound, including the player who
            // milked.
            level.playSound(null, plant.scenePosition().x, plant.scenePosition().y,
                    plant.scenePosition().z, SoundEvents.COW_MILK, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        // True even on the client or during the cooldown, so a bucket used on a milkable plant
        // always counts as handled.
        return true;
    }

    private RootedAnimalTraits() {
    }
}
