/*
 * Registers the operator command stellarasteroids, with list, belt, approach and leave
 * subcommands, when NeoForge fires command registration. list and approach both draw targets from
 * MeteorCatalog.nearby around the player's observer point. belt turns an index into the matching
 * negative id and reuses approach. Compositions name the three largest non-rock element fractions.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class AsteroidCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(OperatorCommands.literal("stellarasteroids")
                .then(OperatorCommands.literal("list").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
                    Vec3 at = UniverseTravel.observer(p);
                    p.sendSystemMessage(Component.literal("Nearest asteroids (negative IDs are seeded rocks and meteoroids). /stellarasteroids approach <id> in Creative; ordinary flight also lands continuously."));
                    // The same observer point is passed twice. Results are sorted by squared
                    // distance at the current age and capped at 8 lines.
                    MeteorCatalog.nearby(data, UniverseTravel.system(p), at, at).stream()
                            .sorted(Comparator.comparingDouble(t -> t.position(data.age(p.serverLevel().getGameTime())).distanceToSqr(at)))
                            .limit(8)
                            .forEach(t -> p.sendSystemMessage(Component.literal(
                                    t.id() + ": " + Math.round(t.radius() * 2
                                            * (data.hugeWorld() ? StellarSizes.enlargement() : 1))
                                            + " blocks across | " + composition(t.material()))));
                    return 1;
                }))
                .then(OperatorCommands.literal("belt")
                        .then(Commands.argument("index", IntegerArgumentType.integer(0, 2047))
                                .executes(c -> approach(c.getSource().getPlayerOrException(),
                                        -1L - IntegerArgumentType.getInteger(c, "index")))))
                .then(OperatorCommands.literal("approach")
                        .then(Commands.argument("id", LongArgumentType.longArg())
                                .executes(c -> approach(c.getSource().getPlayerOrException(),
                                        LongArgumentType.getLong(c, "id")))))
                .then(OperatorCommands.literal("leave")
                        .executes(c -> { AsteroidTravel.leave(c.getSource().getPlayerOrException(), "Returned to orbital flight."); return 1; })));
    }

    /**
     * Outside Creative this returns 0 with no message. Only targets in the nearby list can be
     * approached, and the first id match wins.
     */
    private static int approach(ServerPlayer p, long id) {
        if (!p.isCreative()) return 0;
        UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
        for (AsteroidCatalog.Target t : MeteorCatalog.nearby(data, UniverseTravel.system(p),
                UniverseTravel.observer(p), UniverseTravel.observer(p))) if (t.id() == id) {
            UniverseTravel.approachAsteroid(p, t);
            p.sendSystemMessage(Component.literal("Approaching asteroid " + id + " | " + composition(t.material())
                    + ". Fly inward to land; /spaceflight 10 is useful for inspection."));
            return 1;
        }
        p.sendSystemMessage(Component.literal("That asteroid is no longer in this system. Use /stellarasteroids list."));
        return 0;
    }

    private static String composition(ImpactMaterial material) {
        // ROCK and fractions at or below 0.005 are dropped, and each fraction is printed as a
        // rounded percent, e.g. 0.126 as 13%. An empty string results when nothing passes.
        return Arrays.stream(ImpactMaterial.Element.values())
                .filter(e -> e != ImpactMaterial.Element.ROCK && material.fraction(e) > 0.005)
                .sorted(Comparator.comparingDouble(material::fraction).reversed())
                .limit(3)
                .map(e -> e.name().toLowerCase(Locale.ROOT) + " " + Math.round(material.fraction(e) * 100) + "%")
                .collect(Collectors.joining(", "));
    }
    private AsteroidCommands() {}
}
