/*
 * Manages projector gateways that join an aperture at a projector to an arrival point on another
 * planet. Each open gateway is saved as a compound tag in overworld saved data. Opening goes from
 * a menu request through an asynchronous destination resolve, which captures the projector
 * geometry again before the entry is saved. Each server tick, gateways near players (at most four)
 * get live state: prepared windows at both ends, optional view entities, and crossing detection
 * that hands players and ships to the runtime. All of this lives in static maps shared across
 * calls, and they are reset whenever ticking moves to a different level. A gateway that follows a
 * spaceborne ship is advanced every tick, and its new state is written back into the saved tag.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CoreTravelReply;
import com.obrolio.stellarascent.network.GatewayRequest;
import com.obrolio.stellarascent.network.GatewayViews;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.PortalUniversePacket;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.HugeOrbitGatewayValidation;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.research.ResearchExpeditions;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Saved gateway descriptions, projector power, and crossing detection. */
public final class StellarGateways {
    /**
     * Holds one tag per open gateway, keyed by its Id. A key's presence is what isOpen and tick
     * treat as an open gateway. Insertion order is kept, so saving and the tick loop visit
     * gateways in the order they were opened.
     */
    public static final class Store extends SavedData {
        final Map<UUID, CompoundTag> links = new LinkedHashMap<>();

        /**
         * List element type 10 is the NBT compound id. Rows without an Id UUID are dropped, and a
         * repeated Id keeps the last row. The row tag itself is stored, so later writes from tick
         * change it in place.
         */
        static Store load(CompoundTag t) {
            var s = new Store();
            for (var row : t.getList("Gateways", 10)) {
                var n = (CompoundTag) row;
                if (n.hasUUID("Id")) s.links.put(n.getUUID("Id"), n);
            }
            return s;
        }

