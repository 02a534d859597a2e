/*
 * Builds the two inventory forms of a flora specimen, a plantable cutting and an edible fruit, by
 * writing a genome and an ecology compound into each stack's custom data and reading them back for
 * names, tooltips, planting and eating. A cutting's useOn hands its stored genome and ecology to
 * plant, which checks water, support and headroom, consults PlantAir on a server level, then
 * places the flora block and initializes its block entity. Eating a fruit applies trait effects
 * through eat on the server only. Both tooltips draw on traits, which gathers flora,
 * rooted-animal, donor-organ and food lines, each with its description as hover text.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.client.ProceduralFoodRenderer;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.AlienFoods;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryNames;
import com.obrolio.stellarascent.world.discovery.FoodProfile;
import com.obrolio.stellarascent.world.ecology.WorldBiomes;
import com.obrolio.stellarascent.world.genetics.BotanicalInheritance;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.RootedAnimalTraits;
import com.obrolio.stellarascent.world.huge.AlienTraits;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Inventory forms of a flora specimen, and the code that plants them into the world. */

public final class FloraItems {

    // ===== creating and reading a specimen item's payload =====

    public static ItemStack specimen(long seed) { return specimen(FloraGenome.of(seed)); }
    public static ItemStack specimen(FloraGenome g) { return specimen(g, new CompoundTag()); }
    /**
     * Cuttings start with whatever ecology the caller passes; the overloads above pass an empty
     * compound.
     */
    public static ItemStack specimen(FloraGenome g, CompoundTag ecology) { return tagged(new ItemStack(ModItems.FLORA_CUTTING.get()), g, ecology); }
    public static ItemStack produce(long seed) { return produce(FloraGenome.of(seed)); }
    public static ItemStack produce(FloraGenome g) { return produce(g, new CompoundTag()); }
    /**
     * A fruit carries the same payload as a cutting and is then passed with its genome through
     * AlienFoods.tagFruit.
     */
    public static ItemStack produce(FloraGenome g, CompoundTag ecology) { var s = tagged(new ItemStack(ModItems.FLORA_FRUIT.get()), g, ecology); AlienFoods.tagFruit(s, g); return s; }

