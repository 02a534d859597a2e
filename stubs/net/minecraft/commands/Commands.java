// Plain stand-in for Minecraft's net.minecraft.commands.Commands: only what this project calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/** The server's command tree and the way a typed line is run through it. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The host's own commands that a server starts with; of them only /gamemode and /give are here. */
    public Commands() {
        // Only the self form exists here; Minecraft also takes /gamemode <mode> <targets>.
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(source -> source.hasPermission(2));
        for (net.minecraft.world.level.GameType type : net.minecraft.world.level.GameType.values()) {
            String name = type.getName();
            gamemode.then(literal(name).executes(context -> {
                net.minecraft.server.level.ServerPlayer player = context.getSource().getPlayerOrException();
                if (!player.setGameMode(type)) return 0;
                context.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Mode"), true);
                return 1;
            }));
        }
        dispatcher.register(gamemode);
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        dispatcher.register(literal("give").requires(source -> source.hasPermission(2)).then(argument("targets", net.minecraft.commands.arguments.EntityArgument.players())
                .then(argument("item", com.mojang.brigadier.arguments.StringArgumentType.greedyString()).executes(context -> {
                    net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(com.mojang.brigadier.arguments.StringArgumentType.getString(context, "item"));
                    if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)) { context.getSource().sendFailure(Component.literal("Unknown item '" + id + "'")); return 0; }
                    var players = net.minecraft.commands.arguments.EntityArgument.getPlayers(context, "targets");
                    // A stack that does not fit is not dropped here, unlike in Minecraft.
                    for (net.minecraft.server.level.ServerPlayer player : players) player.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id)));
                    context.getSource().sendSuccess(() -> Component.literal("Gave 1 [" + id + "] to " + (players.size() == 1 ? players.iterator().next().getGameProfile().getName() : players.size() + " players")), true);
                    return players.size();
                }))));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    /** Runs a line (a leading slash is dropped); a refusal goes back to the source as a failure message. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Minecraft sends the raw message and then a separate line showing the input up to the
            // error, marked <--[HERE]; this stub sends e.getMessage() alone.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e.getMessage()));
        }
    }
}