        /**
         * Always reads the overworld's data storage, whatever level is passed, so every dimension
         * shares one gateway table.
         */
        public static Store get(ServerLevel l) {
            return l.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Store::new, (t, r) -> load(t), null), "stellar_gateways");
        }

        @Override
        public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
            var list = new ListTag();
            // Each tag is copied so the written list does not share tags that tick keeps changing.
            links.values().forEach(n -> list.add(n.copy()));
            t.put("Gateways", list);
            return t;
        }
    }

    /**
     * Runtime state for a gateway that is near players. It holds the view entities and the last
     * local-space samples of players and ships for each direction. It also records which direction
     * each player was sampled in, deadlines for crossings that failed, the windows and scene
     * geometry of both ends, and the moving-gateway motion.
     */
    private static final class Live {
        final UUID id;
        final List<Entity> views = new ArrayList<>();
        /**
         * Player UUID to the player's box center in the local frame of the end they were last
         * sampled at. Comparing it with the new sample is how crossings are detected.
         */
        final Map<UUID, Vec3> players = new HashMap<>();
        final Map<UUID, Vec3> ships = new HashMap<>(), reverseShips = new HashMap<>();
        final Map<UUID, Boolean> playerSides = new HashMap<>();
        /**
         * Entity UUID to the game time until which a failed crossing keeps the gateway wanted,
         * even with no player nearby, so the crossing is retried.
         */
        final Map<UUID, Long> pending = new HashMap<>();
        HugeWorldRuntime.Habitat sourceWindow, targetWindow;
        GatewayGeometry source, target;
        GatewayCoast coast;
        long used;
        /**
         * Set once a surface platform has been built for the current target window. It is cleared
         * when the windows change.
         */
        boolean surfacePrepared;

        Live(UUID id) {
            this.id = id;
        }

        /**
         * Discards the view entities from the world and forgets every sample. Windows and geometry
         * are kept so the next refresh can compare window ids.
         */
        void clear() {
            views.forEach(Entity::discard);
            views.clear();
            players.clear();
            playerSides.clear();
            ships.clear();
            reverseShips.clear();
            pending.clear();
        }
    }

    private record OpenMenu(UUID player, BlockPos pos) {
    }

    /**
     * Live state for each gateway id, in the order entries were first created.
     */
    private static final Map<UUID, Live> live = new LinkedHashMap<>();
    /**
     * removed maps a gateway id to the game time at which it closes unless its block entity is
     * seen again. cooldown maps a player or ship UUID to the game time before which crossings are
     * ignored.
     */
    private static final Map<UUID, Long> removed = new HashMap<>(),
            cooldown = new HashMap<>();
    /**
     * Gateway ids waiting for an asynchronous destination resolve. Removing an id cancels that
     * open.
     */
    private static final Set<UUID> preparing = new HashSet<>();
    /**
     * At most one queued menu request per player. A newer request replaces the older one.
     */
    private static final Map<UUID, OpenMenu> menus = new HashMap<>();
    /**
     * Level last ticked. When tick sees a different level, all static state is reset.
     */
    private static ServerLevel world;

    /**
     * A portal view entity is tracked for a player whose frame is either gateway window, or who
     * rides the carrier ship of a still-attached moving gateway. Entities without a gateway id are
     * never tracked.
     */
    public static boolean tracks(ServerPlayer player, Entity portal) {
        CompoundTag tag = portal.getPersistentData();
        if (!tag.hasUUID("StellarGatewayId")) return false;
        Live l = live.get(tag.getUUID("StellarGatewayId"));
        if (l == null || l.sourceWindow == null || l.targetWindow == null) return false;
        UUID window = HugeWorldRuntime.frameId(player);
        if (l.sourceWindow.id().equals(window) || l.targetWindow.id().equals(window)) return true;
        ServerSubLevel ship = HugeShipPhysics.occupied(player);
        return ship != null && l.coast != null && !l.coast.detached()
                && ship.getUniqueId().equals(l.coast.carrier());
    }

    /**
     * A window stays needed while any live gateway uses it at either end. It also stays needed
     * while a saved moving gateway records it, even when that gateway is not live. The saved check
     * is skipped until the first tick sets world.
     */
    public static boolean retains(UUID window) {
        for (Live l : live.values())
            if (l.sourceWindow != null && l.sourceWindow.id().equals(window)
                    || l.targetWindow != null && l.targetWindow.id().equals(window)) return true;
        if (world != null)
            for (CompoundTag t : Store.get(world).links.values())
                if (t.contains("Coast")) {
                    CompoundTag coast = t.getCompound("Coast");
                    if (coast.hasUUID("Window") && coast.getUUID("Window").equals(window)) return true;
                }
        return false;
    }

    /**
     * Near means within max(256, width) of an opening, compared as squared distances. For example,
     * width 5 gives a radius of 256 and width 400 gives 400. Only width is used, not height.
     */
    public static boolean nearOpening(UUID window, Vec3 point) {
        if (window == null) return false;
        for (Live l : live.values()) {
            if (l.source != null && l.sourceWindow != null && l.sourceWindow.id().equals(window)
                    && point.distanceToSqr(l.source.center()) < Math.pow(Math.max(256, l.source.width()), 2)) return true;
            if (l.target != null && l.targetWindow != null && l.targetWindow.id().equals(window)
                    && point.distanceToSqr(l.target.center()) < Math.pow(Math.max(256, l.target.width()), 2)) return true;
        }
        return false;
    }

    /**
     * A gateway counts as open while it is saved or still resolving its destination. configure and
     * open both refuse to proceed while this is true.
     */
    public static boolean isOpen(ServerLevel level, UUID id) {
        return Store.get(level).links.containsKey(id) || preparing.contains(id);
    }

    public static CompoundTag inspect(ServerLevel level, UUID id) {
        CompoundTag saved = Store.get(level).links.get(id);
        // Returns a copy, so a caller editing the result does not reach the store.
        CompoundTag t = saved == null ? new CompoundTag() : saved.copy();
        Live l = live.get(id);
        // Live windows, scene geometry and the view count are added only while the gateway is
        // live.
        if (l != null && l.sourceWindow != null && l.targetWindow != null && l.source != null) {
            t.putUUID("SourceWindow", l.sourceWindow.id());
            t.putUUID("TargetWindow", l.targetWindow.id());
            t.put("SourceScene", l.source.save());
            t.put("TargetScene", l.target.save());
            t.putInt("Views", l.views.size());
        }
        return t;
    }

    /**
     * Closes the gateway 20 ticks later. If tick sees the block entity loaded again before then,
     * that entry is cleared first and the close never happens.
     */
    public static void removed(StellarPortalBlockEntity be) {
        if (be.getLevel() instanceof ServerLevel l)
            removed.put(be.identity(), l.getGameTime() + 20);
    }

    /**
     * Only queued here and answered on the next tick. The position is made immutable so a later
     * change by the caller cannot move the request.
     */
    public static void openMenu(ServerPlayer p, BlockPos pos) {
        menus.put(p.getUUID(), new OpenMenu(p.getUUID(), pos.immutable()));
    }

    /**
     * Returns the projector only if its block center is within 8 blocks (64 squared) of the
     * player. When the block sits on a sub-level, its center is first moved through the body's
     * pose, so distance is measured where the block actually is.
     */
    private static StellarPortalBlockEntity near(ServerPlayer p, BlockPos pos) {
        if (!(p.serverLevel().getBlockEntity(pos) instanceof StellarPortalBlockEntity be)) return null;
        SubLevel body = Sable.HELPER.getContaining(be);
        Vec3 point = Vec3.atCenterOf(pos);
        if (body != null) point = body.logicalPose().transformPosition(point);
        return point.distanceToSqr(p.position()) <= 64 ? be : null;
    }

    /**
     * Replies with reachable destinations, the player's current planet, the stored target and
     * arrival mode, and the open and powered flags. No reply is sent if the player is out of
     * reach.
     */
    private static void menu(ServerPlayer p, BlockPos pos) {
        StellarPortalBlockEntity be = near(p, pos);
        if (be == null) return;
        var t = new CompoundTag();
        t.put("Bodies", CoreNetwork.destinations(p));
        t.putInt("Here", UniverseTravel.planet(p));
        t.putUUID("GatewayId", be.identity());
        t.putInt("Target", be.target());
        t.putString("Arrival", be.destination().name());
        t.putBoolean("Open", isOpen(p.serverLevel(), be.identity()));
        t.putBoolean("Powered", be.powered());
        PacketDistributor.sendToPlayer(p, new CoreTravelReply(pos, t));
    }

    /**
     * The request must match both the block position and the projector's identity. CLOSE is
     * allowed at any time. OPEN and SAVE are allowed only while closed, and any other action is
     * ignored. An unparsable arrival mode is dropped without a message. The target planet's core
     * must be activated. SAVE only stores the settings, while OPEN stores them and then opens.
     */
    public static void configure(ServerPlayer p, GatewayRequest request) {
        StellarPortalBlockEntity be = near(p, request.block());
        if (be == null || !be.identity().equals(request.identity())) return;
        if (request.action().equals("CLOSE")) {
            close(p.serverLevel(), be.identity());
            return;
        }
        if (!request.action().equals("OPEN") && !request.action().equals("SAVE")) return;
        if (isOpen(p.serverLevel(), be.identity())) {
            p.displayClientMessage(Component.literal("Close the portal before changing its destination."), true);
            return;
        }
        PortalDestination mode;
        try {
            mode = PortalDestination.parse(request.arrival());
        } catch (IllegalArgumentException invalid) {
            return;
        }
        if (!CoreNetwork.activated(p, request.planet())) {
            p.displayClientMessage(Component.literal("Defeat that world's dragon and activate its core first."), true);
            return;
        }
        // Stored before open because open reads the target and arrival mode back from the block
        // entity.
        be.configure(request.planet(), mode);
        if (request.action().equals("SAVE")) {
            p.displayClientMessage(Component.literal("Portal destination saved."), true);
            return;
        }
        open(p, be);
    }

    /**
     * The window of the ship carrying the projector if it has a camera frame,
     * otherwise the player's own window.
     */
    private static HugeWorldRuntime.Habitat controllerWindow(ServerPlayer p, StellarPortalBlockEntity be) {
        // A projector on a ship with a camera frame uses that ship's session window, not the
        // window of the player who pressed the button.
        SubLevel body = Sable.HELPER.getContaining(be);
        if (body instanceof ServerSubLevel ship) {
            HugeFramePacket packet = HugeWorldRuntime.cameraFrame(ship);
            if (packet != null) return HugeWorldRuntime.portalWindow(packet.session());
        }
        return HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
    }

    /**
     * Builds the aperture in the body space of the controller's window. Forward is the facing
     * normal, up comes from the facing and roll, and right is forward cross up. When the window is
     * not ready, it throws IllegalArgumentException with the message that callers show to the
     * player.
     */
    private static GatewayGeometry capture(ServerPlayer p, StellarPortalBlockEntity be) {
        HugeWorldRuntime.Habitat w = controllerWindow(p, be);
        if (w == null) throw new IllegalArgumentException("Wait for this region to finish loading.");
        SubLevel body = Sable.HELPER.getContaining(be);
        Direction dir = be.getBlockState().getValue(StellarPortalBlock.FACING);
        Vec3 forward = Vec3.atLowerCornerOf(dir.getNormal());
        Vec3 up = Vec3.atLowerCornerOf(
                MountableDeviceBlock.up(dir, be.getBlockState().getValue(MountableDeviceBlock.ROLL)).getNormal());
        Vec3 center = Vec3.atCenterOf(be.getBlockPos());
        // On a sub-level, the center and both axes are moved from ship space into world space
        // before the aperture is derived.
        if (body != null) {
            center = body.logicalPose().transformPosition(center);
            forward = GatewayGeometry.rotate(body.logicalPose().orientation(), forward);
            up = GatewayGeometry.rotate(body.logicalPose().orientation(), up);
        }
        Vec3 right = forward.cross(up).normalize();
        // Default 5 by 6 aperture, used for projectors on the ground or on protected bodies.
        double width = 5, height = 6;
        // On an unprotected ship, the aperture encloses the whole hull. All eight corners of the
        // plot box are projected onto right, up and forward; the +1 makes the inclusive block
        // maximum cover its whole block. Width and height come from the right and up extents.
        if (body instanceof ServerSubLevel ship && !CelestialProtection.protectedBody(ship)) {
            var box = ship.getPlot().getBoundingBox();
            Vector3d min = new Vector3d(Double.POSITIVE_INFINITY), max = new Vector3d(Double.NEGATIVE_INFINITY);
            for (double x : new double[]{box.minX(), box.maxX() + 1})
                for (double y : new double[]{box.minY(), box.maxY() + 1})
                    for (double z : new double[]{box.minZ(), box.maxZ() + 1}) {
                        Vec3 v = ship.logicalPose().transformPosition(new Vec3(x, y, z))
                                .subtract(center);
                        Vector3d corner = new Vector3d(v.dot(right), v.dot(up), v.dot(forward));
                        min.min(corner);
                        max.max(corner);
                    }
            width = GatewayGeometry.size(max.x - min.x);
            height = GatewayGeometry.size(max.y - min.y);
            // The aperture is centered on the hull's middle across right and up. For example, a
            // right extent of -3 to 7 gives middle.x of 2, which shifts the center 2 blocks along
            // right. It is placed ahead along forward by an amount that depends on hull depth and
            // flight speed.
            Vector3d middle = new Vector3d(min).add(max).mul(.5);
            double speed = HugeShipPhysics.flightVelocity(ship).length();
            center = center.add(right.scale(middle.x)).add(up.scale(middle.y))
                    .add(forward.scale(middle.z + GatewayGeometry.ahead(max.z - min.z, speed)));
        } else center = center.add(forward.scale(4)).add(up.scale(2.5));
        // Converts scene space to window body space. The center goes through sceneToBody, and the
        // axes use the conjugate of the unit body-to-scene rotation, which is its inverse.
        Quaterniond inverse = w.frame().bodyToSceneRotation().conjugate();
        return new GatewayGeometry(w.planet(),
                vec(w.frame().sceneToBody(vector(center))),
                GatewayGeometry.rotate(inverse, right),
                GatewayGeometry.rotate(inverse, up),
                width, height);
    }

    /**
     * Checks run in this order: power, not already open and target core activated, streamed world
     * format, source capture (only to report errors early), and the 256-gateway cap. Only then is
     * the id marked preparing and the destination resolved asynchronously. The completion runs on
     * the server thread, because p.server is passed as the executor.
     */
    public static void open(ServerPlayer p, StellarPortalBlockEntity be) {
        be.refreshPower();
        if (!be.powered()) {
            p.displayClientMessage(Component.literal("Connect the Projector to a live powered wire first."), true);
            return;
        }
        // Returns without a message when the gateway is already open or the target core is not
        // activated.
        if (isOpen(p.serverLevel(), be.identity()) || !CoreNetwork.activated(p, be.target())) return;
        if (!HugeWorldFormat.enabled(p.serverLevel())) {
            p.sendSystemMessage(Component.literal("Stellar portals require a streamed universe world."));
            return;
        }
        try {
            // Validate the source aperture before resolving the destination.
            capture(p, be);
        } catch (IllegalArgumentException e) {
            p.sendSystemMessage(Component.literal(e.getMessage()));
            return;
        }
        UUID id = be.identity();
        ServerLevel level = p.serverLevel();
        Store store = Store.get(level);
        if (store.links.size() >= 256) {
            p.sendSystemMessage(Component.literal("Close an unused stellar portal before opening another."));
            return;
        }
        // Set before resolving. If close or reset runs first, remove returns false in the
        // completion and the open is dropped.
        preparing.add(id);
        p.displayClientMessage(Component.literal("Preparing portal destination…"), true);
        PortalDestination mode = be.destination();
        int planet = be.target();
        GatewayDestinations.resolve(p, planet, mode).whenCompleteAsync((point, error) -> {
            if (!preparing.remove(id)) return;
            if (error != null) {
                StellarAscent.LOGGER.warn("Stellar portal destination", error);
                if (!p.isRemoved()) p.sendSystemMessage(Component.literal("The portal destination could not load. Try again."));
                return;
            }
            // While waiting, the projector may have unloaded or changed. It is found again by id
            // in the same level, and its power and geometry are checked again; the ship carrying
            // it may have moved.
            StellarPortalBlockEntity controller = StellarPortalBlockEntity.LOADED.stream()
                    .filter(b -> b.getLevel() == level && !b.isRemoved()
                            && b.identity().equals(id))
                    .findFirst().orElse(null);
            if (controller == null) return;
            controller.refreshPower();
            if (!controller.powered()) return;
            GatewayGeometry source;
            try {
                source = capture(p, controller);
            } catch (IllegalArgumentException invalid) {
                if (!p.isRemoved()) p.sendSystemMessage(Component.literal(invalid.getMessage()));
                return;
            }

            // An aperture wider than the default 5 means it was sized to a ship, so the target is
            // raised 8 more blocks. For example, height 6 on a ground projector puts the center 3
            // above the resolved point. CORE arrival also shifts it -3 along z.
            boolean craft = source.width() > 5;
            Vector3d center = new Vector3d(point).add(0,
                    source.height() * .5 + (craft ? 8 : 0),
                    mode == PortalDestination.CORE ? -3 : 0);
            // The target uses fixed axes in the destination planet's body space: right along x and
            // up along y.
            GatewayGeometry target = new GatewayGeometry(planet, vec(center),
                    new Vec3(1, 0, 0), new Vec3(0, 1, 0), source.width(), source.height());
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", id);
            t.put("Source", source.save());
            t.put("Target", target.save());
            t.putString("Arrival", mode.name());
            SubLevel body = Sable.HELPER.getContaining(controller);
            // Motion is recorded only for an unprotected ship that is spaceborne. The gateway then
            // keeps moving with the motion captured here.
            if (body instanceof ServerSubLevel ship && !CelestialProtection.protectedBody(ship)
                    && spaceborne(ship)) {
                GatewayCoast coast = GatewayCoast.capture(ship,
                        controllerWindow(p, controller), source,
                        level.getGameTime());
                if (coast != null) t.put("Coast", coast.save());
            }
            store.links.put(id, t);
            store.setDirty();
            // Marks the block ACTIVE. The message tells the player whether the gateway is moving.
            updateController(controller, true);
            PortalSounds.projector(controller, PortalSounds.PROJECTOR_OPEN.get());
            if (!p.isRemoved()) p.displayClientMessage(Component.literal(t.contains("Coast")
                    ? "Portal opened ahead, matching your motion. Accelerate toward it to travel through."
                    : "Portal opened."), true);
        }, p.server);
    }

    /**
     * Flag 3 both notifies neighbours and sends the change to clients. The state is written only
     * when it differs, which avoids needless block updates.
     */
    private static void updateController(StellarPortalBlockEntity be, boolean active) {
        if (be.isRemoved() || be.getLevel() == null) return;
        BlockState s = be.getBlockState();
        if (s.getValue(StellarPortalBlock.ACTIVE) != active)
            be.getLevel().setBlock(be.getBlockPos(), s.setValue(StellarPortalBlock.ACTIVE, active), 3);
    }

    private static boolean spaceborne(ServerSubLevel ship) {
        // The negated comparison makes a NaN pressure count as not spaceborne.
        if (!(HugeShipPhysics.pressure(ship) <= 1e-6)) return false;
        // The ship's center of mass is taken to world space. It counts as spaceborne only if its
        // height above the solar frame's surface exceeds 1024.
        Vector3d point = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
        var solar = HugeShipPhysics.solarFrame(ship.getLevel(), vec(point), ship);
        return solar != null && solar.frame().patch().surface()
                .fromBody(solar.frame().sceneToBody(point)).height() > 1024;
    }

    /**
     * Can be called repeatedly. It cancels a pending open, cancels a scheduled removal, and drops
     * the saved entry and live state. The close sound plays only if a saved entry existed, but
     * every loaded controller with this id in the level is set inactive.
     */
    public static void close(ServerLevel level, UUID id) {
        preparing.remove(id);
        removed.remove(id);
        Store store = Store.get(level);
        boolean wasOpen = store.links.remove(id) != null;
        if (wasOpen) store.setDirty();
        Live l = live.remove(id);
        if (l != null)
            l.clear();
        for (StellarPortalBlockEntity be : StellarPortalBlockEntity.LOADED)
            if (be.getLevel() == level && be.identity().equals(id)) {
                if (wasOpen) PortalSounds.projector(be, PortalSounds.PROJECTOR_CLOSE.get());
                updateController(be, false);
            }
    }

    /**
     * True when the player's window is on the gateway's planet and the player is, in body space,
     * closer than max(512, twice the larger side). For example, 5 by 6 gives 512, and 300 by 200
     * gives 600.
     */
    private static boolean nearby(ServerPlayer p, GatewayGeometry geometry) {
        HugeWorldRuntime.Habitat w = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
        if (w == null || w.planet() != geometry.planet()) return false;
        Vector3d point = w.frame().sceneToBody(vector(p.position()));
        return point.distanceSquared(vector(geometry.center()))
                < Math.pow(Math.max(512, Math.max(geometry.width(), geometry.height()) * 2), 2);
    }

    /**
     * Reverse of capture's conversion: takes body-space geometry into the scene space of the given
     * window.
     */
    private static GatewayGeometry scene(GatewayGeometry g, HugeWorldRuntime.Habitat w) {
        Quaterniond q = w.frame().bodyToSceneRotation();
        return new GatewayGeometry(g.planet(), vec(w.frame().bodyToScene(vector(g.center()))),
                GatewayGeometry.rotate(q, g.right()), GatewayGeometry.rotate(q, g.up()), g.width(), g.height());
    }

    /**
     * Returns the carrier only while the gateway is attached and the ship exists and is not
     * removed. Its camera frame must also be on the aperture's planet and use the session the
     * motion was saved with. Otherwise it returns null, and row omits the carrier-relative fields.
     */
    private static ServerSubLevel carrier(ServerLevel level, GatewayCoast coast) {
        if (coast.detached()) return null;
        var ship = SubLevelContainer.getContainer(level).getSubLevel(coast.carrier());
        if (!(ship instanceof ServerSubLevel s) || s.isRemoved()) return null;
        var packet = HugeWorldRuntime.cameraFrame(s);
        return packet == null || packet.planet() != coast.aperture().planet()
                || !packet.session().equals(coast.window()) ? null : s;
    }

    /**
     * Prefers the attached carrier's window if the aperture, placed in that frame, is within reach
     * of the ship. Reach is max(2048, speed × 0.1 + larger side); for example, speed 5000 and
     * width 100 give 600, so reach stays 2048. Otherwise it picks the nearest player window on
     * that planet within 512 blocks, or failing that the saved window, which may be null.
     */
    private static HugeWorldRuntime.Habitat coastWindow(ServerLevel level, GatewayCoast coast) {
        var ship = SubLevelContainer.getContainer(level).getSubLevel(coast.carrier());
        if (!coast.detached() && ship instanceof ServerSubLevel s && !s.isRemoved()) {
            var packet = HugeWorldRuntime.cameraFrame(s);
            var window = packet == null ? null : HugeWorldRuntime.portalWindow(packet.session());
            double reach = Math.max(2048, coast.velocity().length() * .1
                    + Math.max(coast.aperture().width(), coast.aperture().height()));
            if (window != null && window.planet() == coast.aperture().planet()
                    && coast.in(window.frame()).center()
                            .distanceToSqr(vec(s.logicalPose().position()))
                            < reach * reach) return window;
        }

        HugeWorldRuntime.Habitat observer = null;
        double nearest = 512 * 512;
        for (ServerPlayer p : level.players()) {
            var w = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
            if (w == null || w.planet() != coast.aperture().planet()) continue;
            // Both values are in scene space of this player's own frame.
            double distance = p.position().distanceToSqr(coast.in(w.frame()).center());
            if (distance < nearest) {
                nearest = distance;
                observer = w;
            }
        }
        return observer != null ? observer : HugeWorldRuntime.portalWindow(coast.window());
    }

    /**
     * Same radius rule as the fixed-geometry check, but it uses the moving aperture placed in the
     * player's frame and measures in scene space.
     */
    private static boolean nearby(ServerPlayer p, GatewayCoast coast) {
        HugeWorldRuntime.Habitat w = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
        if (w == null || w.planet() != coast.aperture().planet()) return false;
        GatewayGeometry g = coast.in(w.frame());
        return p.position().distanceToSqr(g.center())
                < Math.pow(Math.max(512, Math.max(g.width(), g.height()) * 2), 2);
    }

    /**
     * Frame id of the nearby player closest to the opening in body space. If no player is nearby,
     * the previous id is kept, which may be null.
     */
    private static UUID observerWindow(ServerLevel level, GatewayGeometry geometry, UUID previous) {
        return level.players().stream()
                .filter(p -> nearby(p, geometry))
                .min(Comparator.comparingDouble(p -> {
                    // Never null here, because the nearby filter already required a window.
                    var w = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
                    return w.frame().sceneToBody(vector(p.position()))
                            .distanceSquared(vector(geometry.center()));
                }))
                .map(HugeWorldRuntime::frameId)
                .orElse(previous);
    }

    /**
     * Runs in this order: reset on a level change, answer queued menus, refresh power, cancel
     * removals of loaded controllers, resync ACTIVE every 20 ticks, and close gateways that lost
     * power or whose removal came due. After that, each saved gateway is advanced, made live and
     * checked for crossings. Finally, stale live state is dropped and views are synced.
     */
    public static void tick(ServerLevel level) {
        if (!HugeWorldFormat.enabled(level)) return;
        if (world != level) {
            reset();
            world = level;
        }
        for (OpenMenu request : List.copyOf(menus.values())) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(request.player);
            if (p != null && p.serverLevel() == level) menu(p, request.pos);
        }
        menus.clear();
        Store store = Store.get(level);
        long tick = level.getGameTime();
        // Power is refreshed before supplied is built, so closing uses this tick's power. A
        // loaded, present block entity cancels any scheduled removal.
        for (StellarPortalBlockEntity be : StellarPortalBlockEntity.LOADED)
            if (be.getLevel() == level && !be.isRemoved()) {
                be.refreshPower();
                removed.remove(be.identity());
                if (tick % 20 == 0) updateController(be, store.links.containsKey(be.identity()));
            }
        // Any saved gateway whose controller is unloaded, removed or unpowered is closed here.
        var supplied = new HashSet<UUID>();
        for (StellarPortalBlockEntity be : StellarPortalBlockEntity.LOADED)
            if (be.getLevel() == level && !be.isRemoved() && be.powered())
                supplied.add(be.identity());
        // Keys are copied because close removes from the same map.
        for (UUID id : List.copyOf(store.links.keySet()))
            if (!supplied.contains(id)) close(level, id);
        for (var e : List.copyOf(removed.entrySet()))
            if (e.getValue() <= tick) close(level, e.getKey());

        // Gateways made live this tick, capped at four. Those past the cap are skipped and their
        // live state is dropped at the end of the tick.
        var wanted = new HashSet<UUID>();
        for (var e : store.links.entrySet()) {
            GatewayCoast coast = null;
            // A moving gateway is loaded and advanced every tick in the chosen window. The updated
            // motion and body-space Source are written back, so the saved Source follows the
            // gateway. Invalid motion is logged and the gateway is skipped this tick but stays
            // open.
            if (e.getValue().contains("Coast")) {
                try {
                    coast = GatewayCoast.load(e.getValue().getCompound("Coast"));
                    HugeWorldRuntime.Habitat w = coastWindow(level, coast);
                    if (w != null) {
                        coast.advance(level, w, tick);
                        e.getValue().put("Coast", coast.save());
                        e.getValue().put("Source", coast.body().save());
                        store.setDirty();
                    }
                } catch (IllegalArgumentException invalid) {
                    StellarAscent.LOGGER.warn("Invalid moving gateway {}", e.getKey(), invalid);
                    continue;
                }
            }
            GatewayGeometry source, target;
            try {
                source = GatewayGeometry.load(e.getValue().getCompound("Source"));
                target = GatewayGeometry.load(e.getValue().getCompound("Target"));
            } catch (IllegalArgumentException invalid) {
                continue;
            }
            GatewayCoast motion = coast;
            Live previousLive = live.get(e.getKey());
            // Expired deadlines are dropped. An unexpired one keeps the gateway live with no
            // player near, so the failed crossing is retried.
            if (previousLive != null) previousLive.pending.values().removeIf(until -> until < tick);
            boolean near = (previousLive != null && !previousLive.pending.isEmpty())
                    || level.players().stream().anyMatch(p -> (motion == null ? nearby(p, source) : nearby(p, motion))
                    || nearby(p, target));
            // The cap is checked after nearness, so store order decides which gateways get the
            // four slots.
            if (!near || wanted.size() >= 4) continue;
            wanted.add(e.getKey());
            Live l = live.computeIfAbsent(e.getKey(), Live::new);
            l.used = tick;
            l.coast = coast;

            // Between refreshes the prepared windows are reused; a moving
            // gateway only while its saved window is still the source window.
            boolean reusable = tick % 5 != 0 && l.sourceWindow != null
                    && l.targetWindow != null
                    && (coast == null || coast.window().equals(l.sourceWindow.id()));
            if (reusable) {
                // Windows are looked up again by id. If either has gone, the gateway is skipped
                // until the next rebuild on a fifth tick.
                l.sourceWindow = HugeWorldRuntime.portalWindow(l.sourceWindow.id());
                l.targetWindow = HugeWorldRuntime.portalWindow(l.targetWindow.id());
                if (l.sourceWindow == null || l.targetWindow == null) continue;
            } else {
                // The source window is prepared around the opening with a radius of half the
                // larger side.
                var sourceWindow = HugeWorldRuntime.prepareGateway(level, source.planet(),
                        vector(source.center()), Math.max(source.width(), source.height()) * .5,
                        // A moving gateway stays in its carrier's window; others follow the nearest observer.
                        motion == null ? observerWindow(level, source, l.sourceWindow == null ? null : l.sourceWindow.id())
                                : coast.window());
                var targetWindow = HugeWorldRuntime.prepareGateway(level, target.planet(),
                        vector(target.center()), Math.max(target.width(), target.height()) * .5,
                        observerWindow(level, target, l.targetWindow == null ? null : l.targetWindow.id()));
                if (sourceWindow == null || targetWindow == null) continue;
                // A window change makes samples and views from the old windows invalid. They are
                // cleared for fixed gateways only, and the surface platform is built again.
                if (l.sourceWindow != null && (!l.sourceWindow.id().equals(sourceWindow.id())
                        || l.targetWindow == null || !l.targetWindow.id().equals(targetWindow.id()))) {
                    if (coast == null) l.clear();
                    l.surfacePrepared = false;
                }
                l.sourceWindow = sourceWindow;
                l.targetWindow = targetWindow;
                // CORE arrival asks for the station on every rebuild. SURFACE arrival from a
                // default-sized projector builds the platform once at the target's bottom edge;
                // for example, center y 103 and height 6 give y 100.
                if (e.getValue().getString("Arrival").equals("CORE") && targetWindow.habitat() != null) CoreNetwork.prepareStation(level, targetWindow.habitat());
                if (!l.surfacePrepared && source.width() == 5 && e.getValue().getString("Arrival").equals("SURFACE")
                        && targetWindow.habitat() != null) {
                    GatewayDestinations.platform(level, targetWindow.habitat(), vector(
                            target.center().subtract(target.up().scale(target.height() * .5))));
                    l.surfacePrepared = true;
                }
            }
            if (coast != null) {
                // The moving aperture is re-expressed in the current source window and saved.
                coast.rebase(level, l.sourceWindow);
                e.getValue().put("Coast", coast.save());
                e.getValue().put("Source", coast.body().save());
            }
            l.source = coast == null ? scene(source, l.sourceWindow) : coast.aperture();
            l.target = scene(target, l.targetWindow);

            // Ambient hum at both openings, staggered per gateway.
            if (tick % 100 == Math.floorMod(l.id.hashCode(), 100)) {
                PortalSounds.at(level, l.source.center(), PortalSounds.PROJECTOR_HUM.get(), .25f);
                PortalSounds.at(level, l.target.center(), PortalSounds.PROJECTOR_HUM.get(), .25f);
            }

            // Views follow a moving gateway every tick. For fixed gateways they are refreshed
            // every fifth tick.
            if (coast != null || tick % 5 == 0) views(level, l);
            // The player list is copied because a crossing can move players. A player whose window
            // is both ends is checked at whichever end is closer.
            for (ServerPlayer p : List.copyOf(level.players())) {
                UUID window = HugeWorldRuntime.frameId(p);
                boolean from = l.sourceWindow.id().equals(window),
                        back = l.targetWindow.id().equals(window);
                if (!from && !back) continue;
                if (from && back) from = p.position().distanceToSqr(l.source.center())
                        <= p.position().distanceToSqr(l.target.center());
                player(level, l, p, from);
            }
            // Ships are checked in both directions, each with its own sample map.
            ships(level, l, true);
            ships(level, l, false);
        }
        // Live state not wanted this tick discards its views and is removed.
        live.entrySet().removeIf(e -> {
            if (wanted.contains(e.getKey())) return false;
            e.getValue().clear();
            return true;
        });
        if (tick % 5 == 0 || live.values().stream().anyMatch(l -> l.coast != null)) sync(level);
        // Expired cooldowns are pruned, keeping the map to recent crossers.
        cooldown.entrySet().removeIf(e -> e.getValue() < tick);
    }

    /**
     * Detects one player crossing one end. target is the player's position mapped through the
     * aperture pair, and point is that position in the destination window's body space.
     */
    private static void player(ServerLevel level, Live l, ServerPlayer p, boolean forward) {
        GatewayGeometry from = forward ? l.source : l.target, to = forward ? l.target : l.source;
        HugeWorldRuntime.Habitat src = forward ? l.sourceWindow : l.targetWindow,
                dst = forward ? l.targetWindow : l.sourceWindow;
        Quaterniond rotation = from.rotationTo(to);
        Vec3 target = from.transform(p.position(), to);
        Vector3d point = dst.frame().sceneToBody(vector(target));

        // Every fifth tick within max(512, twice the width), the destination is prepared ahead of
        // the player. This covers the native view, the view packet, a camera snapshot when view
        // entities exist, and prewarming the far center. Within 64 blocks of the opening, the
        // exact exit point is prewarmed as well.
        if (level.getGameTime() % 5 == 0
                && p.position().distanceToSqr(from.center()) < Math.pow(Math.max(512, from.width() * 2), 2)) {
            // Prepare the destination view while the player approaches.
            LayerPortals.watchNativeView(p, src.body(), dst.body());
            PacketDistributor.sendToPlayer(p, dst.view());
            if (!l.views.isEmpty())
                PacketDistributor.sendToPlayer(p, new PortalUniversePacket(dst.id(),
                        UniverseService.cameraSnapshot(level, dst.view(), target)));
            HugeWorldRuntime.prewarmPortal(p, dst.id(), dst.frame().sceneToBody(vector(to.center())));
            if (centerDistance(p, from) < 64) HugeWorldRuntime.prewarmPortal(p, dst.id(), point);
        }

        var box = p.getBoundingBox();
        Vec3 center = box.getCenter();
        Vec3 local = from.local(center);
        Vec3 previous = l.players.put(p.getUUID(), local);
        Boolean side = l.playerSides.put(p.getUUID(), forward);
        // A change of direction resets the sample, so two samples from different end frames are
        // never compared as one crossing.
        if (side == null || side != forward) previous = null;
        // Skipped on the first sample, during the vanilla portal cooldown, while riding a ship
        // (ships handles that case), or during this code's own cooldown.
        if (previous == null || p.isOnPortalCooldown() || HugeShipPhysics.occupied(p) != null
                || cooldown.getOrDefault(p.getUUID(), 0L) > level.getGameTime()) return;
        // The box's half extents projected onto the aperture axes let a player who only partly
        // overlaps the edge still count. For example, half (0.3, 0.9, 0.3) on axis (0.6, 0.8, 0)
        // gives 0.3·0.6 + 0.9·0.8 = 0.9.
        Vec3 half = new Vec3(box.getXsize() * .5, box.getYsize() * .5, box.getZsize() * .5);
        if (!from.crossesLocal(previous, local, projectedRadius(half, from.right()), projectedRadius(half, from.up())))
            return;

        // The moving-gateway velocity correction is scaled by 0.05 before it is added to the
        // rotated delta movement.
        Vec3 shift = velocityShift(l, forward, center, rotation).scale(.05);
        if (HugeWorldRuntime.crossPortal(p, dst.id(), point,
                GatewayGeometry.rotate(rotation, p.getLookAngle()),
                GatewayGeometry.rotate(rotation, p.getDeltaMovement()).add(shift))) {
            PortalSounds.travel(p, false);
            ResearchExpeditions.projector(p, src.planet(), dst.planet());
            // Success sets both the vanilla cooldown and a 20-tick cooldown here, and drops the
            // sample and pending entry.
            p.setPortalCooldown();
            cooldown.put(p.getUUID(), level.getGameTime() + 20);
            l.players.remove(p.getUUID());
            l.pending.remove(p.getUUID());
        } else {
            // Keep the pre-crossing sample so the crossing is retried once
            // the destination is ready.
            l.players.put(p.getUUID(), previous);
            // The deadline is set once, at 200 ticks after the first failure. putIfAbsent stops
            // repeated failures from extending it.
            l.pending.putIfAbsent(p.getUUID(), level.getGameTime() + 200);
            HugeWorldRuntime.prewarmPortal(p, dst.id(), point);
        }
    }

    private static double projectedRadius(Vec3 half, Vec3 axis) {
        return half.x * Math.abs(axis.x) + half.y * Math.abs(axis.y) + half.z * Math.abs(axis.z);
    }

    private static double centerDistance(ServerPlayer p, GatewayGeometry g) {
        return p.position().distanceTo(g.center());
    }

    /**
     * Zero for a fixed gateway. Forward, the source's velocity at the point is rotated into the
     * target frame and subtracted, which removes the moving source's motion. Backward, the
     * source's velocity at the mapped point is added, which gives the exit that motion.
     */
    private static Vec3 velocityShift(Live l, boolean forward, Vec3 point, Quaterniond rotation) {
        if (l.coast == null) return Vec3.ZERO;
        return forward ? GatewayGeometry.rotate(rotation, l.coast.velocityAt(point)).scale(-1)
                : l.coast.velocityAt(l.target.transform(point, l.source));
    }

    /**
     * Ships in the source window are checked against the aperture. Samples of ships no longer
     * present are dropped first, so a ship that returns starts with no previous sample.
     */
    private static void ships(ServerLevel level, Live l, boolean forward) {
        HugeWorldRuntime.Habitat src = forward ? l.sourceWindow : l.targetWindow,
                dst = forward ? l.targetWindow : l.sourceWindow;
        GatewayGeometry from = forward ? l.source : l.target, to = forward ? l.target : l.source;
        Map<UUID, Vec3> samples = forward ? l.ships : l.reverseShips;
        var candidates = HugeShipPhysics.ships(level, src.id());
        var present = new HashSet<UUID>();
        candidates.forEach(s -> present.add(s.getUniqueId()));
        samples.keySet().retainAll(present);

        for (ServerSubLevel ship : candidates) {
            if (cooldown.getOrDefault(ship.getUniqueId(), 0L) > level.getGameTime()) continue;
            var box = ship.getPlot().getBoundingBox();
            // The hull center is the middle of the plot box, using the same +1 on inclusive maxima
            // as capture, moved into world space.
            Vec3 center = ship.logicalPose().transformPosition(new Vec3(
                    (box.minX() + box.maxX() + 1) * .5,
                    (box.minY() + box.maxY() + 1) * .5,
                    (box.minZ() + box.maxZ() + 1) * .5));
            Vec3 point = from.local(center);
            Vec3 previous = samples.put(ship.getUniqueId(), point);
            if (previous == null) continue;
            // rw and rh are the largest absolute corner offsets along the aperture axes. They are
            // the hull's half-size for the crossing test.
            double rw = 0, rh = 0;
            for (double x : new double[]{box.minX(), box.maxX() + 1})
                for (double y : new double[]{box.minY(), box.maxY() + 1})
                    for (double z : new double[]{box.minZ(), box.maxZ() + 1}) {
                        Vec3 delta = ship.logicalPose().transformPosition(new Vec3(x, y, z))
                                .subtract(center);
                        rw = Math.max(rw, Math.abs(delta.dot(from.right())));
                        rh = Math.max(rh, Math.abs(delta.dot(from.up())));
                    }
            // Diagnostic logging is controlled by system properties. The sign test only chooses
            // when to log, not whether a crossing happened.
            if (Boolean.getBoolean("stellarascent.hugeClientOrbitGateway")
                    && previous.z * point.z <= 0)
                StellarAscent.LOGGER.info(
                        "COASTING HULL CROSSING: before={} after={} radius={}x{} aperture={}x{} source={} ship={}",
                        previous, point, rw, rh, from.width(), from.height(),
                        src.id(),
                        ship.getUserDataTag().getUUID("StellarHugeShipWindow"));
            if (!from.crossesLocal(previous, point, rw, rh)) continue;
            if (Boolean.getBoolean("stellarascent.hugeClientGateway") && level.getGameTime() % 20 == 0)
                StellarAscent.LOGGER.info("GATEWAY SHIP SWEEP: {} point={} target={}", ship.getUniqueId(), center, dst.id());

            // Rigid map from one end to the other: rotate by q, then add shift, so that
            // from.center lands exactly on to.center.
            Quaterniond q = from.rotationTo(to);
            Vector3d shift = vector(to.center()).sub(q.transform(vector(from.center())));
            Vec3 massCenter = vec(ship.logicalPose().transformPosition(
                    new Vector3d(ship.getMassTracker().getCenterOfMass())));
            Vector3d velocityShift = vector(velocityShift(l, forward, massCenter, q));
            // Spin is handled like velocity. Forward, the source spin is rotated and negated;
            // backward, it is added unchanged.
            Vector3d spinShift = l.coast == null ? new Vector3d()
                    : vector(forward ? GatewayGeometry.rotate(q, l.coast.spin()).scale(-1)
                    : l.coast.spin());
            if (Boolean.getBoolean("stellarascent.hugeClientOrbitGateway"))
                HugeOrbitGatewayValidation.expectedExit(new Quaterniond(q)
                        .transform(HugeShipPhysics.flightVelocity(ship))
                        .add(velocityShift));
            // The crew is collected before the transfer, while occupied still reports them on this
            // ship.
            var crew = level.players().stream().filter(p -> HugeShipPhysics.occupied(p) == ship).toList();
            if (HugeWorldRuntime.crossGatewayShip(ship, dst.id(), q, shift, velocityShift, spinShift)) {
                // When the carrier itself passes through, the gateway detaches and stops following
                // it. The detached state is saved at once.
                if (l.coast != null && ship.getUniqueId().equals(l.coast.carrier())) {
                    l.coast.detach();
                    CompoundTag saved = Store.get(level).links.get(l.id);
                    if (saved != null) {
                        saved.put("Coast", l.coast.save());
                        Store.get(level).setDirty();
                    }
                }
                for (ServerPlayer p : crew) {
                    PortalSounds.travel(p, false);
                    ResearchExpeditions.projector(p, src.planet(), dst.planet());
                }
                // Ships get a 40-tick cooldown, twice the player cooldown.
                cooldown.put(ship.getUniqueId(), level.getGameTime() + 40);
                samples.remove(ship.getUniqueId());
                l.pending.remove(ship.getUniqueId());
            } else {
                // The old sample is restored so the same crossing is tested again next tick. The
                // pending deadline keeps the gateway live meanwhile.
                samples.put(ship.getUniqueId(), previous);
                l.pending.putIfAbsent(ship.getUniqueId(), level.getGameTime() + 200);
                // Warm the destination for the crew while the transfer waits.
                for (ServerPlayer p : crew)
                    HugeWorldRuntime.prewarmPortal(p, dst.id(),
                            dst.frame().sceneToBody(vector(from.transform(p.position(), to))));
            }
        }
    }

    /**
     * Used only when the optional view mod is loaded. It keeps four entities: 0 and 2 look
     * forward, 1 and 3 look backward, and 2 and 3 have the right axis flipped so they face the
     * other way. If any entity was removed, all are rebuilt. Every call updates each entity's
     * origin, destination, orientation and rotation, and places a radius-3 portal ticket at its
     * origin. Views 0 and 1 are linked, and so are 2 and 3.
     */
    private static void views(ServerLevel level, Live l) {
        if (!ModList.get().isLoaded("immersive_portals")) return;
        try {
            if (l.views.stream().anyMatch(Entity::isRemoved)) {
                l.views.forEach(Entity::discard);
                l.views.clear();
            }
            Quaterniond rotation = l.source.rotationTo(l.target);
            for (int i = 0; i < 4; i++) {
                boolean forward = i % 2 == 0;
                GatewayGeometry from = forward ? l.source : l.target, to = forward ? l.target : l.source;
                int side = i < 2 ? 1 : -1;
                Entity portal;
                if (i >= l.views.size()) {
                    portal = ImmersivePortalAccess.create(level, from.center(), to.center(),
                            from.right().scale(side), from.up(), from.width(), from.height());
                    portal.getPersistentData().putBoolean("StellarLayerView", true);
                    l.views.add(portal);
                } else portal = l.views.get(i);
                portal.getPersistentData().putUUID("StellarGatewayId", l.id);
                ImmersivePortalAccess.call(portal, "setOriginPos", new Class[]{Vec3.class}, from.center());
                ImmersivePortalAccess.call(portal, "setDestination", new Class[]{Vec3.class}, to.center());
                ImmersivePortalAccess.call(portal, "setOrientationAndSize",
                        new Class[]{Vec3.class, Vec3.class, double.class, double.class},
                        from.right().scale(side), from.up(), from.width(), from.height());
                // Backward views use the conjugate rotation, which for a unit quaternion is the
                // inverse.
                ImmersivePortalAccess.rotation(portal, forward ? rotation : new Quaterniond(rotation).conjugate());
                ImmersivePortalAccess.call(portal, "reloadAndSyncToClientNextTick");
                BlockPos pos = BlockPos.containing(from.center());
                level.getChunkSource().addRegionTicket(TicketType.PORTAL,
                        new ChunkPos(pos), 3, pos);
            }
            ImmersivePortalAccess.link(l.views.get(0), l.views.get(1));
            ImmersivePortalAccess.link(l.views.get(2), l.views.get(3));
        } catch (RuntimeException error) {
            l.views.forEach(Entity::discard);
            l.views.clear();
            StellarAscent.LOGGER.warn("Stellar portal is using its custom visual after the optional view failed", error);
        }
    }

    /**
     * Each player gets the ends located in their current window. An empty list is still sent, so
     * ends the player has left disappear.
     */
    private static void sync(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            var list = new ListTag();
            UUID window = HugeWorldRuntime.frameId(p);
            for (Live l : live.values()) {
                if (l.sourceWindow == null || l.targetWindow == null || l.source == null) continue;
                if (l.sourceWindow.id().equals(window))
                    row(level, list, l, l.source, l.sourceWindow, true);
                if (l.targetWindow.id().equals(window))
                    row(level, list, l, l.target, l.targetWindow, false);
            }
            var tag = new CompoundTag();
            tag.put("Views", list);
            PacketDistributor.sendToPlayer(p, new GatewayViews(tag));
        }
    }

    /**
     * One end in its window's body space. A moving gateway adds the tick stamps and its motion
     * (source side only), the other end's geometry, and the view UUIDs when four exist. While the
     * carrier is attached, it also adds carrier-local geometry and motion relative to the carrier.
     */
    private static void row(ServerLevel level, ListTag list, Live live, GatewayGeometry g,
            HugeWorldRuntime.Habitat window, boolean forward) {
        // The opening is sent in the body space of its window.
        Quaterniond inverse = window.frame().bodyToSceneRotation().conjugate();
        GatewayGeometry fixed = new GatewayGeometry(g.planet(),
                vec(window.frame().sceneToBody(vector(g.center()))),
                GatewayGeometry.rotate(inverse, g.right()),
                GatewayGeometry.rotate(inverse, g.up()), g.width(), g.height());
        CompoundTag t = fixed.save();
        t.putUUID("Id", live.id);
        t.putUUID("Window", window.id());
        t.putBoolean("Immersive", live.views.size() == 4);
        if (live.coast != null) {
            t.putLong("Tick", level.getGameTime());
            t.putInt("NativeTick", SubLevelContainer.getContainer(level).trackingSystem().getInterpolationTick());
            t.putBoolean("Moving", true);
            GatewayGeometry.put(t, "Velocity", forward
                    ? GatewayGeometry.rotate(inverse, live.coast.velocity()) : Vec3.ZERO);
            GatewayGeometry.put(t, "Spin", forward
                    ? GatewayGeometry.rotate(inverse, live.coast.spin()) : Vec3.ZERO);

            GatewayGeometry other = forward ? live.target : live.source;
            t.put("Other", other.save());
            GatewayGeometry.put(t, "OtherVelocity", forward ? Vec3.ZERO : live.coast.velocity());
            GatewayGeometry.put(t, "OtherSpin", forward ? Vec3.ZERO : live.coast.spin());
            if (live.views.size() == 4) {
                t.putUUID("Front", live.views.get(forward ? 0 : 1).getUUID());
                t.putUUID("Back", live.views.get(forward ? 2 : 3).getUUID());
            }
            var ship = carrier(level, live.coast);
            if (forward && ship != null) {
                var pose = ship.logicalPose();
                var q = new Quaterniond(pose.orientation()).conjugate();
                var local = new GatewayGeometry(g.planet(),
                        vec(pose.transformPositionInverse(vector(g.center()))),
                        GatewayGeometry.rotate(q, g.right()),
                        GatewayGeometry.rotate(q, g.up()), g.width(), g.height());
                t.putUUID("Carrier", ship.getUniqueId());
                t.put("Local", local.save());
                var h = RigidBodyHandle.of(ship);
                Vec3 omega = vec(h.getAngularVelocity(new org.joml.Vector3d()));
                Vec3 com = vec(pose.transformPosition(
                        new Vector3d(ship.getMassTracker().getCenterOfMass())));
                // The carrier's velocity at the aperture is linear velocity plus ω × r, where r
                // runs from the center of mass to the aperture center. The relative velocity is
                // the gateway's velocity minus this, rotated into ship space.
                Vec3 carrierVelocity = vec(h.getLinearVelocity(new org.joml.Vector3d()))
                        .add(omega.cross(g.center().subtract(com)));
                GatewayGeometry.put(t, "RelativeVelocity", GatewayGeometry.rotate(q,
                        live.coast.velocity().subtract(carrierVelocity)));
                GatewayGeometry.put(t, "RelativeSpin", GatewayGeometry.rotate(q,
                        live.coast.spin().subtract(omega)));
            }
        }
        list.add(t);
    }

    /**
     * Clears every static map, discards view entities, and forgets the level. tick calls this when
     * the ticked level changes.
     */
    public static void reset() {
        live.values().forEach(Live::clear);
        live.clear();
        menus.clear();
        removed.clear();
        cooldown.clear();
        preparing.clear();
        world = null;
    }

    /**
     * Each call creates a new vector, so converted values never share state with their source.
     */
    private static Vector3d vector(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    private static Vec3 vec(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }

    private StellarGateways() {
    }
}
