/*
 * Registers the /stellartravel command tree and turns each subcommand into calls on the travel,
 * registry and climate services. Every branch resolves the calling player first, so a non-player
 * source fails inside Brigadier before any work is done. Handlers return 0 when they refuse, such
 * as for the wrong game mode, an unknown id or nothing loaded, and 1 when they acted. The explore
 * and next branches move the player toward the first body of a system and then reuse list to print
 * that system, while info combines catalog data, saved body state and cached spin data into chat
 * lines.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.world.PlanetClimateService;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The annotation lets the static register method receive RegisterCommandsEvent without any manual
 * listener setup.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class UniverseCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Without an argument, info and list fall back to the player's current planet or system;
        // with one, they inspect any id, so operators can query places they are not at.
        event.getDispatcher().register(OperatorCommands.literal("stellartravel")
                .then(OperatorCommands.literal("info").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    return info(p, UniverseTravel.planet(p));
                }).then(Commands.argument("planet", IntegerArgumentType.integer(0)).executes(c -> info(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "planet")))))
                .then(OperatorCommands.literal("climate")
                        .then(Commands.argument("enabled", BoolArgumentType.bool()).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Climate changes need Creative mode and a player who is not in
                            // transit, and the loaded sub-level for the current planet must exist;
                            // otherwise nothing changes and 0 is returned.
                            if (!p.isCreative() || UniverseTravel.transit(p)) return 0;
                            var body = com.obrolio.stellarascent.physics.PlanetSubLevels.body(p.serverLevel(), UniverseTravel.planet(p));
                            if (body == null) return 0;
                            boolean enabled = BoolArgumentType.getBool(c, "enabled");
                            PlanetClimateService.enable(body, enabled);
                            p.sendSystemMessage(Component.literal("Surface climate " + (enabled
                                    ? "enabled. Exposed ice/water/snow can change; old builds have no edit history."
                                    : "disabled.") + " Newly edited tiles are protected."));
                            return 1;
                        })))
                .then(OperatorCommands.literal("list").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            return list(p, UniverseTravel.system(p));
                        })
                        .then(Commands.argument("system", IntegerArgumentType.integer(0, UniverseCatalog.MAX_SYSTEM)).executes(c -> list(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "system")))))
                .then(OperatorCommands.literal("explore")
                        .then(Commands.argument("galaxy", IntegerArgumentType.integer(0, 1048573)).executes(c -> explore(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "galaxy"), 0))
                                .then(Commands.argument("star", IntegerArgumentType.integer(0, 63)).executes(c ->
                                        explore(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "galaxy"), IntegerArgumentType.getInteger(c, "star"))))))
                .then(OperatorCommands.literal("next").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    if (!p.isCreative()) return 0;
                    // Systems below 16 jump straight to 16, the first procedural address, and any
                    // other system moves to the next id: from system 3 the target is 16, and from
                    // system 20 it is 21.
                    int next = Math.max(16, UniverseTravel.system(p) + 1);
                    // Past the catalog's last system the command stops without moving the player.
                    if (next > UniverseCatalog.MAX_SYSTEM) return 0;
                    // Travel targets body 0 of the new system, then list prints that system.
                    UniverseTravel.approach(p, UniverseRegistry.find(next, 0).planet());
                    return list(p, next);
                }))
                .then(OperatorCommands.literal("approach")
                        .then(Commands.argument("planet", IntegerArgumentType.integer(0)).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException(); int id = IntegerArgumentType.getInteger(c, "planet");
                            // Both Creative mode and a registry-valid id are required; valid
                            // accepts dense ids as well as procedural addresses at 2048 and above.
                            if (!p.isCreative() || !UniverseRegistry.valid(id)) return 0;
                            UniverseTravel.approach(p, id);
                            p.sendSystemMessage(Component.literal("Approaching " + UniverseRegistry.entry(id).spec().name() + ". Fly towards it to enter real terrain."));
                            return 1;
                        })))
                .then(OperatorCommands.literal("land").then(Commands.argument("planet", IntegerArgumentType.integer(0)).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException(); int id = IntegerArgumentType.getInteger(c, "planet");
                    // land uses the same Creative and validity checks as approach but calls
                    // UniverseTravel.arrive instead of approach.
                    if (!p.isCreative() || !UniverseRegistry.valid(id)) return 0; UniverseTravel.arrive(p, id); return 1; }))));
    }

    /**
     * Prints physical data and the terrain recipe on one line, then spin and atmosphere on
     * another, plus a ring line when the body has rings. Returns 0 only for an id the registry
     * rejects.
     */
    private static int info(ServerPlayer player, int id) {
        if (!UniverseRegistry.valid(id)) return 0;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(id);
        var b = entry.spec();
        PlanetEnvironment p = PlanetEnvironment.of(b);
        var state = UniverseSavedData.get(player.serverLevel()).body(entry.system(), entry.body());
        // A saved mass of exactly zero marks a body removed by impact; the report stops here, so
        // no gravity or spin is computed for it.
        if (state.mass() == 0) {
            player.sendSystemMessage(Component.literal(b.name() + " was destroyed by a stellar impact. Its terrain save has been retained, but it is no longer a travel destination."));
            return 1;
        }
        var loaded = com.obrolio.stellarascent.physics.PlanetSubLevels.body(player.serverLevel(), id);
        // Legacy means the body's sub-level is loaded but lacks diverse terrain; its environment
        // is then rebuilt from the terrain seed alone, and a note is appended to the output line.
        boolean legacy = loaded != null && !com.obrolio.stellarascent.physics.PlanetSubLevels.diverseTerrain(loaded);
        if (legacy) p = PlanetEnvironment.vanilla(b.terrainSeed());
        // The climate temperature is in kelvin and is converted to Celsius in the output by
        // subtracting 273.15.
        double k = StellarClimate.temperature(UniverseSavedData.get(player.serverLevel()), entry);
        boolean huge = HugeWorldFormat.enabled(player.serverLevel());
        // In the non-huge format the diameter is scale times 384, twice the 192-block unit used by
        // Entry.scale, so a body with a runtime radius of 384 blocks has scale 2 and shows 768.0.
        double diameter = huge ? HugeBody.terrain(b, WorldScale.HUGE).terrainDiameter() : entry.scale() * 384.0;
        String terrain = huge ? "unit blocks (1:72, locally streamed)" : "astronomical blocks (384-block local scene)";
        // The raw gravity figure divides the Earth-relative mass by scale squared, so a mass ratio
        // of 8 at scale 2 reads 2 g. The playable figure comes from surfaceGravity with its clamp,
        // and the recipe field prints the environment seed as 16 hex digits.
        player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                "%s | diameter %.1f %s | mass %.4g Earth | gravity %.3g g (playable %.2f g) | %.1f °C mean | %s / %s | %s | %s | recipe %016x",
                b.name(), diameter, terrain, state.mass() / 3.0034900554444265e-06, state.mass() / 3.0034900554444265e-06 / (entry.scale() * entry.scale()),
                UniverseRegistry.surfaceGravity(id), k - 273.15, p.shape(), p.geology(),
                p.singleBiome() ? "single biome: " + p.biome() : "mixed biomes", p.fauna(), p.seed())
                + (legacy ? " | preserved legacy terrain" : "")));
        PlanetaryRings.Belt ring = PlanetaryRings.of(b);
        if (ring != null) player.sendSystemMessage(Component.literal("Orbital ring: 2048 persistent orbiting rock/ice asteroids; track with a telescope, approach to mine. /stellarorbit circular " + id));
        // Spin data comes from the shared cache in UniverseFrames. Signs of period and tilt are
        // dropped, and the period is shown in 24000-tick days, so 36000 ticks reads 1.500.
        // Pressure uses the catalog environment even when legacy terrain replaced p above.
        CelestialSpin spin = UniverseFrames.spin(UniverseRegistry.catalog().system(entry.system()), entry.body());
        player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                "Spin: %.3f Minecraft days/revolution | axis tilt %.1f degrees | %s | atmosphere %.4g Earth pressures",
                Math.abs(spin.periodTicks()) / 24000.0, Math.toDegrees(Math.abs(spin.tilt())),
                spin.lunar() ? "nominally tidally locked" : "independent axial rotation",
                TerraformAtmospheres.pressure(PlanetEnvironment.of(b)))));
        return 1;
    }

    /**
     * Prints a system header, then its bodies eight per line as id, name and kind, with a rings
     * tag where one exists; 19 bodies give lines of 8, 8 and 3. Returns 0 only when no catalog has
     * been configured.
     */
    private static int list(ServerPlayer p, int system) {
        if (UniverseRegistry.catalog() == null) return 0;
        var s = UniverseRegistry.catalog().system(system);
        p.sendSystemMessage(Component.literal(s.name() + " | galactic region " + s.galaxy() + " | /stellartravel land <id> or approach <id> (Creative)."));
        List<UniverseRegistry.Entry> entries = UniverseRegistry.inSystem(system);
        for (int start = 0; start < entries.size(); start += 8) {
            StringBuilder line = new StringBuilder();
            for (UniverseRegistry.Entry e : entries.subList(start, Math.min(start + 8, entries.size())))
                line.append(e.planet()).append(": ").append(e.spec().name()).append(" [").append(e.spec().kind())
                        .append(PlanetaryRings.of(e.spec()) == null ? "" : ", rings").append("]  ");
            p.sendSystemMessage(Component.literal(line.toString()));
        }
        return 1;
    }

    /**
     * Maps a galaxy and star pair to a system address, starts the approach to its first body and
     * lists the system; the star defaults to 0 when the argument is omitted.
     */
    private static int explore(ServerPlayer p, int galaxy, int star) {
        if (!p.isCreative() || UniverseRegistry.catalog() == null) return 0;
        int system = ProceduralUniverse.address(galaxy, star);
        UniverseTravel.approach(p, UniverseRegistry.find(system, 0).planet());
        p.sendSystemMessage(Component.literal("Exploring procedural galaxy " + galaxy + ", star " + star + ". Stars have fictional landable crusts; use /stellartravel land <id>."));
        return list(p, system);
    }

    private UniverseCommands() {}
}
