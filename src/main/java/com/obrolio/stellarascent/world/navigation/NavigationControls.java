/*
 * Serves the menus of seven kinds of block device. A right-click on one of them is cancelled and
 * answered by `open`, which sends a `NavigationReply` packet. Its `CompoundTag` describes that
 * device's state. `receive` checks a `NavigationRequest` from the client against the player's
 * mode, the chunk, the device type, build permission and reach. It then acts on the request's
 * numeric action code to change the device, and often resends the menu through `open`. `receive`
 * and the `/spacecoords track` command both keep the player's persistent `StellarSpaceTarget` and
 * `StellarBeaconTarget` keys exclusive: writing one removes the other. Tick and logout hooks keep
 * the navigator item's readout and approach state current.
 */
package com.obrolio.stellarascent.world.navigation;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.physics.AutopilotConnection;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.ThrusterAutopilot;
import com.obrolio.stellarascent.physics.WiredPilot;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.DeviceInteractions;
import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;
import com.obrolio.stellarascent.world.RedstoneTimerBlockEntity;
import com.obrolio.stellarascent.world.SpaceSpeedometerBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconNavigatorItem;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.TimeWarperBlockEntity;
import com.obrolio.stellarascent.world.TrailerBlockEntity;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent")
public final class NavigationControls {
    @SubscribeEvent public static void click(PlayerInteractEvent.RightClickBlock event) {
        // Sneaking, or a `DeviceInteractions` skip, leaves the click to normal block handling
        // instead of opening a menu.
        if (event.getEntity().isShiftKeyDown() || DeviceInteractions.skipMenu(event)) return;
        BlockEntity blockEntity = event.getLevel().getBlockEntity(event.getPos());
        // Only these seven block entity types get a menu; any other block entity, or none, leaves
        // the event untouched.
        if (!(blockEntity instanceof AstralFlightAssistBlockEntity
                || blockEntity instanceof StellarBeaconBlockEntity
                || blockEntity instanceof TrailerBlockEntity
                || blockEntity instanceof FlightBrakeBlockEntity
                || blockEntity instanceof SpaceSpeedometerBlockEntity
                || blockEntity instanceof RedstoneTimerBlockEntity
                || blockEntity instanceof TimeWarperBlockEntity)) return;
        // The click is cancelled on both logical sides so the block's own use action never runs,
        // but only the server-side player is sent the menu packet.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player) open(player, event.getPos());
    }

