/*
 * Registers the operator commands for Astral Research. The commands grant points, unlock all
 * research, open journal pages, and switch research on or off for the whole world. Each change
 * goes to the player's research progress through ResearchService, marks the party data dirty so it
 * is saved, and syncs the affected players.
 */
package com.obrolio.stellarascent.world.research;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.party.PartyData;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Subscribing with the mod id lets the static register method run whenever the server rebuilds its
 * command tree.
 */
@EventBusSubscriber(modid="stellarascent")
public final class ResearchCommands{
 /**
  * Builds two roots: astralpoints, which is for level 2 permission only, and astralresearch. Under
  * astralresearch, only unlockall, enable and disable need level 2.
  */
 @SubscribeEvent public static void register(RegisterCommandsEvent event){
  // Players who share a team share one ResearchProgress object, so the identity set credits each
  // account once. For example, two teammates plus one solo player given 50 means 2 accounts each
  // gain 50, and the command returns 2. Dirty-marking and sync still run for every player.
  event.getDispatcher().register(OperatorCommands.literal("astralpoints").requires(s->s.hasPermission(2))
   .then(OperatorCommands.literal("give").then(Commands.argument("players",EntityArgument.players()).then(Commands.argument("amount",IntegerArgumentType.integer(1,1_000_000_000)).executes(ctx->{int amount=IntegerArgumentType.getInteger(ctx,"amount");int accounts=0;Set<ResearchProgress>seen=Collections.newSetFromMap(new IdentityHashMap<>());for(ServerPlayer player:EntityArgument.getPlayers(ctx,"players")){ResearchProgress progress=ResearchService.progress(player);if(seen.add(progress)){progress.give(amount);accounts++;}PartyData.get(player.serverLevel()).setDirty();ResearchService.syncTeam(player,false,"Astral Points added by an operator.");}int granted=accounts;ctx.getSource().sendSuccess(()->Component.literal("Added "+amount+" AP to "+granted+" team/solo account(s)."),true);return accounts;})))));
  // The bare command fires the journal event under the fixed id once, so repeats add nothing, and
  // then syncs the caller. The open research and open mission subcommands differ only in the
  // boolean passed to openPage.
  event.getDispatcher().register(OperatorCommands.literal("astralresearch").executes(ctx->{ServerPlayer player=ctx.getSource().getPlayerOrException();ResearchService.event(player,"journal","once");ResearchService.sync(player,true,"");return 1;})
   .then(OperatorCommands.literal("open").then(OperatorCommands.literal("research").then(Commands.argument("page",StringArgumentType.word()).executes(ctx->ResearchService.openPage(ctx.getSource().getPlayerOrException(),StringArgumentType.getString(ctx,"page"),false)))).then(OperatorCommands.literal("mission").then(Commands.argument("page",StringArgumentType.word()).executes(ctx->ResearchService.openPage(ctx.getSource().getPlayerOrException(),StringArgumentType.getString(ctx,"page"),true)))))
   .then(OperatorCommands.literal("unlockall").requires(s->s.hasPermission(2)).executes(ctx->unlock(List.of(ctx.getSource().getPlayerOrException()))).then(Commands.argument("players",EntityArgument.players()).executes(ctx->unlock(EntityArgument.getPlayers(ctx,"players")))))
   .then(OperatorCommands.literal("enable").requires(s->s.hasPermission(2)).executes(ctx->mode(ctx.getSource(),true)))
   .then(OperatorCommands.literal("disable").requires(s->s.hasPermission(2)).executes(ctx->mode(ctx.getSource(),false))));
 }
 /**
  * Unlike give, unlock does not remove duplicate shared accounts, so a team's progress is unlocked
  * once per listed member, and the result counts players, not accounts. Rewards stay unclaimed, so
  * missions can still pay later.
  */
 private static int unlock(Collection<ServerPlayer>players){for(ServerPlayer player:players){ResearchService.progress(player).unlockAll();PartyData.get(player.serverLevel()).setDirty();ResearchService.syncTeam(player,false,"All blueprints and upgrade tiers unlocked.");player.sendSystemMessage(Component.literal("All Astral Research blueprints and upgrades unlocked. Mission rewards were not claimed."));}return players.size();}
 /**
  * The flag is stored in the overworld's UniverseSavedData, which makes it apply to the whole
  * world. Every online player is synced because thruster and recipe rules change for all of them.
  */
 private static int mode(CommandSourceStack source,boolean enabled){ServerLevel level=source.getServer().overworld();UniverseSavedData.get(level).researchEnabled(enabled);for(ServerPlayer player:source.getServer().getPlayerList().getPlayers())ResearchService.sync(player,false,enabled?"Astral Research enabled for this world.":"Astral Research disabled; recipes and thrusters use normal rules.");source.sendSuccess(()->Component.literal("Astral Research "+(enabled?"enabled":"disabled")+" for this world."),true);return 1;}
 private ResearchCommands(){}
}
