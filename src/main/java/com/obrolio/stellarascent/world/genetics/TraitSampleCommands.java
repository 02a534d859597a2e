/*
 * Builds DNA tags that each carry one chosen trait and registers the operator command that turns
 * them into sample items. animal() and plant() each return a tag whose trait list is replaced with
 * that trait plus any partner trait it needs. give() wraps the tag with DnaItem.sample, names the
 * item and hands one to each target. register() builds /dna sample mob|plant <trait> [players]
 * with one literal per enum constant, and every branch calls give().
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** DNA-sample factories and the operator command that hands them out for every trait. */
@EventBusSubscriber(modid = "stellarascent")
public final class TraitSampleCommands {
    /** Creates one mob sample from the first vanilla mob carrying the trait, otherwise from a generated alien. */
    public static CompoundTag animal(Level level, AlienTraits.Trait trait) {
        CompoundTag vanillaDna = null;
        // Ids are sorted so the same vanilla mob is picked on every run, whatever order ids()
        // returns.
        for (String vanillaId : VanillaGenes.ids().stream().sorted().toList()) {
            if (!VanillaGenes.profile(vanillaId).traits().contains(trait)) continue;
            Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(vanillaId)).create(level);
            // The loop stops at the first profile with the trait even if the created entity is not
            // a Mob; vanillaDna then stays null and the alien fallback below is used.
            if (entity instanceof Mob mob) vanillaDna = VanillaGenes.extract(mob);
            break;
        }
        if (vanillaDna == null) {
            ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            // A fixed base seed plus the trait ordinal gives each trait its own reproducible
            // alien.
            long seed = 92712259376211L + trait.ordinal();
            // Reroll until the alien has body plan 0.
            do alien.generateGenome(seed++); while (alien.bodyPlan() != 0);
            vanillaDna = alien.extractDna();
        }
        // Strips the source mob's type, appearance and resource item so none of them travel with
        // the sample.
        vanillaDna.remove("VanillaType");
        vanillaDna.remove("VanillaAppearance");
        vanillaDna.remove("ResourceItem");
        // The trait list is replaced outright; three traits get a partner trait added alongside
        // them.
        EnumSet<AlienTraits.Trait> traits = EnumSet.of(trait);
        if (trait == AlienTraits.Trait.STEADY_CARRIER) traits.add(AlienTraits.Trait.RIDEABLE);
        if (trait == AlienTraits.Trait.LOYAL_COMPANION) traits.add(AlienTraits.Trait.TAMEABLE);
        if (trait == AlienTraits.Trait.BROODER) traits.add(AlienTraits.Trait.EGG_LAYER);
        vanillaDna.put("Traits", Genomes.traits(traits));
        vanillaDna.putString("Species", trait.label + " specimen");
        vanillaDna.putFloat("BodyScale", 1.0F);
        // Every sample is set to full scale, non-aggressive and friendly, whatever the source was.
        vanillaDna.putBoolean("Aggressive", false);
        vanillaDna.putBoolean("Friendly", true);
        return vanillaDna;
    }

    /** Creates one flora sample with the edible payload required by fruit-only traits. */
    public static CompoundTag plant(FloraGenome.Trait trait) {
        // The second argument is banded by ordinal: 60 and up gives 7, 56 to 59 gives 6, 52 to 55
        // gives 5, 48 to 51 gives 4, 42 to 47 gives 3, below 42 gives 2; ordinal 50, for example,
        // gives 4.
        CompoundTag dna = Genomes.flora(FloraGenome.of(
                88288443389011L + trait.ordinal(),
                trait.ordinal() >= 60 ? 7 : trait.ordinal() >= 56 ? 6
                        : trait.ordinal() >= 52 ? 5 : trait.ordinal() >= 48 ? 4
                        : trait.ordinal() >= 42 ? 3 : 2));
        EnumSet<FloraGenome.Trait> traits = EnumSet.of(trait);
        // Fruit traits also get EDIBLE; the SWIFT_FRUIT to MINER_FRUIT range is inclusive and
        // follows enum declaration order, so reordering the enum changes which traits get it.
        if (trait == FloraGenome.Trait.STARCH_FRUIT || trait == FloraGenome.Trait.HEALING
                || trait == FloraGenome.Trait.ANTIDOTE || trait == FloraGenome.Trait.WATER_BREATHING
                || trait == FloraGenome.Trait.WARMING
                || trait.ordinal() >= FloraGenome.Trait.SWIFT_FRUIT.ordinal()
                        && trait.ordinal() <= FloraGenome.Trait.MINER_FRUIT.ordinal()) {
            traits.add(FloraGenome.Trait.EDIBLE);
        }
        dna.put("Traits", Genomes.traits(traits));
        dna.putString("Name", trait.title + " specimen");
        return dna;
    }

    private static int give(Collection<ServerPlayer> players, boolean plant, String traitName) {
        for (ServerPlayer player : players) {
            // A fresh tag and item are built for each player, so no two players share one stack.
            CompoundTag dna = plant
                    ? plant(FloraGenome.Trait.valueOf(traitName))
                    : animal(player.serverLevel(), AlienTraits.Trait.valueOf(traitName));
            ItemStack sample = DnaItem.sample(dna);
            sample.set(DataComponents.CUSTOM_NAME, Component.literal(
                    (plant ? FloraGenome.Trait.valueOf(traitName).title
                            : AlienTraits.Trait.valueOf(traitName).label) + " DNA sample"));
            // placeItemBackInInventory puts the sample in the inventory or drops it when there is
            // no room.
            player.getInventory().placeItemBackInInventory(sample);
        }
        // The result counts target players, not how many items reached an inventory.
        return players.size();
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 on the root gates every sample subcommand beneath it.
        var root = OperatorCommands.literal("dna").requires(source -> source.hasPermission(2));
        var sample = OperatorCommands.literal("sample");
        // Each pass gets a fresh, effectively final flag, so every lambda created in the pass
        // keeps that pass's plant value.
        for (boolean plant : new boolean[]{false, true}) {
            var category = OperatorCommands.literal(plant ? "plant" : "mob");
            String[] traits = plant
                    ? java.util.Arrays.stream(FloraGenome.Trait.values())
                    .map(Enum::name).toArray(String[]::new)
                    : java.util.Arrays.stream(AlienTraits.Trait.values())
                    .map(Enum::name).toArray(String[]::new);
            for (String trait : traits) {
                // The command literal is the lowercase enum name, while the captured trait keeps
                // the original name that give() passes to valueOf.
                category.then(OperatorCommands.literal(trait.toLowerCase(Locale.ROOT))
                        .executes(context -> {
                            // Without a players argument the sample goes to the player running the
                            // command; a non-player source makes getPlayerOrException fail the
                            // command.
                            int count = give(List.of(context.getSource().getPlayerOrException()), plant, trait);
                            context.getSource().sendSuccess(() -> Component.literal("DNA sample given."), false);
                            return count;
                        })
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(context -> {
                                    int count = give(EntityArgument.getPlayers(context, "players"), plant, trait);
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("DNA sample given to " + count + " player(s)."),
                                            false);
                                    return count;
                                })));
            }
            sample.then(category);
        }
        event.getDispatcher().register(root.then(sample));
    }

    private TraitSampleCommands() {
    }
}
