/*
 * Runs the core stations of huge worlds and the routes that leave them. Per-planet state (dragon
 * defeat, podium height, activation and the open gate route) is kept in a level SavedData, while
 * pending touches, menu cooldowns and portal view entities live in static maps. touch and
 * touchMonitor only queue one Contact per player, and tick consumes it on the server tick: a
 * return contact moves the player to the end podium, a gate with an open route sends them to its
 * stored target, and anything else sends the destination menu. select answers that menu by
 * resolving a destination asynchronously and storing it as the open route. Every 20 ticks tick
 * rebuilds the stations and Immersive Portals views for planets that have a player nearby, and
 * discards the views of all other planets.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CoreTravelReply;
import com.obrolio.stellarascent.network.CoreTravelRequest;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.PortalUniversePacket;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.party.PartyData;
import com.obrolio.stellarascent.world.party.PartyService;
import com.obrolio.stellarascent.world.portal.GatewayDestinations;
import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;
import com.obrolio.stellarascent.world.portal.LayerPortals;
import com.obrolio.stellarascent.world.portal.PortalDestination;
import com.obrolio.stellarascent.world.portal.PortalSounds;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Static-only holder whose state lives in Store and in the three maps below; the private
 * constructor prevents instances.
 */
public final class CoreNetwork {
    /**
     * A queued interaction: back requests the trip to the end podium, and block is the touched
     * position, made immutable before it is stored.
     */
    private record Contact(boolean back, BlockPos block) {
    }

    /**
     * Saved as "stellar_core_network", with one compound per planet keyed by its decimal id,
     * holding Face, PodiumY, Defeated, Activated, PortalOpen, PortalTarget, PortalArrival and
     * PortalX/Y/Z.
     */
    public static final class Store extends SavedData {
        /**
         * Callers change the per-planet compounds in place, so an edit reaches disk only after
         * setDirty is called.
         */
        final CompoundTag bodies;

        Store() {
            this(new CompoundTag());
        }

        Store(CompoundTag bodies) {
            this.bodies = bodies;
        }