    /**
     * Replaces the stack's whole custom data. The full genome goes under DnaGenome, and seed plus
     * generation are stored alongside so genome() can rebuild from them. The ecology is copied, so
     * later edits to the caller's tag do not reach the item.
     */
    private static ItemStack tagged(ItemStack s, FloraGenome g, CompoundTag ecology) { CompoundTag d = new CompoundTag(); d.put("DnaGenome", Genomes.flora(g)); d.put("Ecology", ecology.copy()); d.putLong("Genome", g.seed()); d.putInt("GenomeVersion", g.generation()); s.set(DataComponents.CUSTOM_DATA, CustomData.of(d)); return s; }
    /**
     * A stack with no custom data or no Ecology key yields an empty compound; the copy keeps
     * callers from editing the item's tag.
     */
    public static CompoundTag ecology(ItemStack s) { return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound("Ecology").copy(); }
    /** The stored genome; items without a full genome are rebuilt from their seed and version. */
    public static FloraGenome genome(ItemStack s) { CompoundTag d = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); return d.contains("DnaGenome") ? Genomes.flora(d.getCompound("DnaGenome")) : FloraGenome.of(d.getLong("Genome"), d.getInt("GenomeVersion")); }
    /**
     * Returns 0 when the stack has no Genome entry.
     */
    public static long seed(ItemStack s) { return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getLong("Genome"); }

    /** The trait lines both forms show in their tooltips, each with its description as hover text. */
    public static List<Component> traits(FloraGenome g) {
        // Flora traits come first, sorted, each titled with its help text on hover.
        var out = new ArrayList<Component>(g.traits().stream().sorted().map(t -> Component.literal(t.title).withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(t.help))))).toList());
        // Rooted-animal traits follow, sorted, with help looked up by the trait's name.
        for (AlienTraits.Trait t : g.animal().traits().stream().sorted().toList())
            out.add(Component.literal(t.label).withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(RootedAnimalTraits.help(t.name()))))));
        // One line per botanical locus whose donor id does not start with "alien:". The value is a
        // block translation key built from the id, e.g. "minecraft:poppy" becomes
        // "block.minecraft.poppy". A grass cross renames the loci as blade anatomy.
        if (!g.botanical().empty())
            for (String key : BotanicalInheritance.LOCI) { String id = g.botanical().source(key); if (!id.startsWith("alien:"))
                out.add(Component.literal((BotanicalInheritance.grassCross(g.botanical()) ? // a grass cross names its organs as blade anatomy
                        switch (key) { case "Leaves" -> "Basal blades"; case "Petals" -> "Blade texture"; case "Centre" -> "Blade details"; default -> "Growth habit"; } : key) + ": ").append(Component.translatable("block." + id.replace(':', '.'))).withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("This organ retains its donor's structure and pigments through cloning and further hybridisation.")))));
            }
        // Food trait lines are added only for edible genomes; Fruit's tooltip adds them itself
        // otherwise.
        if (g.has(FloraGenome.Trait.EDIBLE)) out.addAll(AlienFoods.traits(g.seed(), true));
        // Order is flora traits, animal traits, donor organs, then food traits.
        return out;
    }

    // ===== items -> world blocks =====

    /** Plant at {@code pos} growing along {@code up}; returns whether the plant was placed. */
    public static boolean plant(Level level, BlockPos pos, Direction up, long seed, String origin, int ageStage) { return plant(level, pos, up, FloraGenome.of(seed), origin, ageStage); }
    public static boolean plant(Level level, BlockPos pos, Direction up, FloraGenome g, String origin, int ageStage) { return plant(level, pos, up, g, origin, ageStage, new CompoundTag()); }
    public static boolean plant(Level level, BlockPos pos, Direction up, FloraGenome g, String origin, int ageStage, CompoundTag ecology) {
        // Water is tested at the target cell itself, and the same flag later sets WATERLOGGED.
        boolean wet = level.getFluidState(pos).is(FluidTags.WATER);
        //aquatic species need water; every other habitat must be dry
        if (g.habitat() == FloraGenome.Habitat.AQUATIC ? !wet : wet) return false;
        // The target must be replaceable, and the block behind it, opposite up, must have a
        // collision shape to serve as support. The headroom loop then checks i from 1 to
        // ceil(height) - 1: height 2.5 checks the two cells above pos, and height 1 or less checks
        // none.
        if (!level.getBlockState(pos).canBeReplaced() || level.getBlockState(pos.relative(up.getOpposite())).getCollisionShape(level, pos.relative(up.getOpposite())).isEmpty()) return false;
        //a tall plant needs free space along its whole height
        for (int i = 1; i < Math.ceil(g.height()); i++) if (!level.getBlockState(pos.relative(up, i)).canBeReplaced()) return false;
        // On the client the checks so far decide the result; the air test and the placement happen
        // only on the server.
        if (level.isClientSide) return true; //the server does the actual placing
        //the species must be able to survive the air at this spot
        if (level instanceof ServerLevel s && !PlantAir.survive(s, pos, g, up)) return false;
        // Facing follows the growth direction and age is the given stage, which must lie in AGE's
        // range or setValue throws. LIT is set only for a fully grown stage 3 luminous genome, so
        // a freshly planted cutting at stage 0 is never lit.
        BlockState bs = ModBlocks.FLORA.get().defaultBlockState().setValue(FloraBlock.FACING, up).setValue(FloraBlock.AGE, ageStage)
                .setValue(FloraBlock.WATERLOGGED, wet).setValue(FloraBlock.LIT, ageStage == 3 && g.has(FloraGenome.Trait.LUMINOUS));
        // Flag 3 updates neighbours and sends the change to clients.
        if (!level.setBlock(pos, bs, 3)) return false;
        // Initialization needs the FloraBlockEntity that the placed block carries.
        if (!(level.getBlockEntity(pos) instanceof FloraBlockEntity be)) return false;
        be.initialize(g, origin); be.ecology(ecology); be.advance();
        return true;
    }

    // ===== the two forms =====

    /** Right-click a block face to plant the cutting there. */
    public static final class Cutting extends Item {
        /**
         * Stacks of up to 64, but cuttings only merge when their custom data match, so different
         * genomes stay separate.
         */
        public Cutting() { super(new Item.Properties().stacksTo(64)); }
        /**
         * The display name comes from the discovery record for this seed and generation, with the
         * genome's own name passed as well, plus " cutting".
         */
        @Override public Component getName(ItemStack s) { var g = genome(s); return Component.literal(DiscoveryNames.clientName(DiscoveryData.plant(g.seed(), g.generation()), g.name()) + " cutting"); }
        /**
         * The plant goes into the cell beyond the clicked face and grows away from it, starting at
         * age 0 with the item's ecology.
         */
        @Override public InteractionResult useOn(UseOnContext c) {
            //plant in front of the clicked face, growing away from it
            boolean ok = plant(c.getLevel(), c.getClickedPos().relative(c.getClickedFace()), c.getClickedFace(), genome(c.getItemInHand()), "Cultivated", 0, ecology(c.getItemInHand()));
            // A cutting is consumed only on the server, and only when there is no player or the
            // player is not in creative mode.
            if (ok && !c.getLevel().isClientSide && (c.getPlayer() == null || !c.getPlayer().getAbilities().instabuild)) c.getItemInHand().shrink(1);
            // The failure reason appears in the action bar, since true requests the overlay rather
            // than chat.
            if (!ok && c.getPlayer() != null) c.getPlayer().displayClientMessage(Component.literal("Needs solid support and space to grow. Aquatic species need water; land species need air."), true);
            // sidedSuccess returns SUCCESS on the client, which swings the arm, and CONSUME on the
            // server.
            return ok ? InteractionResult.sidedSuccess(c.getLevel().isClientSide) : InteractionResult.FAIL;
        }
        public void appendHoverText(ItemStack s, Item.TooltipContext c, List<Component> out, TooltipFlag f) {
            // The first line reads form / habitat, for example "grass / aquatic" for a grass cross
            // living in water.
            var g = genome(s); out.add(Component.literal((BotanicalInheritance.grassCross(g.botanical()) ? "grass" : g.form().name().toLowerCase()) + " / " + g.habitat().name().toLowerCase()));
            out.add(Component.literal("Plant on a solid surface. Scan before harvesting."));
            // The biome line appears only when the ecology tag has a recorded biome.
            if (WorldBiomes.recorded(ecology(s))) out.add(WorldBiomes.description(ecology(s)));
            out.addAll(traits(g));
        }
    }

    /** Edible produce; its tooltip spells out each trait's effect before eating. */
    public static final class Fruit extends Item {
        /**
         * alwaysEdible allows eating at full hunger; the trait effects come on top of the 4
         * nutrition and 0.35 saturation.
         */
        public Fruit() { super(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.35F).alwaysEdible().build())); }
        @Override public Component getName(ItemStack s) { return AlienFoods.name(s, genome(s).name(), "fruit"); }

        /**
         * Effects are applied on the server before super runs the normal food consumption.
         */
        @Override public ItemStack finishUsingItem(ItemStack s, Level l, LivingEntity e) { FloraGenome g = genome(s); if (!l.isClientSide) { eat(g, e); AlienFoods.eat(FoodProfile.of(g.seed(), true), e); } return super.finishUsingItem(s, l, e); }
        public void appendHoverText(ItemStack s, Item.TooltipContext c, List<Component> out, TooltipFlag f) { var g = genome(s); //traits() only adds the food traits for edible genomes, so add them here otherwise
            // Edible genomes already have food lines from traits(g), so every fruit tooltip shows
            // them once.
            var details = new ArrayList<Component>(traits(g)); if (!g.has(FloraGenome.Trait.EDIBLE)) details.addAll(AlienFoods.traits(g.seed(), true));
            // Each line is followed by its hover text, indented and grey, so effects can be read
            // without hovering.
            for (Component t : details) { out.add(t); var h = t.getStyle().getHoverEvent(); if (h != null) out.add(Component.literal("  ").append(h.getValue(HoverEvent.Action.SHOW_TEXT)).withStyle(ChatFormatting.GRAY)); } }
        /**
         * Fruit models are drawn by the procedural food renderer.
         */
        public void initializeClient(Consumer<IClientItemExtensions> c) { ProceduralFoodRenderer.initialize(c); }
    }

    /** Applies the effects the genome's fruit traits grant to whoever eats it. */
    public static void eat(FloraGenome g, LivingEntity e) {
        // Rooted-animal effects are applied first; each flora trait below then adds its effect
        // independently. Durations are in ticks at 20 per second, so 600 is 30 seconds and every
        // effect is level I.
        RootedAnimalTraits.eat(g, e);
        // Starch fruit grants 2 extra food and a 0.3 saturation modifier, and only to players.
        if (g.has(FloraGenome.Trait.STARCH_FRUIT) && e instanceof Player p) p.getFoodData().eat(2, 0.3F);
        // 4 health is two hearts.
        if (g.has(FloraGenome.Trait.HEALING)) e.heal(4.0F);
        if (g.has(FloraGenome.Trait.ANTIDOTE)) { e.removeEffect(MobEffects.POISON); e.removeEffect(MobEffects.WEAKNESS); }
        if (g.has(FloraGenome.Trait.WATER_BREATHING)) e.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 600));
        if (g.has(FloraGenome.Trait.WARMING)) e.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600));
        if (g.has(FloraGenome.Trait.SWIFT_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600));
        if (g.has(FloraGenome.Trait.STRONG_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600));
        // Night vision lasts 1200 ticks, or 60 seconds, twice the usual duration.
        if (g.has(FloraGenome.Trait.NIGHT_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1200));
        if (g.has(FloraGenome.Trait.JUMP_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.JUMP, 600));
        // Regeneration is shorter, at 200 ticks or 10 seconds.
        if (g.has(FloraGenome.Trait.REGEN_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200));
        if (g.has(FloraGenome.Trait.ARMOR_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600));
        // Invisibility lasts 300 ticks, or 15 seconds.
        if (g.has(FloraGenome.Trait.INVISIBLE_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 300));
        if (g.has(FloraGenome.Trait.FEATHER_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 600));
        if (g.has(FloraGenome.Trait.GOLDEN_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600));
        if (g.has(FloraGenome.Trait.MINER_FRUIT)) e.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 600));
    }

    /**
     * Only static members exist, so no instance is ever made.
     */
    private FloraItems() {}
}
