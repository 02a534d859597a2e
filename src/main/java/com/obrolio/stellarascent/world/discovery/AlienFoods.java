/*
 * Builds and consumes procedural food. Flesh from giant creatures or procedural aliens, and fruit,
 * carry a genome seed, discovery id, source name and colour in custom data, and nutrition comes
 * from the FoodProfile of that seed. Display names come from the stored source name and are
 * resolved through discovery names unless the creature had its own name. Eating on the server
 * applies each profile effect. The explosive effect stores a fuse time in the eater's persistent
 * data; the entity tick handler then smokes, explodes when the fuse is due, or clears it if the
 * eater has died.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.client.ProceduralFoodRenderer;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Registered on the event bus so that tick runs after each entity tick.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class AlienFoods {
    public static ItemStack giantFlesh(LivingEntity mob, boolean whale, int amount) {
        var stack = new ItemStack(ModItems.ALIEN_FLESH.get(), amount);
        var nbt = new CompoundTag();
        var uuid = mob.getUUID();
        // The genome is the XOR of the UUID halves, so a given creature's flesh always maps to the
        // same food profile.
        long genome = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        String id = MegafaunaScans.id(uuid);
        String fallback = whale ? "Stellar whale" : "World-eating worm";
        String custom = mob.hasCustomName() ? mob.getCustomName().getString() : "";
        // A custom name counts as individual only when it is non-blank and is not a default name,
        // so a whale named "Stellar whale" still shows its discovery name.
        boolean named = !custom.isBlank() && !custom.equals(fallback) && !custom.equals("Planet eater");
        nbt.putLong("Genome", genome);
        nbt.putString("DiscoveryId", id);
        nbt.putBoolean("IndividualName", named);
        nbt.putString("SourceName", named ? custom : DiscoveryNames.name(mob.level(), id, fallback));
        // Giant flesh uses one fixed colour per kind rather than a genome-derived one.
        nbt.putInt("FoodColor", whale ? 0x478c95 : 0xa77954);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
        setNutrition(stack, FoodProfile.of(genome, false));
        return stack;
    }

    /**
     * Builds flesh keyed by the alien's genome seed; names equal to the original or current
     * species name are not treated as individual.
     */
    public static ItemStack flesh(ProceduralAlienEntity alien, int amount) {
        var stack = new ItemStack(ModItems.ALIEN_FLESH.get(), amount);
        var nbt = new CompoundTag();
        nbt.putLong("Genome", alien.genomeSeed());
        nbt.putString("DiscoveryId", DiscoveryData.alien(alien.genomeSeed()));
        String custom = alien.hasCustomName() ? alien.getCustomName().getString() : "";
        boolean named = !custom.isBlank() && !custom.equals(alien.originalSpeciesName())
                && !custom.equals(alien.getSpeciesName());
        nbt.putBoolean("IndividualName", named);
        nbt.putString("SourceName", named ? custom : alien.getSpeciesName());
        // Uses the alien's hue with saturation capped at 0.70 and brightness fixed at 0.72; the
        // mask drops the alpha byte that HSBtoRGB sets.
        int color = Color.HSBtoRGB(alien.hue(),
                Math.min(0.70f, alien.saturation()), 0.72f) & 0xffffff;
        nbt.putInt("FoodColor", color);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
        setNutrition(stack, FoodProfile.of(alien.genomeSeed(), false));
        return stack;
    }

    /**
     * Adds discovery data to a fruit stack and keeps its other custom data; fruit never sets
     * IndividualName, so its name always goes through discovery lookup.
     */
    public static void tagFruit(ItemStack stack, FloraGenome genome) {
        var nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        nbt.putString("DiscoveryId",
                DiscoveryData.plant(genome.seed(), genome.generation()));
        nbt.putString("SourceName", genome.name());
        nbt.putInt("FoodColor", genome.bloom());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
        setNutrition(stack, FoodProfile.of(genome.seed(), true));
    }

    /**
     * Replaces the stored source name with the level's discovery name, using the old name as the
     * fallback; stacks with no discovery id are left unchanged.
     */
    public static void nameAtHarvest(ItemStack stack, Level level) {
        var nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!nbt.contains("DiscoveryId")) {
            return;
        }
        String id = nbt.getString("DiscoveryId");
        nbt.putString("SourceName", DiscoveryNames.name(level, id, nbt.getString("SourceName")));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
    }

    /**
     * Replaces the stack's food component, which overrides the Flesh item default of 4 nutrition
     * and 0.3 saturation; the stack stays edible at full hunger.
     */
    private static void setNutrition(ItemStack stack, FoodProfile profile) {
        stack.set(DataComponents.FOOD, new FoodProperties.Builder()
                .nutrition(profile.nutrition())
                .saturationModifier(profile.saturation())
                .alwaysEdible()
                .build());
    }

    /**
     * The display name is the source name plus the suffix; the source is SourceName or the
     * fallback, mapped through client discovery names unless the creature was individually named.
     */
    public static Component name(ItemStack stack, String fallback, String suffix) {
        var nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String source = nbt.contains("SourceName") ? nbt.getString("SourceName") : fallback;
        if (!nbt.getBoolean("IndividualName")) {
            String id = nbt.getString("DiscoveryId");
            // Fruit with no stored id derives one from its flora genome.
            if (id.isBlank() && stack.is(ModItems.FLORA_FRUIT.get())) {
                var genome = FloraItems.genome(stack);
                id = DiscoveryData.plant(genome.seed(), genome.generation());
            }
            source = DiscoveryNames.clientName(id, source);
        }
        return Component.literal(source + " " + suffix);
    }

    /**
     * Lists a profile's traits with help text in hover events; fruit always lists its effects,
     * while flesh lists them only when the profile drops them.
     */
    public static List<Component> traits(long seed, boolean plant) {
        FoodProfile profile = FoodProfile.of(seed, plant);
        var result = new ArrayList<Component>();
        result.add(trait(plant ? "Fruit chemistry" : "Flesh source",
                (plant ? "" : "Drops 1–3 portions of its own flesh on death. ")
                        + "Food value: " + profile.nutrition() + " hunger points. "
                        + "Food chemistry is inherited by this species.", true));
        // Only a positive luminosity adds the bioluminescent trait.
        if (FoodProfile.luminosity(seed, plant) > 0) {
            result.add(trait("Bioluminescent",
                    "Emits soft light while held or dropped. It lights nearby "
                            + "terrain without changing spawn light levels.", true));
        }
        if (plant || profile.drops()) {
            for (FoodProfile.Effect effect : profile.effects()) {
                result.add(trait(effect.label, effect.help, effect.beneficial));
            }
        }
        return result;
    }

    /**
     * Green for beneficial traits, salmon for harmful ones; the help text is carried in a
     * SHOW_TEXT hover event.
     */
    private static Component trait(String label, String help, boolean beneficial) {
        return Component.literal(label).withStyle(style -> style
                .withColor(beneficial ? 0x81e6bd : 0xffa184)
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(help))));
    }

    /**
     * The item default of 4 nutrition and 0.3 saturation applies until a factory method sets
     * nutrition on the stack.
     */
    public static final class Flesh extends Item {
        public Flesh() {
            super(new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(4).saturationModifier(0.3f).alwaysEdible().build()));
        }

        @Override
        public Component getName(ItemStack stack) {
            return AlienFoods.name(stack, "Alien", "flesh");
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity holder) {
            var nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag();
            // Effects are applied only on the server, while the inherited handling still completes
            // eating on both sides.
            if (!level.isClientSide) {
                AlienFoods.eat(FoodProfile.of(nbt.getLong("Genome"), false), holder);
            }
            return super.finishUsingItem(stack, level, holder);
        }

        /**
         * Each trait is followed by its hover text as an indented grey line, so the help can be
         * read without hovering.
         */
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    java.util.List<Component> tooltip, TooltipFlag flag) {
            var nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag();
            for (Component trait : AlienFoods.traits(nbt.getLong("Genome"), false)) {
                tooltip.add(trait);
                var hover = trait.getStyle().getHoverEvent();
                if (hover != null) {
                    tooltip.add(Component.literal("  ")
                            .append(hover.getValue(HoverEvent.Action.SHOW_TEXT))
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        }

        /**
         * Client rendering is handed to the procedural food renderer.
         */
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            ProceduralFoodRenderer.initialize(consumer);
        }
    }

    /**
     * Applies the profile's effects in order on the server only; most become effects at amplifier
     * 0 for a fixed tick count, so 600 ticks is 30 seconds.
     */
    public static void eat(FoodProfile profile, LivingEntity eater) {
        if (!(eater.level() instanceof ServerLevel level)) {
            return;
        }
        for (FoodProfile.Effect effect : profile.effects()) {
            switch (effect) {
                case HEALING -> eater.heal(4.0F);
                case REGENERATION -> buff(eater, MobEffects.REGENERATION, 200, 0);
                case SWIFT -> buff(eater, MobEffects.MOVEMENT_SPEED, 600, 0);
                case STRONG -> buff(eater, MobEffects.DAMAGE_BOOST, 600, 0);
                case TOUGH -> buff(eater, MobEffects.DAMAGE_RESISTANCE, 600, 0);
                case GILLS -> buff(eater, MobEffects.WATER_BREATHING, 1200, 0);
                case NIGHT_VISION -> buff(eater, MobEffects.NIGHT_VISION, 1200, 0);
                case FIREPROOF -> buff(eater, MobEffects.FIRE_RESISTANCE, 600, 0);
                case JUMP -> buff(eater, MobEffects.JUMP, 600, 0);
                case SLOW_FALL -> buff(eater, MobEffects.SLOW_FALLING, 600, 0);
                // Absorption is the one effect applied at amplifier 1.
                case ABSORPTION -> buff(eater, MobEffects.ABSORPTION, 600, 1);
                case HASTE -> buff(eater, MobEffects.DIG_SPEED, 600, 0);
                case ANTIDOTE -> {
                    eater.removeEffect(MobEffects.POISON);
                    eater.removeEffect(MobEffects.HUNGER);
                    eater.removeEffect(MobEffects.CONFUSION);
                }
                case INVISIBLE -> buff(eater, MobEffects.INVISIBILITY, 300, 0);
                case POISON -> buff(eater, MobEffects.POISON, 240, 0);
                case WITHER -> buff(eater, MobEffects.WITHER, 120, 0);
                case NAUSEA -> buff(eater, MobEffects.CONFUSION, 240, 0);
                case HUNGER -> buff(eater, MobEffects.HUNGER, 600, 0);
                case WEAKNESS -> buff(eater, MobEffects.WEAKNESS, 600, 0);
                case SLOW -> buff(eater, MobEffects.MOVEMENT_SLOWDOWN, 400, 0);
                case BLIND -> buff(eater, MobEffects.BLINDNESS, 160, 0);
                case LEVITATION -> buff(eater, MobEffects.LEVITATION, 100, 0);
                case BURNING -> eater.igniteForSeconds(5);
                case GLOWING -> buff(eater, MobEffects.GLOWING, 600, 0);
                case EXPLOSIVE -> {
                    // A burning fuse is not reset, so eating more explosive food neither delays it
                    // nor adds a second one; a new fuse fires 80 ticks later.
                    if (eater.getPersistentData().getLong("StellarFoodFuse") == 0) {
                        eater.getPersistentData().putLong("StellarFoodFuse",
                                level.getGameTime() + 80);
                        level.playSound(null, eater.blockPosition(), SoundEvents.TNT_PRIMED,
                                SoundSource.PLAYERS, 1.0F, 0.8F);
                    }
                }
                case TELEPORT -> {
                    // Makes up to 8 tries within 8 blocks on each horizontal axis, skipping
                    // unloaded chunks, and stops at the first success; if every try fails, the
                    // eater stays put.
                    for (int attempt = 0; attempt < 8; attempt++) {
                        double x = eater.getX() + (eater.getRandom().nextDouble() - 0.5) * 16;
                        double z = eater.getZ() + (eater.getRandom().nextDouble() - 0.5) * 16;
                        if (level.hasChunkAt(BlockPos.containing(x, eater.getY(), z))
                                && eater.randomTeleport(x, eater.getY() + 2, z, true)) {
                            break;
                        }
                    }
                }
                case FATIGUE -> buff(eater, MobEffects.DIG_SLOWDOWN, 400, 0);
                // Puts out fire and thaws any freezing.
                case CLEANSING -> {
                    eater.clearFire();
                    eater.setTicksFrozen(0);
                }
            }
        }
    }

    private static void buff(LivingEntity entity, Holder<MobEffect> effect,
                             int duration, int amplifier) {
        entity.addEffect(new MobEffectInstance(effect, duration, amplifier));
    }

    /**
     * Counts down the explosive-food fuse set in eat, only for living entities in server levels.
     */
    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        var entity = event.getEntity();
        if (!(entity instanceof LivingEntity) || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        long fuse = entity.getPersistentData().getLong("StellarFoodFuse");
        // A zero value means no fuse, matching the check in eat.
        if (fuse == 0) {
            return;
        }
        // A dead entity loses its fuse without exploding.
        if (!entity.isAlive()) {
            entity.getPersistentData().remove("StellarFoodFuse");
        } else if (fuse <= level.getGameTime()) {
            entity.getPersistentData().remove("StellarFoodFuse");
            // Power 2.5 at waist height; the NONE interaction breaks no blocks.
            level.explode(null, entity.getX(), entity.getY() + 0.5, entity.getZ(), 2.5F,
                    Level.ExplosionInteraction.NONE);
        } else if (entity.tickCount % 5 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, entity.getX(), entity.getY() + entity.getBbHeight(),
                    entity.getZ(), 3, 0.2, 0.2, 0.2, 0.02);
        }
    }

    private AlienFoods() {}
}
