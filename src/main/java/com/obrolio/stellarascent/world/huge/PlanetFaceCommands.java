/*
 * Registers the operator command planetface, with one lowercase subcommand per cube face, each
 * accepting edge or center, where the bare face means edge. go picks a test site on the player's
 * current planet, prepares a portal site asynchronously and, back on the server thread, moves the
 * player there.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator command that moves the player to each face of the current planet. */
@EventBusSubscriber(modid = "stellarascent")
public final class PlanetFaceCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Requires permission level 2.
        LiteralArgumentBuilder<CommandSourceStack> command = OperatorCommands.literal("planetface")
                .requires(source -> source.hasPermission(2));

        for (CubeSurface.Face face : CubeSurface.Face.values()) {
            // Each lambda captures its own face from the loop.
            command.then(OperatorCommands.literal(face.name().toLowerCase(Locale.ROOT))
                    .executes(c -> go(c.getSource().getPlayerOrException(), face, true))
                    .then(OperatorCommands.literal("edge")
                            .executes(c -> go(c.getSource().getPlayerOrException(), face, true)))
                    .then(OperatorCommands.literal("center")
                            .executes(c -> go(c.getSource().getPlayerOrException(), face, false))));
        }

        event.getDispatcher().register(command);
    }

    /**
     * Returns 1 once preparation has started, before arrival is known, and 0 when the player is
     * not on a planet.
     */
    private static int go(ServerPlayer player, CubeSurface.Face face, boolean edge) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        if (habitat == null) {
            player.sendSystemMessage(Component.literal("Stand on a planet first."));
            return 0;
        }

        var destination = FaceTestSite.on(habitat.frame().patch().surface(), face, edge);
        int planet = habitat.planet();
        player.sendSystemMessage(Component.literal("Preparing the "
                + face.name().toLowerCase(Locale.ROOT) + (edge ? " face edge..." : " face center...")));

        // Destination u and v are truncated toward zero to whole blocks.
        HugeWorldRuntime.portalSite(player, planet, face, (long) destination.u(), (long) destination.v(), false)
                .whenComplete((site, error) -> player.server.execute(() -> {
                    // The player may have left while the site was being prepared.
                    if (player.hasDisconnected()) return;
                    if (error != null) {
                        StellarAscent.LOGGER.error("Could not prepare planet face", error);
                        player.sendSystemMessage(Component.literal("Could not prepare that face; your position was kept."));
                        return;
                    }
                    // Dismounts the player before arrival.
                    player.stopRiding();
                    HugeWorldRuntime.portalArrival(player, planet, site, null);
                    player.sendSystemMessage(Component.literal("Arriving on "
                            + face.name().toLowerCase(Locale.ROOT) + " of "
                            + UniverseRegistry.entry(planet).spec().name()
                            + ". Gravity follows this face."));
                }));
        return 1;
    }

    private PlanetFaceCommands() {}
}