    public static void open(ServerPlayer player, BlockPos pos) { open(player, pos, false); }
    /**
     * Builds a reply tag and sends it to this player only. The time warper and timer return early
     * with their own fields, so they never receive coordinates or lists. The `automation` flag is
     * only written for the flight assist.
     */
    public static void open(ServerPlayer player, BlockPos pos, boolean automation) {
        BlockEntity blockEntity = player.serverLevel().getBlockEntity(pos);
        CompoundTag tag = new CompoundTag();
        // Every reply carries the player's current space position, whatever the device.
        tag.putString("Here", SpaceNavigation.position(player).share());
        if (blockEntity instanceof TimeWarperBlockEntity warper) {
            tag.putBoolean("TimeWarperMenu", true);
            tag.putString("Duration", warper.amount());
            tag.putInt("Unit", warper.unit());
            tag.putBoolean("Charging", warper.charging());
            tag.putString("Result", warper.result());
            PacketDistributor.sendToPlayer(player, new NavigationReply(pos, tag));
            return;
        }
        if (blockEntity instanceof RedstoneTimerBlockEntity timer) {
            tag.putBoolean("TimerMenu", true);
            tag.putString("Duration", timer.amount());
            tag.putInt("Unit", timer.unit());
            tag.putLong("Remaining", timer.remaining());
            tag.putBoolean("Running", timer.running());
            tag.putBoolean("Output", timer.signal());
            PacketDistributor.sendToPlayer(player, new NavigationReply(pos, tag));
            return;
        }
        // The flight assist is tested twice: its automation settings are written here, before the
        // tracked coordinates, and its navigation state further down.
        if (blockEntity instanceof AstralFlightAssistBlockEntity assist) {
            tag.putBoolean("AutomationMenu", automation);
            tag.putBoolean("ArrivalEnabled", assist.arrivalEnabled());
            tag.putBoolean("StopOnArrival", assist.stopOnArrival());
            tag.putDouble("ArrivalRange", assist.arrivalRange());
            tag.putInt("RedstoneAction", assist.inputAction().ordinal());
            tag.putBoolean("ArrivalSignal", assist.arrivalSignal());
        }
        // The player's tracked coordinates go in first and may be removed or replaced below. The
        // assist's own target fields take precedence over them.
        SpaceCoordinates target = SpaceNavigation.tracked(player);
        if (target != null) tag.putString("Coordinates", target.share());
        if (blockEntity instanceof AstralFlightAssistBlockEntity assist) {
            tag.putBoolean("Assist", true);
            tag.putBoolean("Autopilot", assist.autopilot());
            tag.putBoolean("Orbiting", assist.orbiting());
            tag.putInt("FlightMode", assist.mode().ordinal());
            if (assist.orbitLock() != null) tag.putDouble("OrbitRadius", assist.orbitLock().radius());
            tag.putString("PilotStatus", assist.autopilotStatus());
            tag.putInt("EngineCount", assist.engines());
            // Trace of the `Coordinates` key for an assist: the tracked value is removed when a
            // planet index is 0 or more, or a discovery id is set. It is then replaced by the
            // assist's own coordinates when those exist, and finally removed if a beacon is
            // targeted. An assist with planet 3 and saved coordinates therefore sends both
            // `Planet` 3 and `Coordinates`.
            if (assist.targetPlanet() >= 0) tag.remove("Coordinates");
            // Written even when negative, so the client always receives a planet field for an
            // assist.
            tag.putInt("Planet", assist.targetPlanet());
            if (!assist.targetDiscovery().isBlank()) { tag.putString("Discovery", assist.targetDiscovery()); tag.remove("Coordinates"); }
            tag.put("Bodies", scannedBodies(DiscoveryData.get(player), UniverseTravel.system(player),
                    UniverseSavedData.get(player.serverLevel())));
            if (assist.coordinates() != null) tag.putString("Coordinates", assist.coordinates().share());
        } else if (blockEntity instanceof StellarBeaconBlockEntity beacon) {
            tag.putBoolean("BeaconMenu", true);
            tag.putString("Name", beacon.name());
            tag.putBoolean("Active", beacon.active());
            tag.putInt("Color", beacon.color());
        } else if (blockEntity instanceof FlightBrakeBlockEntity brake) {
            tag.putBoolean("BrakeMenu", true);
            tag.putString("PilotStatus", brake.status());
            tag.putString("PilotKeys", brake.keys());
            tag.putInt("EngineCount", brake.engines());
        } else if (blockEntity instanceof TrailerBlockEntity trailer) {
            tag.putBoolean("TrailerMenu", true);
            tag.putBoolean("Active", trailer.active());
            tag.putInt("Color", trailer.color());
            tag.putString("Style", trailer.style());
        } else if (blockEntity instanceof SpaceSpeedometerBlockEntity speedometer) {
            tag.putBoolean("SpeedometerMenu", true);
            tag.putBoolean("Advanced", speedometer.vectorMode());
            tag.putInt("BackgroundOpacity", speedometer.backgroundOpacity());
            tag.putBoolean("Powered", speedometer.powered());
            tag.putDouble("Speed", speedometer.total());
        } else return;
        // Only the flight assist's menu lists the active beacons, sorted by name.
        if (blockEntity instanceof AstralFlightAssistBlockEntity) {
            tag.put("Beacons", activeBeacons(StellarBeaconSavedData.get(player.serverLevel())));
            if (((AstralFlightAssistBlockEntity) blockEntity).targetBeacon() != null) {
                tag.putString("Beacon", ((AstralFlightAssistBlockEntity) blockEntity).targetBeacon().toString());
                tag.remove("Coordinates");
            }
        }
        PacketDistributor.sendToPlayer(player, new NavigationReply(pos, tag));
    }

