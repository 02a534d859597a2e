package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for alien flora: list the plant forms, hand out a cutting of a form, or plant
 * a mature example of it where the player stands.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class FloraCommands {
    /** Seeds tried after the start seed before giving up on a form. */
    private static final int SEARCH = 1_000_000;

    /**
     * The first genome of the given form at or after a start seed, using the newest genome rules,
     * so every form can come out. The same form and start always give the same genome.
     */
    public static FloraGenome example(FloraGenome.Form form, long start) {
        for (long seed = start; seed < start + SEARCH; seed++) {
            // The 8 is passed as the genome generation, so older rules never limit which forms
            // appear.
            FloraGenome genome = FloraGenome.of(seed, 8);
            if (genome.form() == form) return genome;
        }
        // If no seed in the window gives the form, this throws and the command fails.
        throw new IllegalStateException("No " + form + " genome within " + SEARCH + " seeds of " + start);
    }

    private static FloraGenome.Form form(String name) {
        // Names come from the enum's own literals, so valueOf always finds a constant.
        return FloraGenome.Form.valueOf(name.toUpperCase(Locale.ROOT));
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var root = OperatorCommands.literal("stellarflora");
        root.then(OperatorCommands.literal("forms").executes(context -> {
            // The command result is the number of forms.
            String forms = Arrays.stream(FloraGenome.Form.values()).map(f -> f.name().toLowerCase(Locale.ROOT)).collect(Collectors.joining(", "));
            context.getSource().sendSuccess(() -> Component.literal(FloraGenome.Form.values().length + " flora forms: " + forms), false);
            return FloraGenome.Form.values().length;
        }));
        var give = OperatorCommands.literal("give");
        var plant = OperatorCommands.literal("plant");
        for (FloraGenome.Form value : FloraGenome.Form.values()) {
            String name = value.name().toLowerCase(Locale.ROOT);
            // Without a seed argument the search starts at 0. The int argument is widened to long.
            give.then(OperatorCommands.literal(name).executes(context -> give(context.getSource(), name, 0))
                    .then(Commands.argument("seed", IntegerArgumentType.integer())
                            .executes(context -> give(context.getSource(), name,
                                    IntegerArgumentType.getInteger(context, "seed")))));
            plant.then(OperatorCommands.literal(name).executes(context -> plant(context.getSource(), name)));
        }
        event.getDispatcher().register(root.then(give).then(plant));
    }

    private static int give(CommandSourceStack source, String name, long seed) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        FloraGenome genome = example(form(name), seed);
        ItemStack cutting = FloraItems.specimen(genome);
        // Places the cutting in the inventory, or drops it at the player if there is no room.
        player.getInventory().placeItemBackInInventory(cutting);
        // Reports the seed actually found, which can be higher than the one asked for.
        source.sendSuccess(() -> Component.literal("Gave a " + genome.name() + " cutting (" + name + ", seed " + genome.seed() + ")."), false);
        return 1;
    }

    /** Plants a mature example on the block under the player; refuses where it cannot grow. */
    private static int plant(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // On a streamed planet the ground stands in the habitat's plot, not at the world position.
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        BlockPos at = h == null ? player.blockPosition() : h.plot(h.source(player.position()));
        // The start seed is the packed position, so planting at the same spot always gives the
        // same genome.
        FloraGenome genome = example(form(name), at.asLong());
        // Plants at age 3 facing up, with "Command" as its source.
        if (!FloraItems.plant(player.level(), at, Direction.UP, genome, "Command", 3)) {
            source.sendFailure(Component.literal("A " + name + " cannot grow here: it needs solid ground, free space and "
                    + (genome.habitat() == FloraGenome.Habitat.AQUATIC ? "water." : "dry, breathable air.")));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Planted " + genome.name() + " (" + name + ") at "
                + at.toShortString() + "."), false);
        return 1;
    }

    private FloraCommands() {
    }
}