        /**
         * Loads the "Bodies" subtag from an existing save or starts with an empty compound; the
         * same instance is then returned on each call for this level.
         */
        public static Store get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Store::new,
                            (tag, provider) -> new Store(tag.getCompound("Bodies")), null),
                    "stellar_core_network");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            tag.put("Bodies", bodies);
            return tag;
        }

        /**
         * A planet with no entry reads as an empty compound, so getBoolean gives false, getInt
         * gives 0 and getString gives "".
         */
        CompoundTag body(int id) {
            return bodies.getCompound(Integer.toString(id));
        }
    }

    /**
     * The portal entities built for one planet, together with the frame ids of the end and core
     * views they were made for; a change to either id forces a rebuild.
     */
    private record ViewPair(UUID end, UUID core, List<Entity> entities) {
    }

    /**
     * At most one pending contact per player; putIfAbsent keeps the first one until tick removes
     * it.
     */
    private static final Map<UUID, Contact> CONTACTS = new HashMap<>();
    /**
     * Game time until which new contacts from a player are ignored after a menu was sent, which
     * stops the same touch from reopening it.
     */
    private static final Map<UUID, Long> MENUS = new HashMap<>();
    /**
     * Keyed by planet id; tick drops the entries whose planet has no nearby player.
     */
    private static final Map<Integer, ViewPair> VIEWS = new HashMap<>();

    /**
     * World-wide activation read from the saved store, as opposed to the party progress checked by
     * the overload below.
     */
    public static boolean activated(ServerLevel level, int id) {
        return UniverseRegistry.valid(id) && Store.get(level).body(id).getBoolean("Activated");
    }

    /**
     * Per-player activation: the planet must be in the cores list of the player's party progress.
     */
    public static boolean activated(ServerPlayer player, int id) {
        return UniverseRegistry.valid(id)
                && PartyService.progress(player).cores().contains(id);
    }

    /**
     * One row per registry entry that the player's party has activated, in registry order; the
     * name is looked up through the player's discovery data, passing the spec name.
     */
    public static ListTag destinations(ServerPlayer player) {
        ListTag list = new ListTag();
        for (UniverseRegistry.Entry entry : UniverseRegistry.entries()) {
            if (!activated(player, entry.planet())) continue;
            CompoundTag row = new CompoundTag();
            row.putInt("Planet", entry.planet());
            row.putInt("System", entry.system());
            row.putString("Name", DiscoveryData.get(player).name(
                    DiscoveryData.body(entry.spec().id()), entry.spec().name()));
            row.putString("Kind", entry.spec().kind().name().toLowerCase(Locale.ROOT));
            list.add(row);
        }
        return list;
    }

    /**
     * Builds the station around the habitat's landing point; buildStation returns early when the
     * station is already intact.
     */
    public static void prepareStation(ServerLevel level, HugeWorldRuntime.Habitat habitat) {
        buildStation(level, habitat);
    }

    /**
     * The first call records face, podium height and the defeat. Later calls only move PodiumY
     * when the face matches, e.g. stored NORTH/40 with NORTH/42 becomes 42, while SOUTH/42 leaves
     * it unchanged.
     */
    public static void defeated(ServerLevel level, int id, CubeSurface.Face face, int y) {
        Store store = Store.get(level);
        String key = Integer.toString(id);
        if (store.bodies.contains(key)) {
            CompoundTag existing = store.body(id);
            if (face.name().equals(existing.getString("Face")) && existing.getInt("PodiumY") != y) {
                existing.putInt("PodiumY", y);
                store.setDirty();
            }
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putString("Face", face.name());
        data.putInt("PodiumY", y);
        data.putBoolean("Defeated", true);
        store.bodies.put(key, data);
        store.setDirty();
    }

    /**
     * Divides the terrain half extent by 16 with integer division and clamps the result to
     * 32..4096: 1000 gives 62, 100 gives 6 and becomes 32, and 100000 gives 6250 and becomes 4096.
     */
    public static double radius(int id) {
        return Math.clamp(HugeBody.terrain(
                UniverseRegistry.entry(id).spec(), WorldScale.HUGE).halfExtent() / 16L, 32, 4096);
    }

    /**
     * Station centre in body coordinates, four blocks above the core radius: a radius of 62 gives
     * (0.5, 66, 0.5).
     */
    public static Vector3d landing(int id) {
        return new Vector3d(0.5D, radius(id) + 4.0D, 0.5D);
    }

    /**
     * Builds the station inside a portal-view habitat so that the core can be shown before anyone
     * arrives; nothing happens if no view could be prepared.
     */
    static void prepareCorePreview(ServerLevel level, int id) {
        HugeWorldRuntime.Habitat preview = HugeWorldRuntime.preparePortalView(level, id, landing(id));
        if (preview != null) buildStation(level, preview);
    }

    /**
     * Needs a stored Face, because Enum.valueOf throws on a missing or unknown name. The height is
     * the surface half extent plus the end base layer plus PodiumY plus one, placed on that face
     * at local offsets 4.5 and 0.5.
     */
    private static Vector3d endPoint(int id, CompoundTag data) {
        var spec = UniverseRegistry.entry(id).spec();
        CubeSurface surface = HugeBody.terrain(spec, WorldScale.HUGE).surface(id);
        return CubeSurface.Face.valueOf(data.getString("Face"))
                .toBody(4.5D, surface.halfExtent() + InteriorLayers.END_BASE + data.getInt("PodiumY") + 1L, 0.5D);
    }

    /**
     * Entry from the end side is refused with a message until the planet's dragon is recorded as
     * defeated.
     */
    public static void enterCore(ServerPlayer player, HugeWorldRuntime.Habitat source) {
        ServerLevel level = player.serverLevel();
        int id = source.planet();
        CompoundTag data = Store.get(level).body(id);
        if (!data.getBoolean("Defeated")) {
            player.displayClientMessage(Component.literal("Defeat this world's dragon to open its core."), true);
            return;
        }
        travel(player, id);
    }

    /**
     * With end set, the player is sent to the podium point; otherwise they go through the same
     * core travel as enterCore. Both need the defeat flag.
     */
    public static void legacyRoute(ServerPlayer player, int id, boolean end) {
        CompoundTag data = Store.get(player.serverLevel()).body(id);
        if (!data.getBoolean("Defeated")) return;
        if (end) {
            HugeWorldRuntime.portalArrival(player, id, endPoint(id, data), null);
            PortalSounds.travel(player, true);
        } else {
            travel(player, id);
        }
    }

    /**
     * The cooldown is set before arrival so that touches in the meantime are dropped. The callback
     * receives the arrival habitat, builds the station there and marks the core activated both in
     * the saved store and for the player's party.
     */
    private static void travel(ServerPlayer player, int id) {
        player.setPortalCooldown();
        HugeWorldRuntime.portalArrival(player, id, landing(id), arrival -> {
            buildStation(player.serverLevel(), arrival);
            Store store = Store.get(player.serverLevel());
            CompoundTag data = store.body(id);
            data.putBoolean("Activated", true);
            store.setDirty();
            PartyData.get(player.serverLevel()).activate(player.getUUID(), id);
            ResearchService.event(player, "cores", Integer.toString(id));
            PortalSounds.travel(player, true);
            player.displayClientMessage(Component.literal(
                    "Core activated. The gateway can reach other activated cores."), false);
        });
    }

    /**
     * Only queues the contact, and tick does the work later. It is ignored when the gate is out of
     * range, the player is on portal cooldown, or the menu window from MENUS is still running.
     */
    public static void touch(ServerPlayer player, BlockPos pos, boolean back) {
        if (player == null || pos == null || player.isRemoved()) return;
        // The block or sublevel may already be gone, so failures are logged at debug level and the
        // touch is dropped.
        try {
            if (!nearGate(player, pos) || player.isOnPortalCooldown()
                    || MENUS.getOrDefault(player.getUUID(), 0L) > player.serverLevel().getGameTime()) return;
            CONTACTS.putIfAbsent(player.getUUID(), new Contact(back, pos.immutable()));
        } catch (RuntimeException | LinkageError problem) {
            StellarAscent.LOGGER.debug("Ignored stale core portal interaction", problem);
        }
    }

    /**
     * Always queues a non-return contact; the monitor is not a gate block, so tick answers it with
     * the menu.
     */
    public static void touchMonitor(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || player.isRemoved()) return;
        try {
            if (nearGate(player, pos) && !player.isOnPortalCooldown()
                    && MENUS.getOrDefault(player.getUUID(), 0L) <= player.serverLevel().getGameTime()) {
                CONTACTS.putIfAbsent(player.getUUID(), new Contact(false, pos.immutable()));
            }
        } catch (RuntimeException | LinkageError problem) {
            StellarAscent.LOGGER.debug("Ignored stale core monitor interaction", problem);
        }
    }

    /**
     * The block must be a gate, monitor or return block inside a Sable sublevel. Its centre is
     * moved from plot space into world space by the sublevel pose, and 64 is the squared range,
     * i.e. 8 blocks.
     */
    private static boolean nearGate(ServerPlayer player, BlockPos pos) {
        try {
            BlockState state = player.serverLevel().getBlockState(pos);
            if (!state.is(ModBlocks.CORE_GATE.get())
                    && !state.is(ModBlocks.CORE_PORTAL_MONITOR.get())
                    && !state.is(ModBlocks.CORE_RETURN.get())) return false;
            SubLevel body = Sable.HELPER.getContaining(player.serverLevel(), pos);
            if (body == null) return false;
            return body.logicalPose().transformPosition(Vec3.atCenterOf(pos))
                    .distanceToSqr(player.position()) <= 64.0D;
        } catch (RuntimeException | LinkageError problem) {
            StellarAscent.LOGGER.debug("Core portal position is no longer loaded", problem);
            return false;
        }
    }

    /**
     * Handles a menu choice. Both the current core and the chosen planet must be activated for the
     * player's party, and the request must come from within range of a gate.
     */
    public static void select(ServerPlayer player, CoreTravelRequest request) {
        if (!nearGate(player, request.gate())) return;
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        if (habitat == null || !activated(player, habitat.planet())) return;
        Store store = Store.get(player.serverLevel());
        CompoundTag script = store.body(habitat.planet());
        // A negative planet means "close": the close sound plays only if the route was open, but
        // the flag is cleared and saved either way.
        if (request.planet() < 0) {
            if (script.getBoolean("PortalOpen")) coreSound(player.serverLevel(), habitat, PortalSounds.CORE_CLOSE.get());
            script.putBoolean("PortalOpen", false);
            store.setDirty();
            player.displayClientMessage(Component.literal("Core portal closed."), false);
            return;
        }
        if (!activated(player, request.planet())) return;
        PortalDestination mode;
        try {
            // An unparseable arrival name drops the request without a message.
            mode = PortalDestination.parse(request.arrival());
        } catch (IllegalArgumentException invalid) {
            return;
        }
        // Any arrival mode other than CORE may target the current planet; only a core-to-same-core
        // route is refused.
        if (request.planet() == habitat.planet() && mode == PortalDestination.CORE) return;
        // The destination point is prepared asynchronously, and the completion runs on the server
        // executor, so the captured script compound is written on the server thread.
        GatewayDestinations.resolve(player, request.planet(), mode).whenCompleteAsync((point, error) -> {
                    if (player.isRemoved()) return;
                    if (error != null) {
                        player.displayClientMessage(Component.literal(
                                "That destination could not be prepared."), true);
                        return;
                    }
                    // Records the resolved point so that tick and installViews can use the route
                    // without resolving it again.
                    script.putInt("PortalTarget", request.planet());
                    script.putString("PortalArrival", mode.name());
                    script.putDouble("PortalX", point.x);
                    script.putDouble("PortalY", point.y);
                    script.putDouble("PortalZ", point.z);
                    script.putBoolean("PortalOpen", true);
                    store.setDirty();
                    coreSound(player.serverLevel(), habitat, PortalSounds.CORE_OPEN.get());
                    player.displayClientMessage(Component.literal(
                            "Core portal opened. Walk through the aperture to travel."), false);
                }, player.server);
    }

    /**
     * Sends the destination list, the current planet and any stored route to the client, then
     * blocks new contacts for 100 ticks: at game time 1000 they are ignored until the time passes
     * 1100.
     */
    private static void menu(ServerPlayer player, BlockPos pos) {
        if (!nearGate(player, pos)) return;
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        if (habitat == null) return;
        CompoundTag data = new CompoundTag();
        data.put("Bodies", destinations(player));
        data.putInt("Here", habitat.planet());
        CompoundTag script = Store.get(player.serverLevel()).body(habitat.planet());
        if (script.contains("PortalTarget")) data.putInt("Target", script.getInt("PortalTarget"));
        if (script.contains("PortalArrival")) data.putString("Arrival", script.getString("PortalArrival"));
        data.putBoolean("Open", script.getBoolean("PortalOpen"));
        PacketDistributor.sendToPlayer(
                player, new CoreTravelReply(pos, data));
        MENUS.put(player.getUUID(), player.serverLevel().getGameTime() + 100L);
    }

    /**
     * Consumes queued contacts first. Only on every 20th tick does it go on to keep stations and
     * views alive near players.
     */
    public static void tick(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            // Removing the contact means each touch is handled once, even if it fails below.
            Contact contact = CONTACTS.remove(player.getUUID());
            if (contact == null) continue;
            try {
                // The return trip needs the current habitat's planet to have a recorded defeat,
                // and lands on the end podium point.
                if (contact.back) {
                    HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                    if (habitat == null) continue;
                    CompoundTag data = Store.get(level).body(habitat.planet());
                    if (!data.getBoolean("Defeated")) continue;
                    player.setPortalCooldown();
                    HugeWorldRuntime.portalArrival(player, habitat.planet(), endPoint(habitat.planet(), data), null);
                    PortalSounds.travel(player, true);
                } else {
                    // Distance is checked again because the player may have moved since the touch
                    // was queued.
                    if (!nearGate(player, contact.block)) continue;
                    BlockState state = level.getBlockState(contact.block);
                    HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                    CompoundTag script = habitat == null ? null : Store.get(level).body(habitat.planet());
                    // Travel happens only at a gate block with an open route whose target is
                    // activated for this player's party; all other cases open the menu.
                    if (state.is(ModBlocks.CORE_GATE.get()) && script != null
                            && script.getBoolean("PortalOpen")
                            && activated(player, script.getInt("PortalTarget"))) {
                        PortalDestination mode = PortalDestination.parse(script.getString("PortalArrival"));
                        int source = habitat.planet();
                        Vector3d target = new Vector3d(script.getDouble("PortalX"),
                                script.getDouble("PortalY"), script.getDouble("PortalZ"));
                        player.setPortalCooldown();
                        HugeWorldRuntime.portalArrival(player, script.getInt("PortalTarget"), target,
                                mode == PortalDestination.ORBIT ? null : arrival -> {
                                    if (mode == PortalDestination.CORE) buildStation(level, arrival);
                                    if (mode == PortalDestination.SURFACE) {
                                        GatewayDestinations.platform(level, arrival, target);
                                    }
                                    closeRoute(level, source);
                                });
                        PortalSounds.travel(player, true);
                        // Arriving in orbit turns off space flight, surface flying and ordinary
                        // flight so that the player does not keep a flying state from before.
                        if (mode == PortalDestination.ORBIT) {
                            closeRoute(level, source);
                            var space = SpaceData.load(player);
                            space.spaceFlyEnabled = false;
                            space.save(player);
                            player.getPersistentData().getCompound("StellarAscentUniverseTravel")
                                    .remove("SurfaceFlying");
                            player.getAbilities().flying = false;
                            player.onUpdateAbilities();
                        }
                    } else menu(player, contact.block);
                }
            } catch (RuntimeException | LinkageError problem) {
                StellarAscent.LOGGER.warn("Discarded invalid core portal contact for {}",
                        player.getGameProfile().getName(), problem);
            }
        }
        // The view upkeep runs every 20 ticks; the hum inside it only plays when the time is also
        // a multiple of 100.
        if (level.getGameTime() % 20L != 0L) return;
        HashSet<Integer> wanted = new HashSet<>();
        HashSet<UUID> ambient = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) continue;
            CompoundTag data = Store.get(level).body(habitat.planet());
            if (!data.getBoolean("Defeated")) continue;
            Vector3d local = habitat.frame().sceneToBody(new Vector3d(
                    player.getX(), player.getY(), player.getZ()));
            // A player counts as near the core within 96 blocks of the landing point, and near the
            // end within 144 blocks of the podium when the habitat is an end habitat.
            boolean core = local.distance(landing(habitat.planet())) < 96.0D;
            boolean end = habitat.end() && local.distance(endPoint(habitat.planet(), data)) < 144.0D;
            if (!core && !end) continue;
            // ambient stops players in the same habitat from playing the hum more than once per
            // cycle.
            if (level.getGameTime() % 100L == 0L && ambient.add(habitat.id())) {
                Vec3 soundAt = core ? scene(habitat, habitat.plot(station(habitat)), -2.5D, 2.5D, 4.5D)
                        : scene(habitat, habitat.plot(new BlockPos(0, data.getInt("PodiumY"), 0)),
                        0.5D, 0.76D, 0.5D);
                PortalSounds.at(level, soundAt, PortalSounds.CORE_HUM.get(), 0.25F);
            }
            // Planets in wanted keep their views through the removeIf below.
            wanted.add(habitat.planet());
            // The side the player is in is reused, and the other side is prepared as a portal
            // view, so each portal pair always has both an end and a core habitat.
            HugeWorldRuntime.Habitat endHabitat = core
                    ? HugeWorldRuntime.preparePortalView(level, habitat.planet(), endPoint(habitat.planet(), data))
                    : habitat;
            HugeWorldRuntime.Habitat coreHabitat = core ? habitat
                    : HugeWorldRuntime.preparePortalView(level, habitat.planet(), landing(habitat.planet()));
            if (endHabitat == null || coreHabitat == null) continue;
            buildStation(level, coreHabitat);
            // source is the far side, the one that is prewarmed and watched from the player's
            // current body.
            HugeWorldRuntime.Habitat source = core ? endHabitat : coreHabitat;
            HugeWorldRuntime.prewarmPortal(player, source.id(),
                    core ? endPoint(habitat.planet(), data) : landing(habitat.planet()));
            LayerPortals.watchNativeView(player, habitat.scene().body(), source.scene().body());
            installViews(level, endHabitat, coreHabitat, data);
        }
        // Views for planets without a nearby player are removed, and their portal entities are
        // discarded.
        VIEWS.entrySet().removeIf(entry -> {
            if (wanted.contains(entry.getKey())) return false;
            entry.getValue().entities.forEach(Entity::discard);
            return true;
        });
        // Entries whose suppression time has passed are dropped so the map does not grow.
        MENUS.entrySet().removeIf(entry -> entry.getValue() < level.getGameTime());
    }

    public static boolean routeOpen(ServerLevel level, int id) {
        return Store.get(level).body(id).getBoolean("PortalOpen");
    }

    /**
     * Clears and saves the route. The close sound plays near the station, offset (5, 2, 0) from
     * the landing point, only when the route had been open and views exist.
     */
    private static void closeRoute(ServerLevel level, int id) {
        CompoundTag data = Store.get(level).body(id);
        boolean open = data.getBoolean("PortalOpen");
        data.putBoolean("PortalOpen", false);
        Store.get(level).setDirty();
        ViewPair pair = VIEWS.get(id);
        if (open && pair != null) {
            HugeWorldRuntime.Habitat source = HugeWorldRuntime.portalWindow(pair.core);
            if (source != null) {
                Vector3d at = source.frame().bodyToScene(landing(id).add(5.0D, 2.0D, 0.0D));
                PortalSounds.at(level, new Vec3(at.x, at.y, at.z), PortalSounds.CORE_CLOSE.get(), 0.8F);
            }
        }
        // Keep only the three fixed end/return portals once the route is closed.
        if (pair != null) while (pair.entities.size() > 3) {
            pair.entities.remove(pair.entities.size() - 1).discard();
        }
    }

    private static void coreSound(ServerLevel level, HugeWorldRuntime.Habitat habitat, SoundEvent sound) {
        PortalSounds.at(level, scene(habitat, habitat.plot(station(habitat)), 5.5D, 2.0D, 0.5D), sound, 0.8F);
    }

    /**
     * Sends the target's portal window frame and a camera snapshot, taken at targetPoint, only to
     * players whose current frame is the source habitat, and prewarms the target for them.
     */
    private static void sendView(ServerLevel level, HugeWorldRuntime.Habitat source,
                                 HugeWorldRuntime.Habitat target, Vector3d targetPoint) {
        HugeWorldRuntime.Habitat view = HugeWorldRuntime.portalWindow(target.id());
        if (view == null) return;
        HugeFramePacket packet = view.view();
        for (ServerPlayer player : level.players()) {
            if (source.id().equals(HugeWorldRuntime.frameId(player))) {
                LayerPortals.watchNativeView(player, source.scene().body(), target.scene().body());
                PacketDistributor.sendToPlayer(player, packet);
                Vector3d eye = view.frame().bodyToScene(targetPoint);
                PacketDistributor.sendToPlayer(
                        player, new PortalUniversePacket(
                                target.id(),
                                UniverseService.cameraSnapshot(
                                        level, packet, new Vec3(eye.x, eye.y, eye.z))));
                HugeWorldRuntime.prewarmPortal(player, target.id(), targetPoint);
            }
        }
    }

    /**
     * Rotates a body-space axis by the window's view orientation to get its world direction.
     */
    private static Vec3 windowNormal(HugeWorldRuntime.Habitat window, Vec3 bodyAxis) {
        Vector3d normal = window.view().orientation().transform(
                new Vector3d(bodyAxis.x, bodyAxis.y, bodyAxis.z));
        return new Vec3(normal.x, normal.y, normal.z);
    }

    /**
     * Like sendView, but the target is already a window habitat, and the watched source body is
     * passed in directly.
     */
    private static void sendWindowView(ServerLevel level, UUID source, ServerSubLevel sourceBody,
                                       HugeWorldRuntime.Habitat target, Vector3d targetPoint) {
        if (target == null) return;
        HugeFramePacket packet = target.view();
        for (ServerPlayer player : level.players()) {
            if (source.equals(HugeWorldRuntime.frameId(player))) {
                LayerPortals.watchNativeView(player, sourceBody, target.body());
                PacketDistributor.sendToPlayer(player, packet);
                Vector3d eye = target.frame().bodyToScene(targetPoint);
                PacketDistributor.sendToPlayer(
                        player, new PortalUniversePacket(
                                target.id(),
                                UniverseService.cameraSnapshot(
                                        level, packet, new Vec3(eye.x, eye.y, eye.z))));
                HugeWorldRuntime.prewarmPortal(player, target.id(), targetPoint);
            }
        }
    }

    /**
     * Turns the body-space landing point into scene space, then into the block position that
     * habitat.source returns for it, which is the station centre c.
     */
    private static BlockPos station(HugeWorldRuntime.Habitat habitat) {
        Vector3d scene = habitat.frame().bodyToScene(landing(habitat.planet()));
        return habitat.source(new Vec3(scene.x, scene.y, scene.z));
    }

    /**
     * Station layout relative to c: a 13x11 floor at y -1 (end stone bricks inside 9x7, obsidian
     * rim), six cleared layers above it, a return wall at z 4, the gate at x 5, and the monitor on
     * a teleporter block at (4, 1, -3).
     */
    private static void buildStation(ServerLevel level, HugeWorldRuntime.Habitat habitat) {
        habitat.scene().sanitizeCoreMushrooms();
        BlockPos c = station(habitat);
        // The station is already intact when its key blocks are in place.
        if (level.getBlockState(habitat.plot(c.offset(5, 0, 0))).is(ModBlocks.CORE_GATE.get())
                && level.getBlockState(habitat.plot(c.offset(4, 1, -3)))
                .is(ModBlocks.CORE_PORTAL_MONITOR.get())
                && level.getBlockState(habitat.plot(c.offset(-3, 4, 4))).is(ModBlocks.CORE_RETURN.get())
                && level.getBlockState(habitat.plot(c.offset(-6, 2, 4))).is(ModBlocks.CORE_TELEPORTER.get())) {
            return;
        }
        Runnable build = () -> {
            for (int x = -6; x <= 6; x++) for (int z = -5; z <= 5; z++) {
                Block floor = Math.abs(x) <= 4 && Math.abs(z) <= 3
                        ? Blocks.END_STONE_BRICKS : Blocks.OBSIDIAN;
                // The four floor lanterns sit at x ±3 and z ±2, inside the brick area.
                if ((x == -3 || x == 3) && (z == -2 || z == 2)) floor = Blocks.SEA_LANTERN;
                level.setBlock(habitat.plot(c.offset(x, -1, z)), floor.defaultBlockState(), 3);
                for (int height = 0; height <= 5; height++) {
                    level.setBlock(habitat.plot(c.offset(x, height, z)),
                            Blocks.AIR.defaultBlockState(), 3);
                }
            }
            // Steps of 12 and 10 hit only the four corners (±6, 0, ±5); they are placed after the
            // air clearing so that they stay.
            for (int x = -6; x <= 6; x += 12) for (int z = -5; z <= 5; z += 10) {
                level.setBlock(habitat.plot(c.offset(x, 0, z)), Blocks.SEA_LANTERN.defaultBlockState(), 3);
            }
            // The return wall spans x -6..0 and y 0..5; its edge columns and top row are
            // teleporter blocks and the inner area is return blocks.
            for (int x = -6; x <= 0; x++) for (int y = 0; y <= 5; y++) {
                level.setBlock(habitat.plot(c.offset(x, y, 4)),
                        (x == -6 || x == 0 || y == 5 ? ModBlocks.CORE_TELEPORTER.get()
                                : ModBlocks.CORE_RETURN.get()).defaultBlockState(), 3);
            }
            // The gate spans z -2..2 and y 0..4 at x 5, with teleporter blocks on its sides and
            // top and gate blocks inside.
            for (int z = -2; z <= 2; z++) for (int y = 0; y <= 4; y++) {
                level.setBlock(habitat.plot(c.offset(5, y, z)),
                        (Math.abs(z) == 2 || y == 4 ? ModBlocks.CORE_TELEPORTER.get()
                                : ModBlocks.CORE_GATE.get()).defaultBlockState(), 3);
            }
            level.setBlock(habitat.plot(c.offset(4, 0, -3)),
                    ModBlocks.CORE_TELEPORTER.get().defaultBlockState(), 3);
            level.setBlock(habitat.plot(c.offset(4, 1, -3)),
                    ModBlocks.CORE_PORTAL_MONITOR.get().defaultBlockState(), 3);
        };
        // The build runs through the scene's arrival preparation; afterwards every page touched by
        // the box from y -1 to 5 has its collision refreshed once, using the set to drop
        // duplicates.
        habitat.scene().prepareArrival(build);
        HashSet<PageKey> changed = new HashSet<>();
        for (int x = -6; x <= 6; x++) for (int z = -5; z <= 5; z++) {
            for (int y = -1; y <= 5; y++) {
                changed.add(habitat.page(c.offset(x, y, z)));
            }
        }
        changed.forEach(habitat.scene()::refreshCollision);
    }

    private static void installViews(ServerLevel level, HugeWorldRuntime.Habitat end,
                                     HugeWorldRuntime.Habitat core, CompoundTag data) {
        // Only runs when the immersive_portals mod is loaded; without it no view entities are
        // made.
        if (!ModList.get().isLoaded("immersive_portals")) return;
        ViewPair pair = VIEWS.get(end.planet());
        // The pair is rebuilt when it is missing, belongs to other frames, or any of its entities
        // was removed; the old entities are discarded first.
        if (pair == null || !pair.end.equals(end.id()) || !pair.core.equals(core.id())
                || pair.entities.stream().anyMatch(Entity::isRemoved)) {
            if (pair != null) pair.entities.forEach(Entity::discard);
            pair = new ViewPair(end.id(), core.id(), new ArrayList<>());
            VIEWS.put(end.planet(), pair);
        }
        sendView(level, core, end, endPoint(end.planet(), data));
        sendView(level, end, core, landing(core.planet()));
        BlockPos c = station(core);
        BlockPos podium = new BlockPos(0, data.getInt("PodiumY"), 0);
        // Region tickets with radius 3 keep the podium and station chunks loaded while the views
        // exist.
        for (BlockPos chunk : List.of(BlockPos.containing(scene(end, end.plot(podium), 0.5D, 1.0D, 0.5D)),
                BlockPos.containing(scene(core, core.plot(c), 0.5D, 1.0D, 0.5D)))) {
            level.getChunkSource().addRegionTicket(TicketType.PORTAL,
                    new ChunkPos(chunk), 3, chunk);
        }
        // index counts the portal entities used so far. The first three are the fixed end and
        // return portals that closeRoute keeps.
        int index = 0;
        Vec3 endA = scene(end, end.plot(podium), 0.5D, 0.76D, 0.5D);
        Vec3 returnB = scene(core, core.plot(c), -2.5D, 2.5D, 4.49D);
        // Entity 0 leads from the podium to the return wall. Its right/up axes are x and -z, so it
        // lies flat, and the extra quarter turn about X in its rotation accounts for that.
        index = portalView(level, pair, index, endA, returnB, normal(end, new Vec3(1, 0, 0)), normal(end, new Vec3(0, 0, -1)), 5, 5,
                new Quaterniond(core.scene().body().logicalPose().orientation())
                        .rotateX(Math.PI / 2.0D)
                        .mul(new Quaterniond(end.scene().body().logicalPose().orientation()).conjugate()));
        Vec3 endLanding = scene(end, end.plot(podium), 4.5D, 3.5D, 0.5D);
        // Entity 1 leads from the return wall back to the end landing; it is linked with entity 0
        // just below.
        index = portalView(level, pair, index, returnB, endLanding, normal(core, new Vec3(-1, 0, 0)), normal(core, new Vec3(0, 1, 0)), 5, 5,
                new Quaterniond(end.scene().body().logicalPose().orientation())
                        .mul(new Quaterniond(core.scene().body().logicalPose().orientation()).conjugate()));
        var returnAPair = pair.entities.get(0);
        var returnBPair = pair.entities.get(1);
        ImmersivePortalAccess.link(returnAPair, returnBPair);
        // Entity 2 covers the other face of the return wall (z 4.52 against 4.49) with the same
        // destination.
        index = portalView(level, pair, index, scene(core, core.plot(c), -2.5D, 2.5D, 4.52D), endLanding,
                normal(core, new Vec3(1, 0, 0)), normal(core, new Vec3(0, 1, 0)), 5, 5,
                new Quaterniond(end.scene().body().logicalPose().orientation())
                        .mul(new Quaterniond(core.scene().body().logicalPose().orientation()).conjugate()));
        // The gate window is built only for an open route whose target is activated world-wide and
        // which has a stored point.
        boolean open = data.getBoolean("PortalOpen") && activated(level, data.getInt("PortalTarget"))
                && data.contains("PortalX");
        if (open) {
            Vector3d target = new Vector3d(data.getDouble("PortalX"), data.getDouble("PortalY"),
                    data.getDouble("PortalZ"));
            // Orbit targets use a gateway view prepared with size 8, while the other modes use the
            // portal window of a terrain view at the target.
            boolean orbit = "ORBIT".equals(data.getString("PortalArrival"));
            HugeWorldRuntime.Habitat terrain = orbit ? null : HugeWorldRuntime.preparePortalView(
                    level, data.getInt("PortalTarget"), target);
            HugeWorldRuntime.Habitat targetView = orbit
                    ? HugeWorldRuntime.prepareGateway(level, data.getInt("PortalTarget"), target, 8.0D)
                    : terrain == null ? null : HugeWorldRuntime.portalWindow(terrain.id());
            if (targetView != null) {
                sendWindowView(level, core.id(), core.scene().body(), targetView, target);
                sendWindowView(level, targetView.id(), targetView.body(),
                        HugeWorldRuntime.portalWindow(core.id()), landing(core.planet()));
                // The destination end of the window is two blocks above the stored target point.
                Vector3d rawTarget = targetView.frame().bodyToScene(new Vector3d(target).add(0.0D, 2.0D, 0.0D));
                Vec3 targetPoint = new Vec3(rawTarget.x, rawTarget.y, rawTarget.z);
                Quaterniond transform = new Quaterniond(targetView.view().orientation())
                        .mul(new Quaterniond(core.scene().body().logicalPose()
                                .orientation()).conjugate());
                // One portal pair per face of the gate.
                for (int side : new int[]{1, -1}) {
                    // The two mouths sit 0.04 on each side of the gate plane at x 5.5, so the
                    // front and back portals do not overlap, and the back normal flips with the
                    // side.
                    Vec3 mouth = scene(core, core.plot(c), side == 1 ? 5.46D : 5.54D, 2.0D, 0.5D);
                    Vec3 back = windowNormal(targetView, new Vec3(0, 0, -side));
                    index = portalPair(level, pair, index, mouth, targetPoint, normal(core, new Vec3(0, 0, side)),
                            normal(core, new Vec3(0, 1, 0)), back, windowNormal(targetView, new Vec3(0, 1, 0)),
                            3.0D, 4.0D, transform);
                }
            }
        }
        // Entities beyond those used in this pass are discarded, e.g. the four gate portals after
        // the route closes, leaving three.
        while (pair.entities.size() > index) {
            pair.entities.remove(pair.entities.size() - 1).discard();
        }
    }

    /**
     * Makes a forward a-to-b view and a reverse b-to-a view with the conjugated rotation, then
     * links the two; the result is index + 2.
     */
    private static int portalPair(ServerLevel level, ViewPair pair, int index, Vec3 a, Vec3 b,
                                  Vec3 aRight, Vec3 aUp, Vec3 bRight, Vec3 bUp,
                                  double width, double height, Quaterniond transform) {
        for (int reverse = 0; reverse < 2; reverse++) {
            boolean forward = reverse == 0;
            index = portalView(level, pair, index, forward ? a : b, forward ? b : a,
                    forward ? aRight : bRight, forward ? aUp : bUp, width, height,
                    forward ? transform : new Quaterniond(transform).conjugate());
        }
        ImmersivePortalAccess.link(pair.entities.get(index - 2), pair.entities.get(index - 1));
        return index;
    }

    /**
     * Reuses the entity at index if there is one, otherwise creates and tags it. It then updates
     * origin, destination, size and rotation and asks for a sync on the next tick.
     */
    private static int portalView(ServerLevel level, ViewPair pair, int index, Vec3 from, Vec3 to,
                                  Vec3 right, Vec3 up, double width, double height, Quaterniond rotation) {
        // A ticket at the portal origin keeps its chunk loaded on every call, including calls that
        // reuse an entity.
        BlockPos chunk = BlockPos.containing(from);
        level.getChunkSource().addRegionTicket(TicketType.PORTAL,
                new ChunkPos(chunk), 3, chunk);
        Entity portal;
        if (index >= pair.entities.size()) {
            portal = ImmersivePortalAccess.create(level, from, to, right, up, width, height);
            portal.getPersistentData().putBoolean("StellarCorePortal", true);
            portal.getPersistentData().putBoolean("StellarLayerView", true);
            pair.entities.add(portal);
        } else portal = pair.entities.get(index);
        // The setters are called by name through ImmersivePortalAccess, with explicit parameter
        // types for the lookup.
        ImmersivePortalAccess.call(portal, "setOriginPos", new Class<?>[]{Vec3.class}, from);
        ImmersivePortalAccess.call(portal, "setDestination", new Class<?>[]{Vec3.class}, to);
        ImmersivePortalAccess.call(portal, "setOrientationAndSize",
                new Class<?>[]{Vec3.class, Vec3.class, double.class, double.class}, right, up, width, height);
        ImmersivePortalAccess.rotation(portal, rotation);
        ImmersivePortalAccess.call(portal, "reloadAndSyncToClientNextTick");
        return index + 1;
    }

    /**
     * Adds the offsets to the plot block position and moves the result into world space: pos (10,
     * 64, 10) with (0.5, 1, 0.5) becomes (10.5, 65, 10.5) before the pose is applied.
     */
    private static Vec3 scene(HugeWorldRuntime.Habitat habitat, BlockPos pos,
                              double x, double y, double z) {
        return habitat.scene().body().logicalPose().transformPosition(
                new Vec3(pos.getX() + x, pos.getY() + y, pos.getZ() + z));
    }

    /**
     * Applies only the pose rotation, with no translation, so it suits directions such as portal
     * right and up vectors.
     */
    private static Vec3 normal(HugeWorldRuntime.Habitat habitat, Vec3 local) {
        Vector3d normal = habitat.scene().body().logicalPose().orientation().transform(
                new Vector3d(local.x, local.y, local.z));
        return new Vec3(normal.x, normal.y, normal.z);
    }

    /**
     * Drops pending contacts and menu timers, and discards every view entity before the view map
     * is emptied.
     */
    static void clear() {
        CONTACTS.clear();
        MENUS.clear();
        VIEWS.values().forEach(pair -> pair.entities.forEach(
                Entity::discard));
        VIEWS.clear();
    }

    private CoreNetwork() {
    }
}