    /**
     * Runs a client menu request. Actions 0 and 16 reopen any device. The time warper and timer
     * take their own codes, and each other device accepts only the codes in its branch. Unmatched
     * codes return silently without a reply.
     */
    public static void receive(ServerPlayer player, NavigationRequest request) {
        // A request for a position whose chunk is not loaded is dropped before any block entity
        // lookup.
        if (player.isSpectator() || !player.serverLevel().hasChunkAt(request.pos())) return;
        BlockEntity blockEntity = player.serverLevel().getBlockEntity(request.pos());
        if (!(blockEntity instanceof AstralFlightAssistBlockEntity
                || blockEntity instanceof SpaceSpeedometerBlockEntity
                || blockEntity instanceof StellarBeaconBlockEntity
                || blockEntity instanceof TrailerBlockEntity
                || blockEntity instanceof FlightBrakeBlockEntity
                || blockEntity instanceof RedstoneTimerBlockEntity
                || blockEntity instanceof TimeWarperBlockEntity)) return;
        // When the block sits on a Sable sub-level, its centre is moved by the sub-level's logical
        // pose into world space, so the distance check measures the real position.
        Vec3 craftPosition = Vec3.atCenterOf(request.pos());
        SubLevel craft = Sable.HELPER.getContaining(blockEntity);
        if (craft != null) craftPosition = craft.logicalPose().transformPosition(craftPosition);
        // `&&` binds tighter than `||`. The request is rejected when the player may not build. It
        // is also rejected when the player is farther than 8 blocks (64 squared) and has no
        // 3.5-block cabin reach on the craft. A player 10 blocks from the moved position but
        // within cabin reach is still accepted.
        if (!player.mayBuild() || player.position().distanceToSqr(craftPosition) > 64
                && (craft == null || !CabinInteraction.canReach(player, craft, request.pos(), 3.5))) return;
        // `NumberFormatException` and the `UUID.fromString` failure are both
        // `IllegalArgumentException`s, so bad numbers and ids below all end in the catch block.
        try {
            // Action 16 reopens the menu with the automation view flag set; 0 reopens it normally.
            if (request.action() == 0 || request.action() == 16) { open(player, request.pos(), request.action() == 16); return; }
            // The time warper only understands actions 19 (begin, passing the request's text and
            // number fields) and 20 (cancel). It then gets a fresh menu.
            if (blockEntity instanceof TimeWarperBlockEntity warper) {
                if (request.action() == 19) warper.begin(player, request.coordinates(), request.planet());
                else if (request.action() == 20) warper.cancel();
                else return;
                open(player, request.pos()); return;
            }
            // For the timer, action 15 carries configuration in the text and number fields, 17
            // starts it, 18 resets it. Each is followed by a fresh menu.
            if (blockEntity instanceof RedstoneTimerBlockEntity timer) {
                if (request.action() == 15) timer.configure(request.coordinates(), request.planet());
                else if (request.action() == 17) timer.start();
                else if (request.action() == 18) timer.reset();
                else return;
                open(player, request.pos()); return;
            }
            // The assist's automation text must be three space-separated fields: two flags that
            // are exactly `0` or `1`, then a number. "1 0 250" passes true, 250.0, false and the
            // request's number field. A non-numeric third field throws, and because the action is
            // 15 the exception's own message reaches the player.
            if (request.action() == 15 && blockEntity instanceof AstralFlightAssistBlockEntity assist) {
                String[] parts = request.coordinates().split(" ");
                if (parts.length != 3 || !java.util.Set.of("0", "1").contains(parts[0])
                        || !java.util.Set.of("0", "1").contains(parts[1])) return;
                assist.automation(parts[0].equals("1"), Double.parseDouble(parts[2]), parts[1].equals("1"), request.planet());
                open(player, request.pos(), true); return;
            }
            // Every assist action still reaching this point, except 7, records the player's UUID
            // through `progressOwner` before it is acted on.
            if (blockEntity instanceof AstralFlightAssistBlockEntity owned && request.action() != 7) owned.progressOwner(player.getUUID());
            if (request.action() == 14 && blockEntity instanceof AstralFlightAssistBlockEntity assist) {
                // The number field holds a `Mode` ordinal; the bounds check keeps it a valid index
                // into `Mode.values()`.
                if (request.planet() < 0 || request.planet() >= AstralFlightAssistBlockEntity.Mode.values().length) return;
                assist.mode(AstralFlightAssistBlockEntity.Mode.values()[request.planet()]); return;
            }
            if (request.action() == 13 && blockEntity instanceof SpaceSpeedometerBlockEntity speedometer) {
                // Opacity must lie in 0 to 100, and the text must be exactly `basic` or
                // `advanced`.
                if (request.planet() < 0 || request.planet() > 100 || !java.util.Set.of("basic", "advanced").contains(request.coordinates())) return;
                speedometer.appearance(request.coordinates().equals("advanced"), request.planet()); return;
            }
            if (blockEntity instanceof TrailerBlockEntity trailer) {
                // The trailer accepts only action 12, a colour within 24-bit RGB (0 to 0xFFFFFF),
                // and a style listed in `TrailerBlockEntity.STYLES`.
                if (request.action() != 12 || request.planet() < 0 || request.planet() > 0xFFFFFF
                        || !TrailerBlockEntity.STYLES.contains(request.coordinates())) return;
                trailer.appearance(request.planet(), request.coordinates()); trailer.refreshPower(); return;
            }
            if (blockEntity instanceof StellarBeaconBlockEntity beacon) {
                if (request.action() != 10 && request.action() != 11) return;
                // Action 10 only renames. Action 11 also sets the colour, which is checked before
                // the rename so a bad colour leaves the name unchanged too.
                if (request.action() == 11 && (request.planet() < 0 || request.planet() > 0xFFFFFF)) return;
                beacon.rename(request.coordinates());
                if (request.action() == 11) beacon.color(request.planet());
                beacon.refreshPower(); return;
            }
            if (request.action() == 6 && blockEntity instanceof AstralFlightAssistBlockEntity assist) {
                // Number field 1 engages autopilot and any other value disengages it. Engaging
                // needs heading hold or a saved destination, a connected typewriter and power,
                // checked in that order. The first failure sends its message. Disengaging skips
                // every check.
                if (request.planet() == 1 && !assist.headingHold() && assist.targetPlanet() < 0
                        && assist.coordinates() == null && assist.targetBeacon() == null
                        && assist.targetDiscovery().isBlank()) {
                    player.sendSystemMessage(Component.literal("Save a destination before engaging autopilot.")); return;
                }
                if (request.planet() == 1 && AutopilotConnection.writer(assist) == null) {
                    player.sendSystemMessage(Component.literal("Connect one typewriter using wire connectors and wire first.")); return;
                }
                if (request.planet() == 1 && !assist.power.available(player.serverLevel().getGameTime())) {
                    player.sendSystemMessage(Component.literal("Power the Flight Assist wire network from an electrical source first.")); return;
                }
                assist.autopilot(request.planet() == 1); return;
            }
            // Action 7 answers any `WiredPilot` with a thruster menu, built here rather than
            // through `open`. The connection text reports a missing typewriter before checking
            // power.
            if (request.action() == 7 && blockEntity instanceof WiredPilot pilot) {
                CompoundTag tag = new CompoundTag(); tag.putBoolean("ThrusterMenu", true); tag.put("Engines", ThrusterAutopilot.inventory(pilot));
                LinkedTypewriterBlockEntity writer = AutopilotConnection.writer(pilot);
                tag.putString("Connection", writer == null ? "No wired typewriter"
                        : pilot.power().available(player.serverLevel().getGameTime()) ? "Powered wired typewriter connected"
                        : "Wired typewriter: no electrical power");
                PacketDistributor.sendToPlayer(player, new NavigationReply(request.pos(), tag)); return;
            }
            if (request.action() == 5 && blockEntity instanceof AstralFlightAssistBlockEntity assist) {
                String id = request.coordinates();
                // A discovery id is only accepted as a target when the player's own discovery
                // record for it is selectable.
                if (!DiscoveryNavigation.selectable(DiscoveryData.get(player).record(id))) {
                    player.sendSystemMessage(Component.literal("Scan this astral object before selecting it."));
                    return;
                }
                assist.targetDiscovery(id); return;
            }
            if (request.action() == 4 && blockEntity instanceof AstralFlightAssistBlockEntity assist) {
                // A malformed id throws here and is reported by the catch block with the generic
                // coordinates message, since the action is not 15.
                java.util.UUID id = java.util.UUID.fromString(request.coordinates());
                StellarBeaconSavedData.Entry entry = StellarBeaconSavedData.get(player.serverLevel()).entry(id);
                // Beacons missing from the saved data, or present but inactive, are refused.
                if (entry == null || !entry.active()) {
                    player.sendSystemMessage(Component.literal("This beacon is no longer active."));
                    return;
                }
                assist.targetBeacon(id);
                // Selecting a beacon replaces any space coordinates the player's navigator was tracking.
                player.getPersistentData().putUUID("StellarBeaconTarget", id);
                player.getPersistentData().remove("StellarSpaceTarget"); return;
            }
            if (request.action() == 1) {
                // Parsing happens before any device is changed, so a bad coordinate string leaves
                // the device and the player's saved target untouched.
                SpaceCoordinates target = SpaceCoordinates.parse(request.coordinates());
                if (blockEntity instanceof AstralFlightAssistBlockEntity assist) assist.coordinates(target);
                else ((SpaceSpeedometerBlockEntity) blockEntity).trackCoordinates(target);
                // The coordinate target is also stored on the player and clears any beacon target,
                // the reverse of action 4.
                player.getPersistentData().put("StellarSpaceTarget", target.save());
                player.getPersistentData().remove("StellarBeaconTarget");
            } else if (request.action() == 2 && blockEntity instanceof AstralFlightAssistBlockEntity assist
                    && UniverseRegistry.valid(request.planet())) {
                // Action 2 needs a valid planet index, checked on the branch above, and the player
                // must have scanned that body. An invalid index falls to the final `else` and
                // returns silently.
                if (!knownBody(DiscoveryData.get(player), request.planet())) {
                    player.sendSystemMessage(Component.literal("Scan this astral body before selecting it.")); return;
                }
                assist.targetPlanet(request.planet());
            } else if (request.action() == 3) {
                // Action 3 clears the assist's planet with -1, or the speedometer's tracked
                // coordinates with null.
                if (blockEntity instanceof AstralFlightAssistBlockEntity assist) assist.targetPlanet(-1);
                else ((SpaceSpeedometerBlockEntity) blockEntity).trackCoordinates(null);
            } else return;
            // Only actions 1, 2 and 3 reach this confirmation; every other path has already
            // returned.
            player.sendSystemMessage(Component.literal(request.action() == 3
                    ? "Navigation target cleared." : "Navigation target saved. Coordinates can be shared with /spacecoords."));
        } catch (IllegalArgumentException exception) {
            // Timer, automation and time warper errors are shown as thrown. Every other parse
            // failure gets the fixed coordinate-format hint.
            player.sendSystemMessage(Component.literal(request.action() == 15
                    || blockEntity instanceof TimeWarperBlockEntity
                    ? exception.getMessage()
                    : "Invalid coordinates: use sector X Y Z in space blocks."));
        }
    }

