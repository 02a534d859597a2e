/*
 * Registers the mod's chat commands and implements each one as a static handler that takes the
 * executing player, changes stored state and replies with a system message. The flight tree is
 * built once by command() and registered under three aliases, and the creature and alien trees are
 * each built by a factory method and registered under two names. Flight handlers load SpaceData
 * from the player's persistent data, change it, save it, and then resync flight and universe
 * state. Each handler returns 1 on success and 0 when it refuses or fails, and Brigadier reports
 * that value as the command result.
 */
package com.obrolio.stellarascent;

import com.obrolio.stellarascent.network.FlightSpeedScrollPacket;
import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.physics.BuildFlight;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.physics.SpaceFlightGravity;
import com.obrolio.stellarascent.universe.FlightOdometer;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.FaceTileStreamer;
import com.obrolio.stellarascent.world.huge.AlienMorphology;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralLife;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class SpaceCommands {
    /**
     * Upper bound of the normal speed argument and the value set by the maxspeed literal; the
     * build subcommand has its own much lower cap of 640.
     */
    public static final double MAX_SPACE_FLIGHT_SPEED = 1.0e22D;
    /**
     * Speed set by the galaxy literal, three orders of magnitude below the maximum.
     */
    public static final double GALAXY_SPACE_FLIGHT_SPEED = 1.0e19D;
    public static final double WARP_FLIGHT_THRESHOLD = 20000.0D;

    /**
     * Called with the server's command dispatcher; each register call adds one root literal, so
     * aliases are separate trees that share the same handlers.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The same tree goes under three names, so any edit to command() changes all three aliases
        // at once.
        event.getDispatcher().register(command("spacefly"));
        event.getDispatcher().register(command("spaceflight"));
        event.getDispatcher().register(command("flightspeed"));
        // The circular argument is a planet index of at least 0, and the result is 1 only when
        // circularOrbit reports success.
        event.getDispatcher().register(OperatorCommands.literal("stellarorbit")
                .then(OperatorCommands.literal("coast").executes(context -> {
                    UniverseTravel.coast(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(OperatorCommands.literal("circular").then(Commands.argument("planet", IntegerArgumentType.integer(0))
                        .executes(context -> UniverseTravel.circularOrbit(context.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(context, "planet")) ? 1 : 0))));
        // Prints diagnostics from the huge-world runtime when it is enabled for the player, and
        // otherwise from the compact-terrain streamer plus the attachment and spawn-hold flags.
        event.getDispatcher().register(OperatorCommands.literal("stellarstatus").executes(context -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            if (HugeWorldRuntime.enabled(player)) {
                player.sendSystemMessage(Component.literal("Create: Universe " + StellarAscent.version() + " | "
                        + HugeWorldRuntime.diagnostics(player)));
                return 1;
            }
            ServerSubLevel body = PlanetSubLevels.body(player.serverLevel(), 0);
            // The cast relies on the player entity implementing the movement extension. attached
            // is true only when the tracked sub-level is the same object as the sub-level for body
            // 0, and it is false when that body is null.
            SubLevel tracked = ((EntityMovementExtension) player).sable$getTrackingSubLevel();
            player.sendSystemMessage(Component.literal("Create: Universe " + StellarAscent.version()
                    + " (compact terrain) | " + FaceTileStreamer.diagnostics()
                    + " | attached=" + (body != null && tracked == body)
                    + " | spawnHold=" + player.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold")));
            return 1;
        }));
        // strong_winds and acid_rain differ only in the boolean passed to rareWeather, where true
        // means wind.
        event.getDispatcher().register(OperatorCommands.literal("stellarweather")
                .then(OperatorCommands.literal("strong_winds")
                        .executes(context -> rareWeather(context.getSource().getPlayerOrException(), true)))
                .then(OperatorCommands.literal("acid_rain")
                        .executes(context -> rareWeather(context.getSource().getPlayerOrException(), false)))
                .then(OperatorCommands.literal("clear")
                        .executes(context -> clearRareWeather(context.getSource().getPlayerOrException()))));
        // Years may be given with or without the skip keyword. Both forms accept 0.001 to 1e15 and
        // reach the same handler.
        event.getDispatcher().register(OperatorCommands.literal("stellartime")
                .then(OperatorCommands.literal("skip").then(Commands.argument("years", DoubleArgumentType.doubleArg(0.001, 1.0e15))
                        .executes(context -> skipTime(context.getSource().getPlayerOrException(), DoubleArgumentType.getDouble(context, "years")))))
                .then(Commands.argument("years", DoubleArgumentType.doubleArg(0.001, 1.0e15))
                        .executes(context -> skipTime(context.getSource().getPlayerOrException(), DoubleArgumentType.getDouble(context, "years")))));
        // Two aliases per creature; the boolean picks the whale (true) or the planet-eater worm
        // (false).
        event.getDispatcher().register(creatureCommand("stellarwhale", true));
        event.getDispatcher().register(creatureCommand("spacewhale", true));
        event.getDispatcher().register(creatureCommand("stellarworm", false));
        event.getDispatcher().register(creatureCommand("planetworm", false));
        // Both alien aliases get identical trees built by alienCommand.
        event.getDispatcher().register(alienCommand("stellaralien"));
        event.getDispatcher().register(alienCommand("stelleralien"));
        event.getDispatcher().register(OperatorCommands.literal("stellarlife").executes(context -> lifeStatus(context.getSource().getPlayerOrException())));
        // The command does the same teleport with or without the dragon literal.
        event.getDispatcher().register(OperatorCommands.literal("stellarend")
                .executes(context -> teleportToDragon(context.getSource().getPlayerOrException()))
                .then(OperatorCommands.literal("dragon")
                        .executes(context -> teleportToDragon(context.getSource().getPlayerOrException()))));
    }

    /**
     * In the alien tree, the bare name and spawn both call the one-argument spawnRandomAlien,
     * speaker calls it with plan 0 and an extra true flag, and one literal per plan index spawns
     * that plan.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> alienCommand(String name) {
        LiteralArgumentBuilder<CommandSourceStack> root = OperatorCommands.literal(name)
                .executes(context -> spawnAlien(context.getSource().getPlayerOrException()));
        root.then(OperatorCommands.literal("spawn")
                .executes(context -> spawnAlien(context.getSource().getPlayerOrException())));
        root.then(OperatorCommands.literal("speaker")
                .executes(context -> ProceduralLife.spawnRandomAlien(context.getSource().getPlayerOrException(), 0, true) != null ? 1 : 0));
        // An entry's position in this array is the plan index passed on, so humanoid is plan 0 and
        // slug is plan 13; reordering the array changes which plan each literal spawns.
        String[] forms = {"humanoid", "quadruped", "radial", "serpent", "glider", "tentacled",
                "hydra", "fish", "bird", "dragon", "insect", "crab", "manta", "slug"};
        for (int i = 0; i < forms.length; i++) {
            // Copied to a local because the lambda needs an effectively final value and cannot
            // capture the loop counter.
            int plan = i;
            root.then(OperatorCommands.literal(forms[i])
                    .executes(context -> ProceduralLife.spawnRandomAlien(context.getSource().getPlayerOrException(), plan) != null ? 1 : 0));
        }
        // Indices 14 to 85 take their literal names from PLAN_NAMES and skip 22 to 37. That gives
        // 8 plans from 14 to 21 plus 48 from 38 to 85, so 56 literals in all. PLAN_NAMES must
        // therefore hold at least 86 entries, or registration throws.
        for (int i = 14; i < 86; i++) {
            if (i >= 22 && i < 38) {
                continue;
            }
            int plan = i;
            // Spaces and hyphens become underscores so that each plan name forms a single literal
            // token.
            String form = AlienMorphology.PLAN_NAMES[i].replace(' ', '_').replace('-', '_');
            root.then(OperatorCommands.literal(form)
                    .executes(context -> ProceduralLife.spawnRandomAlien(context.getSource().getPlayerOrException(), plan) != null ? 1 : 0));
        }
        return root;
    }

    /**
     * The bare name and the spawn literal run the same action, so both forms work.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> creatureCommand(String name, boolean whale) {
        LiteralArgumentBuilder<CommandSourceStack> root = OperatorCommands.literal(name)
                .executes(context -> spawnCreature(context.getSource().getPlayerOrException(), whale));
        root.then(OperatorCommands.literal("spawn")
                .executes(context -> spawnCreature(context.getSource().getPlayerOrException(), whale)));
        return root;
    }

    /**
     * On success the message names the body by looking up the player's current planet index in the
     * registry.
     */
    private static int spawnCreature(ServerPlayer player, boolean whale) {
        Mob mob = whale ? ProceduralLife.spawnSpaceWhale(player) : ProceduralLife.spawnPlanetEater(player);
        if (mob == null) {
            player.sendSystemMessage(Component.literal("The creature could not be created here."));
            return 0;
        }
        String body = UniverseRegistry.entry(UniverseTravel.planet(player)).spec().name();
        player.sendSystemMessage(Component.literal(whale
                ? "A planet-scale stellar whale is now orbiting " + body + ". Look above you; use the telescope to zoom in."
                : "A giant planet-eater worm is burrowing beneath your location on " + body + "."));
        return 1;
    }

    /**
     * Outside the huge-world runtime it only prints a hint and returns 1. Inside it, it reports
     * the planet profile's epithet and the resident count.
     */
    private static int lifeStatus(ServerPlayer player) {
        if (!HugeWorldRuntime.enabled(player)) {
            player.sendSystemMessage(Component.literal("Life ecology is active on breathable planets; /stellarwhale and /stellarworm create the test creatures."));
            return 1;
        }
        int planet = UniverseTravel.planet(player);
        ProceduralLife.Profile profile = ProceduralLife.profile(planet);
        // A null habitat counts as zero residents rather than failing.
        int count = HugeWorldRuntime.habitat(player) == null ? 0
                : HugeEcology.residents(HugeWorldRuntime.habitat(player)).size();
        player.sendSystemMessage(Component.literal("Life on " + UniverseRegistry.entry(planet).spec().name()
                + ": " + profile.epithet() + " | residents=" + count
                + " | aquatic spawning is enabled where resident water is present."));
        return 1;
    }

    /**
     * Refused in transit because the weather is stored per planet index, taken from
     * UniverseTravel.planet.
     */
    private static int rareWeather(ServerPlayer player, boolean wind) {
        if (UniverseTravel.transit(player)) {
            player.sendSystemMessage(Component.literal("Rare weather can only be enabled while on a planet."));
            return 0;
        }
        int planet = UniverseTravel.planet(player);
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        // The expiry is the current game time plus 12000 ticks, which at 20 ticks per second is
        // the 10 minutes quoted in the message.
        data.setRareWeather(planet, player.serverLevel().getGameTime() + 12_000L, wind);
        // Called after the saved data changes, the same order used by the other handlers that
        // modify it.
        UniverseService.send(player);
        player.sendSystemMessage(Component.literal((wind ? "Strong winds" : "Acid rain")
                + " enabled on " + UniverseRegistry.entry(planet).spec().name() + " for 10 minutes."));
        return 1;
    }

    /**
     * Clears both kinds on the current planet, using true for winds and false for acid rain as
     * rareWeather does; unlike rareWeather, it does not check transit.
     */
    private static int clearRareWeather(ServerPlayer player) {
        int planet = UniverseTravel.planet(player);
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        data.clearRareWeather(planet, true);
        data.clearRareWeather(planet, false);
        UniverseService.send(player);
        player.sendSystemMessage(Component.literal("Strong winds and acid rain cleared on "
                + UniverseRegistry.entry(planet).spec().name() + "."));
        return 1;
    }

    /**
     * Needs permission level 2. fastForwardYears runs against the player's current system, and any
     * RuntimeException it throws is shown in chat and turned into a 0 result.
     */
    private static int skipTime(ServerPlayer player, double years) {
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("You need permission level 2 to skip astronomical time."));
            return 0;
        }
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        try {
            // The returned report goes only to the debug log, not to chat.
            List<String> report = data.fastForwardYears(years, UniverseTravel.system(player));
            UniverseService.send(player);
            StellarAscent.LOGGER.debug("Astronomical time jump: {}", report);
            player.sendSystemMessage(Component.literal("Advanced "
                    + BigDecimal.valueOf(years).stripTrailingZeros().toPlainString()
                    + (years == 1.0D ? " year." : " years.")));
            return 1;
        } catch (RuntimeException ex) {
            player.sendSystemMessage(Component.literal("Time skip aborted: " + ex.getMessage()));
            return 0;
        }
    }

    /**
     * Builds the flight tree. It has build mode (default speed 8, capped at 640), a bare speed or
     * enable speed for normal drive up to MAX_SPACE_FLIGHT_SPEED, the maxspeed and galaxy presets,
     * status, assist toggles and coast. Both build off and disable call disable.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> command(String name) {
        return OperatorCommands.literal(name)
                .then(OperatorCommands.literal("build")
                        .executes(context -> enable(context.getSource().getPlayerOrException(), 8.0D, true))
                        .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.05D, 640.0D))
                                .executes(context -> enable(context.getSource().getPlayerOrException(), DoubleArgumentType.getDouble(context, "speed"), true)))
                        .then(OperatorCommands.literal("off").executes(context -> disable(context.getSource().getPlayerOrException()))))
                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.05D, MAX_SPACE_FLIGHT_SPEED))
                        .executes(context -> enable(context.getSource().getPlayerOrException(), DoubleArgumentType.getDouble(context, "speed"))))
                .then(OperatorCommands.literal("enable").then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.05D, MAX_SPACE_FLIGHT_SPEED))
                        .executes(context -> enable(context.getSource().getPlayerOrException(), DoubleArgumentType.getDouble(context, "speed")))))
                .then(OperatorCommands.literal("maxspeed")
                        .executes(context -> enable(context.getSource().getPlayerOrException(), MAX_SPACE_FLIGHT_SPEED)))
                .then(OperatorCommands.literal("galaxy")
                        .executes(context -> enable(context.getSource().getPlayerOrException(), GALAXY_SPACE_FLIGHT_SPEED)))
                .then(OperatorCommands.literal("status")
                        .executes(context -> status(context.getSource().getPlayerOrException())))
                .then(OperatorCommands.literal("assist")
                        .then(OperatorCommands.literal("on").executes(context -> assist(context.getSource().getPlayerOrException(), true)))
                        .then(OperatorCommands.literal("off").executes(context -> assist(context.getSource().getPlayerOrException(), false))))
                .then(OperatorCommands.literal("disable").executes(context -> disable(context.getSource().getPlayerOrException())))
                .then(OperatorCommands.literal("coast").executes(context -> {
                    UniverseTravel.coast(context.getSource().getPlayerOrException());
                    return 1;
                }));
    }

    /**
     * Normal drive is the three-argument form with build mode off.
     */
    private static int enable(ServerPlayer player, double speed) {
        return enable(player, speed, false);
    }

    /**
     * Requires Creative mode. It then stores the drive settings in SpaceData before preparing
     * gravity, resetting the drive and granting flight, so the persisted speed and mode are in
     * place before the flight sync and universe update run.
     */
    private static int enable(ServerPlayer player, double speed, boolean build) {
        if (!player.isCreative()) {
            player.sendSystemMessage(Component.literal("Space flight requires Creative mode."));
            return 0;
        }
        FlightSpeedScrollPacket.forget(player.getUUID());
        SpaceData data = SpaceData.load(player);
        data.spaceFlyEnabled = true;
        data.buildFlight = build;
        data.spaceFlySpeed = speed;
        data.save(player);
        SpaceFlightGravity.prepare(player);
        UniverseTravel.resetDrive(player);
        // Both ability flags are set, then onUpdateAbilities sends the updated abilities to the
        // client.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        SpaceNetwork.syncFlight(player, true);
        UniverseService.send(player);
        // Build mode also sets up the construction frame, then returns before the normal-drive
        // message and the speed hint.
        if (build) {
            HugeWorldRuntime.constructionFrame(player);
            player.sendSystemMessage(Component.literal("Build flight on: " + FlightSettings.format(speed)
                    + ". WASD to move, Space up, Sneak down; release to stop. Gravity and planetary drift are ignored. Lock your contraption with the physics staff, then build beside it. /spaceflight disable to exit."));
            return 1;
        }
        player.sendSystemMessage(Component.literal("Flight speed replaced: "
                + FlightSettings.format(speed)
                + ". Hold W to fly where you look; release to stop relative to nearby bodies (or stop in empty space). Arrow keys pitch/yaw; Z/C roll. Nearby-body assist is "
                + (UniverseTravel.flightAssistEnabled(player) ? "ON" : "OFF")
                + ". Ctrl + mouse wheel changes speed. /spaceflight assist off allows gravity while moving."));
        // The extra hint appears only in transit, when the observer vector is longer than 1000 and
        // the speed is under 1e9. For example, speed 5e8 at length 2000 triggers it, while speed
        // 2e9 does not.
        if (UniverseTravel.transit(player)
                && UniverseTravel.observer(player).length() > 1000.0D
                && speed < 1.0e9D) {
            player.sendSystemMessage(Component.literal("This speed is active, but distant stars may appear stationary. /spaceflight status reports deep-space distance since this speed change."));
        }
        return 1;
    }

    /**
     * Returns 0 with a message when no alien is produced; success sends no message from here.
     */
    private static int spawnAlien(ServerPlayer player) {
        Mob mob = ProceduralLife.spawnRandomAlien(player);
        if (mob == null) {
            player.sendSystemMessage(Component.literal("No suitable alien habitat was available here."));
            return 0;
        }
        return 1;
    }

    /**
     * Outside a huge-world habitat, it scans every entity in the player's level for living Ender
     * Dragons and teleports 2 blocks above the closest by squared distance. Inside a habitat, it
     * targets the nearest resident dragon, or the habitat's end target when none is present.
     */
    private static int teleportToDragon(ServerPlayer player) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        if (habitat == null) {
            ArrayList<EnderDragon> dragons = new ArrayList<>();
            for (Entity entity : player.serverLevel().getAllEntities()) {
                if (entity instanceof EnderDragon dragon && dragon.isAlive()) {
                    dragons.add(dragon);
                }
            }
            if (!dragons.isEmpty()) {
                // orElseThrow cannot throw here because the list was just checked to be non-empty.
                EnderDragon dragon = dragons.stream()
                        .min(Comparator.comparingDouble(d -> d.distanceToSqr(player))).orElseThrow();
                player.teleportTo(dragon.getX(), dragon.getY() + 2.0D, dragon.getZ());
                player.sendSystemMessage(Component.literal("Teleported to the nearest Ender Dragon."));
                return 1;
            }
            player.sendSystemMessage(Component.literal("No Ender Dragon arena is loaded in this world."));
            return 0;
        }
        Vec3 target = HugeEcology.residents(habitat).stream()
                .filter(m -> m instanceof EnderDragon)
                .min(Comparator.comparingDouble(m -> m.distanceToSqr(player)))
                .map(Entity::position)
                .orElse(habitat.endTarget());
        // The target is in scene coordinates; the habitat frame converts it to body coordinates
        // before portalArrival moves the player to that planet.
        Vector3d body = habitat.frame().sceneToBody(new Vector3d(target.x, target.y, target.z));
        HugeWorldRuntime.portalArrival(player, habitat.planet(), body, null);
        player.sendSystemMessage(Component.literal("Teleporting to this world's Ender Dragon arena."));
        return 1;
    }

    /**
     * Turns off both space flight and build flight in the saved data, restores gravity, resets the
     * drive, then resyncs.
     */
    private static int disable(ServerPlayer player) {
        SpaceData data = SpaceData.load(player);
        data.spaceFlyEnabled = false;
        data.buildFlight = false;
        data.save(player);
        player.setNoGravity(false);
        UniverseTravel.resetDrive(player);
        SpaceNetwork.syncFlight(player, true);
        UniverseService.send(player);
        player.sendSystemMessage(Component.literal("Space flight disabled."));
        return 1;
    }

    /**
     * Returns 0 with no message outside Creative. The assist flag is stored and synced even during
     * build flight, where it only takes effect after leaving it.
     */
    private static int assist(ServerPlayer player, boolean enabled) {
        if (!player.isCreative()) {
            return 0;
        }
        UniverseTravel.flightAssist(player, enabled);
        SpaceNetwork.syncFlight(player, false);
        if (BuildFlight.enabled(player)) {
            player.sendSystemMessage(Component.literal("Build flight stays gravity-free. This hover-assist setting applies after leaving build flight."));
            return 1;
        }
        player.sendSystemMessage(Component.literal(enabled
                ? "Nearby-body hover assist on; it fades gradually in deep space."
                : "Hover assist off: gravity acts during spaceflight, even after releasing W."));
        return 1;
    }

    /**
     * Build flight gets a short line. Otherwise the line shows the stored drive speed, the live
     * deep-space speed in transit, and the distance and powered seconds since the last speed
     * change. The live speed is velocity length times blocks per AU, so a length of 0.5 at 1000
     * blocks per AU shows 500.
     */
    private static int status(ServerPlayer player) {
        SpaceData data = SpaceData.load(player);
        boolean transit = UniverseTravel.transit(player);
        if (BuildFlight.enabled(player)) {
            player.sendSystemMessage(Component.literal("Build flight: " + FlightSettings.format(data.spaceFlySpeed)
                    + " | Gravity off | WASD, Space up, Sneak down | /spaceflight disable"));
            return 1;
        }
        player.sendSystemMessage(Component.literal((data.spaceFlyEnabled ? "Drive set " + FlightSettings.format(data.spaceFlySpeed) : "Drive disabled")
                + " | " + (transit ? "Deep space | Moving " + FlightSettings.format(UniverseTravel.velocity(player).length() * UniverseTravel.blocksPerAU(player)) : "Local scene (deep-space meter paused)")
                + " | Deep-space travel since speed change: " + FlightOdometer.formatDistance(UniverseTravel.driveDistance(player))
                + String.format(Locale.ROOT, " in %.2f powered seconds", UniverseTravel.driveSeconds(player))));
        return 1;
    }

    /**
     * Private, so this holder of static command handlers is never instantiated.
     */
    private SpaceCommands() {
    }
}
