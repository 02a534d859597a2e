/*
 * Registers the /stellarcosmos command with two branches. The info branch finds the calling
 * player's galaxy from their current system. It reads that galaxy's black hole and the pair's
 * encounter timing from the saved universe data at its current simulation time, then sends four
 * chat lines. The blackhole branch takes a galaxy number in 0..MAX_GALAXY and, for creative
 * players only, hands off to UniverseTravel.approachBlackHole.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.OperatorCommands;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Astrophysical facts for the observer's current singular host galaxy. */
@EventBusSubscriber(modid = "stellarascent")
public final class GalacticCommands {
	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(OperatorCommands.literal("stellarcosmos")
				.then(OperatorCommands.literal("info").executes(c -> {
					// Throws a command syntax error when the source is not a player, so both
					// branches need a player caller.
					ServerPlayer p = c.getSource().getPlayerOrException();
					var data = UniverseSavedData.get(p.serverLevel());
					int id = GalacticModel.galaxy(data.catalog(), UniverseTravel.system(p));
					GalacticModel.Galaxy g = data.galactic().galaxy(id);
					GalacticState.Hole h = data.galactic().hole(id, data.seconds());
					p.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
							"Galaxy %d | black hole %.4g solar masses | event horizon %.4g AU | extended halo %.4g solar masses | 1 Minecraft day = 24 astronomical hours.",
							id, h.mass(), h.horizon(), h.halo())));
					// Absolute observer position is the system centre converted by
					// CollisionPhysics.position plus the player's offset within the system;
					// dividing the distance by LY then gives light-years.
					Vec3 observer = CollisionPhysics.position(data.center(UniverseTravel.system(p)))
							.add(UniverseTravel.observer(p));
					p.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
							"Black hole distance %.4g light-years. Its shadow is below a pixel from the starting planet; the faint amber point is accretion light. Creative inspection: /stellarcosmos blackhole %d (explicit travel command).",
							h.position().distanceTo(observer) / GalacticModel.LY, id)));
					// Positive means the first overlap is still ahead, negative that it has
					// passed; an infinite contactTime makes this infinite and selects the
					// no-overlap message. Example: remaining = -2400 prints 2 days ago at 1200
					// seconds per day.
					double remaining = g.contactTime() - data.galactic().elapsed(data.seconds());
					p.sendSystemMessage(Component.literal(Double.isFinite(remaining)
							? String.format(Locale.ROOT,
									"Paired-galaxy first overlap: %.5g Minecraft days %s. Merger model duration: %.5g Minecraft days. This is a seeded encounter estimate, not a universal collision average.",
									GalacticModel.days(Math.abs(remaining)),
									remaining >= 0 ? "from now" : "ago",
									GalacticModel.days(GalacticModel.MERGER_DURATION))
							: "No galaxy overlap predicted for this pair: its pericentre misses. Changing trajectories can change this forecast."));
					p.sendSystemMessage(Component.literal(
							"Planet/star impacts are trajectory-dependent, not scheduled. Natural meteor spawning: 0/day; existing collision fragments are physical. /stellarimpact launch is an explicit test, not a natural impact rate."));
					return 1;
				}))
				.then(OperatorCommands.literal("blackhole")
						.then(Commands.argument("galaxy", IntegerArgumentType.integer(0,
								GalacticModel.MAX_GALAXY))
								.executes(c -> {
									ServerPlayer p = c.getSource().getPlayerOrException();
									// Non-creative players get a 0 result and no message, so
									// travel only happens in creative mode.
									if (!p.isCreative()) {
										return 0;
									}
									UniverseTravel.approachBlackHole(p,
											IntegerArgumentType.getInteger(c, "galaxy"));
									return 1;
								}))));
	}

	private GalacticCommands() {
	}
}