    /**
     * Lists active beacons in case-insensitive name order, each tagged with kind `beacon` so the
     * client can mix them with scanned bodies.
     */
    public static ListTag activeBeacons(StellarBeaconSavedData data) {
        ListTag beacons = new ListTag();
        data.active().stream().sorted(java.util.Comparator.comparing(
                StellarBeaconSavedData.Entry::name, String.CASE_INSENSITIVE_ORDER)).forEach(entry -> {
            CompoundTag beacon = new CompoundTag();
            beacon.putString("Id", entry.id().toString());
            beacon.putString("Name", entry.name());
            beacon.putString("Kind", "beacon");
            beacons.add(beacon);
        }); return beacons;
    }

    public static boolean knownBody(DiscoveryData data, int planet) {
        // Validity is checked first, so `UniverseRegistry.entry` is only reached for a valid
        // index.
        return UniverseRegistry.valid(planet)
                && data.known(DiscoveryData.body(UniverseRegistry.entry(planet).spec().id()));
    }

    /**
     * Shortcut that passes a null universe on to the kind lookup.
     */
    public static ListTag scannedBodies(DiscoveryData data, int system) {
        return scannedBodies(data, system, null);
    }

    /**
     * Two passes build the list. First come the registry bodies in this system that the player has
     * scanned, keyed by planet index. Then come the player's selectable discovery records, with
     * planet -1 and their id. Asteroid records only appear for the system they were scanned in;
     * records of other categories are listed whatever their system.
     */
    public static ListTag scannedBodies(DiscoveryData data, int system, UniverseSavedData universe) {
        ListTag bodies = new ListTag();
        for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(system)) {
            if (!knownBody(data, entry.planet())) continue;
            CompoundTag selected = new CompoundTag();
            selected.putInt("Planet", entry.planet());
            selected.putString("Name", data.name(DiscoveryData.body(entry.spec().id()), entry.spec().name()));
            // `Locale.ROOT` keeps the lowercased kind independent of the server's default locale.
            selected.putString("Kind", entry.spec().kind().name().toLowerCase(java.util.Locale.ROOT));
            bodies.add(selected);
        }
        for (CompoundTag record : data.records()) {
            if (!DiscoveryNavigation.selectable(record)) continue;
            if (record.getString("Category").equals("asteroid")
                    && record.getCompound("Scan").getInt("System") != system) continue;
            CompoundTag selected = new CompoundTag();
            selected.putInt("Planet", -1);
            selected.putString("Id", record.getString("Id"));
            selected.putString("Name", record.getString("Name"));
            selected.putString("Kind", DiscoveryNavigation.kind(record, universe));
            bodies.add(selected);
        }
        return bodies;
    }

    /**
     * Registers `/spacecoords`, which prints the player's position as click-to-copy text.
     * `/spacecoords track` takes the remaining input as one greedy string, such as "3 100 -20 45",
     * and saves it as the navigator target.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(OperatorCommands.literal("spacecoords")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    String coordinates = SpaceNavigation.position(player).share();
                    player.sendSystemMessage(Component.literal("Space coordinates (sector X Y Z): ")
                            .append(Component.literal(coordinates).withStyle(style -> style
                                    .withColor(0x7EF4EC)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, coordinates))
                                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                            Component.literal("Click to copy; paste into flight assist or speedometer"))))));
                    // Brigadier treats a positive return value as success.
                    return 1;
                }).then(Commands.literal("track").then(Commands.argument("coordinates", StringArgumentType.greedyString())
                        .executes(context -> {
                            try {
                                SpaceCoordinates target = SpaceCoordinates.parse(StringArgumentType.getString(context, "coordinates"));
                                ServerPlayer player = context.getSource().getPlayerOrException();
                                // Saving coordinates clears the beacon target, matching the menu's
                                // action 1.
                                player.getPersistentData().put("StellarSpaceTarget", target.save());
                                player.getPersistentData().remove("StellarBeaconTarget");
                                player.sendSystemMessage(Component.literal(
                                        "Tracking space coordinates " + target.share() + " with your navigator."));
                                return 1;
                            } catch (IllegalArgumentException exception) {
                                context.getSource().sendFailure(Component.literal(
                                        "Use /spacecoords track <sector> <X> <Y> <Z>"));
                                // A parse failure reports the expected argument format and returns
                                // 0.
                                return 0;
                            }
                        }))));
    }

    /** Every half second the server refreshes each player's navigator readout of the tracked target. */
    @SubscribeEvent public static void navigator(PlayerTickEvent.Post event) {
        // `PlayerTickEvent.Post` fires on both sides; only server players are refreshed, on every
        // tenth tick of their own counter.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 10 == 0) StellarBeaconNavigatorItem.tick(player);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the navigator's approach state for this UUID when the player leaves.
        StellarBeaconNavigatorItem.clearApproach(event.getEntity().getUUID());
    }

    /**
     * Holds only static event handlers and helpers, so it is never instantiated.
     */
    private NavigationControls() {}
}
