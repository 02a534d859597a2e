/*
 * Registers operator commands that list registered beacons, confirm the tracked one, rename the
 * selected one or clear the selection. The selection lives in the player's persistent data under
 * StellarBeaconTarget: list marks it, rename reads it and clear deletes it. The astralbeacon tree
 * is also reachable as stellarbeacon through a redirect.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.OperatorCommands;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class StellarBeaconCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The root node is kept so the alias below can redirect to it, making every subcommand
        // work under both names.
        LiteralCommandNode<CommandSourceStack> list = event.getDispatcher().register(OperatorCommands.literal("astralbeacon")
                .then(OperatorCommands.literal("list").executes(c -> list(c.getSource().getPlayerOrException())))
                .then(OperatorCommands.literal("track").executes(c -> track(c.getSource().getPlayerOrException())))
                .then(OperatorCommands.literal("rename").then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(c -> rename(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "name")))))
                .then(OperatorCommands.literal("clear").executes(c -> { c.getSource().getPlayerOrException().getPersistentData().remove("StellarBeaconTarget"); return 1; })));
        event.getDispatcher().register(OperatorCommands.literal("stellarbeacon").redirect(list));
    }

    private static int list(ServerPlayer player) {
        Collection<StellarBeaconSavedData.Entry> entries = StellarBeaconSavedData.get(player.serverLevel()).entries();
        // An empty registry returns 0, so the command counts as failed; otherwise the result is
        // the entry count.
        if (entries.isEmpty()) { player.sendSystemMessage(Component.literal("No astral beacons registered.")); return 0; }
        UUID selected = player.getPersistentData().hasUUID("StellarBeaconTarget") ? player.getPersistentData().getUUID("StellarBeaconTarget") : null;
        for (StellarBeaconSavedData.Entry e : entries) {
            // The selected entry gets a leading asterisk and the others two spaces, keeping names
            // aligned.
            player.sendSystemMessage(Component.literal(e.id().equals(selected) ? "* " + e.name() + " " + e.id() : "  " + e.name() + " " + e.id()));
        }
        return entries.size();
    }

    private static int track(ServerPlayer player) {
        // A null result from StellarBeaconNavigatorItem.tracked returns 0 with a hint.
        StellarBeaconSavedData.Entry e = StellarBeaconNavigatorItem.tracked(player);
        if (e == null) { player.sendSystemMessage(Component.literal("Select an active beacon in Astral Flight Assist.")); return 0; }
        player.sendSystemMessage(Component.literal("Tracking " + e.name()));
        return 1;
    }

    private static int rename(ServerPlayer player, String name) {
        UUID id = player.getPersistentData().hasUUID("StellarBeaconTarget") ? player.getPersistentData().getUUID("StellarBeaconTarget") : null;
        // Saved data is renamed first because it also covers unloaded beacons; a false result
        // there is reported the same as having no selection.
        if (id == null || !StellarBeaconSavedData.get(player.serverLevel()).rename(id, name)) {
            player.sendSystemMessage(Component.literal("No beacon is selected.")); return 0;
        }
        // A loaded block is renamed too, which cleans the name and re-registers, rewriting the
        // saved entry from the block.
        StellarBeaconBlockEntity beacon = StellarBeaconBlockEntity.loaded(id);
        if (beacon != null) beacon.rename(name);
        player.sendSystemMessage(Component.literal("Beacon renamed to " + name));
        return 1;
    }

    private StellarBeaconCommands() {}
}
