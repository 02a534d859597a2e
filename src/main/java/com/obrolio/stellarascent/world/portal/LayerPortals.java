/*
 * Lets players light obsidian frames into layer portals and links each lit portal to a partner
 * endpoint on another layer or planet. It moves players who step through it to that partner.
 * Endpoints are CompoundTags (Planet, Space, End, X/Y/Z, KeyX/KeyY/KeyZ, or Ship/Block/Exit*).
 * Linked endpoint pairs live in one SavedData list on the overworld, and matches() decides which
 * pair a portal belongs to. A portal on a sub-level or habitat body is found through SHIP_ANCHORS.
 * Portals in the level are found through contact(). Both paths queue a Deferred crossing that the
 * per-tick contacts() handler turns into travel(). travel() either arrives at the linked partner
 * or searches for a free site, builds a frame there and records a new link. Static maps keyed by
 * player UUID hold the pending, cooldown, view and waiting state, and stopped() clears them all.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.PortalUniversePacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.PageKey;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class LayerPortals {

    /**
     * A portal opening: base is its lowest interior block at the negative end of the width, width
     * is the direction the opening runs along (EAST for axis X, SOUTH for axis Z), and w and h are
     * the interior size in blocks, each from 2 or 3 up to 21.
     */
    public record Shape(BlockPos base, Direction width, int w, int h) {
    }

    /**
     * Counts a block as fillable interior: air, fire, a nether or layer portal, or a block whose
     * class name equals the Immersive Portals placeholder. Comparing by name means that class
     * never has to be loaded here.
     */
    private static boolean open(LevelAccessor level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir()
                || state.is(Blocks.FIRE) || state.is(Blocks.NETHER_PORTAL)
                || state.is(ModBlocks.LAYER_PORTAL.get())
                || state.getBlock().getClass().getName()
                .equals("qouteall.imm_ptl.core.portal.PortalPlaceholderBlock");
    }

    /**
     * Finds the interior of an obsidian frame around point, or returns null. It steps down while
     * the block below is open, then toward the negative width while the block beside is open, each
     * at most 21 steps. It then counts the open width and requires an obsidian floor under every
     * interior column. Rows are scanned upward until one is all obsidian, and that row index is
     * the height. Example: a 2-wide opening with open rows 0 to 2 and obsidian at row 3 gives
     * Shape(base, EAST, 2, 3). The frame corners are never read.
     */
    public static Shape shape(LevelAccessor level, BlockPos point, Direction.Axis axis) {
        Direction width = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockPos base = point;
        int down = 0;
        while (down < 21 && open(level, base.below())) {
            base = base.below();
            down++;
        }
        int left = 0;
        while (left < 21 && open(level, base.relative(width, -1))) {
            base = base.relative(width, -1);
            left++;
        }
        int w = 0;
        // The count may reach 22 only so that an opening one block too wide is seen and rejected
        // below.
        while (w < 22 && open(level, base.relative(width, w))) {
            w++;
        }
        // Widths of 0 or 1, and runs that hit the 22 cap, are not portals.
        if (w < 2 || w > 21) {
            return null;
        }
        // Every interior column needs obsidian directly under the base row.
        for (int x = 0; x < w; x++) {
            if (!level.getBlockState(base.relative(width, x).below()).is(Blocks.OBSIDIAN)) {
                return null;
            }
        }
        // y runs to 21 so that a roof at row 21 is still seen before the height limit returns
        // null.
        for (int y = 0; y <= 21; y++) {
            boolean roof = true;
            for (int x = 0; x < w; x++) {
                if (!level.getBlockState(base.relative(width, x).above(y)).is(Blocks.OBSIDIAN)) {
                    roof = false;
                }
            }
            if (roof) {
                // The first all-obsidian row is the roof, so h equals its index. Roofs below row 3
                // give null, so the smallest accepted interior is 3 tall.
                return y >= 3 ? new Shape(base, width, w, y) : null;
            }
            if (y == 21) {
                return null;
            }
            // Each row below the roof needs obsidian on both sides, just outside columns -1 and w.
            if (!level.getBlockState(base.relative(width, -1).above(y)).is(Blocks.OBSIDIAN)
                    || !level.getBlockState(base.relative(width, w).above(y)).is(Blocks.OBSIDIAN)) {
                return null;
            }
            // Any solid non-obsidian block inside the opening rejects the frame.
            for (int x = 0; x < w; x++) {
                if (!open(level, base.relative(width, x).above(y))) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Lights the frame around pos, trying axis X first and then Z. It returns false without
     * changing anything when neither gives a shape.
     */
    public static boolean ignite(ServerLevel level, BlockPos pos) {
        Shape shape = shape(level, pos, Direction.Axis.X);
        if (shape == null) {
            shape = shape(level, pos, Direction.Axis.Z);
        }
        if (shape == null) {
            return false;
        }
        // The block copies the vanilla nether portal AXIS property, so later shape lookups can
        // read the orientation back from any interior block.
        BlockState state = ModBlocks.LAYER_PORTAL.get().defaultBlockState()
                .setValue(NetherPortalBlock.AXIS, shape.width.getAxis());
        for (int x = 0; x < shape.w; x++) {
            for (int y = 0; y < shape.h; y++) {
                // Flag 2 sends the change to clients without neighbour updates. This matters when
                // the interior still holds fire or other portal blocks.
                level.setBlock(shape.base.relative(shape.width, x).above(y), state, 2);
            }
        }
        // A frame lit inside a Sable sub-level is stored as an anchor relative to the body's plot
        // origin. contacts() only scans anchors for crossings, so without this the portal would
        // never send anyone.
        SubLevel body = Sable.HELPER.getContaining(level, Vec3.atCenterOf(shape.base));
        if (body instanceof ServerSubLevel) {
            SHIP_ANCHORS.computeIfAbsent(body.getUniqueId(), id -> new HashSet<>())
                    .add(shape.base.subtract(PlanetBodyFrame.toPlot(body, BlockPos.ZERO)));
        }
        level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Runs at highest priority on right-click, and only in huge-format server levels. Lighting
     * targets the block on the clicked face, the way a vanilla fire would be placed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ignite(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !HugeWorldFormat.enabled(level)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) {
            return;
        }
        // If no frame lights here, the event is left alone and vanilla flint-and-steel or
        // fire-charge behaviour goes on.
        if (!ignite(level, event.getPos().relative(event.getFace()))) {
            return;
        }
        // Cancelling with SUCCESS stops the item's normal use, so no fire block is placed inside
        // the new portal.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Creative players keep the item. Otherwise a fire charge loses one from the stack and
        // flint and steel takes one point of durability in the hand used.
        if (!event.getEntity().isCreative()) {
            if (stack.is(Items.FIRE_CHARGE)) {
                stack.shrink(1);
            } else {
                stack.hurtAndBreak(1, event.getEntity(),
                        LivingEntity.getSlotForHand(event.getHand()));
            }
        }
    }

    /**
     * Persistent list of linked endpoint pairs, each a CompoundTag with A and B endpoints. Code
     * that changes pairs must call setDirty itself.
     */
    public static final class Links extends SavedData {

        final List<CompoundTag> pairs = new ArrayList<>();

        /**
         * Always reads from the overworld's data storage, whatever level is passed, so every
         * dimension shares the one link list.
         */
        static Links get(ServerLevel level) {
            return level.getServer().overworld().getDataStorage().computeIfAbsent(
                    new Factory<>(Links::new, Links::load, null), "stellar_layer_portals");
        }

        /**
         * Rebuilds the list from "Links" (tag type 10 is compound). A pair is dropped if either of
         * its endpoints matches either endpoint of a pair already kept, and the data is then
         * marked dirty so the trimmed list is saved back. Example: if two saved pairs both use
         * portal P, only the first one read survives. Kept ship endpoints are also re-registered
         * as anchors.
         */
        static Links load(CompoundTag tag, HolderLookup.Provider registries) {
            Links links = new Links();
            for (Tag element : tag.getList("Links", 10)) {
                CompoundTag pair = ((CompoundTag) element).copy();
                if (links.pairs.stream().anyMatch(old -> LayerPortals.matches(old.getCompound("A"),
                                pair.getCompound("A")) || LayerPortals.matches(old.getCompound("B"),
                                pair.getCompound("A")) || LayerPortals.matches(old.getCompound("A"),
                                pair.getCompound("B")) || LayerPortals.matches(old.getCompound("B"),
                                pair.getCompound("B")))) {
                    links.setDirty();
                    continue;
                }
                links.pairs.add(pair);
                remember(pair.getCompound("A"));
                remember(pair.getCompound("B"));
            }
            return links;
        }

        /**
         * Writes the pairs in list order under "Links", the key load reads.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            pairs.forEach(list::add);
            tag.put("Links", list);
            return tag;
        }
    }

    /**
     * Players whose travel has started but not finished. travel() refuses to start a second trip
     * while the id is here, and crossing detection skips these players.
     */
    private static final Set<UUID> PENDING = new HashSet<>();
    /**
     * One queued crossing: plot is the touched portal block, and body is the sub-level holding it,
     * or null for blocks in the level itself.
     */
    private record Deferred(BlockPos plot, ServerSubLevel body) {
    }

    /**
     * Insertion order is kept so queued crossings run first-come. putIfAbsent keeps only a
     * player's first crossing per tick.
     */
    private static final Map<UUID, Deferred> DEFERRED = new LinkedHashMap<>();

    /**
     * Player velocity relative to a moving opening, taken when the crossing was seen. arrive()
     * uses it instead of raw delta movement.
     */
    private static final Map<UUID, Vec3> CROSSING_MOTION = new HashMap<>();
    /**
     * Keys opening samples per player, body and base, so each player's last-tick frame is tracked
     * separately for the same opening.
     */
    private record OpeningKey(UUID player, UUID body, BlockPos base) {
    }

    /**
     * An opening's world frame and the game tick it was taken in. It only counts as the previous
     * frame when its tick is exactly one before now.
     */
    private record OpeningSample(PortalMotion.Frame frame, long tick) {
    }

    private static final Map<OpeningKey, OpeningSample> PREVIOUS_OPENINGS = new HashMap<>();
    /**
     * A crossing held at the source while the destination is not ready. eye and velocity are in
     * the source opening's local frame, and started is the game tick, used for a 600-tick limit.
     */
    private record Waiting(CompoundTag source, CompoundTag target, Vec3 eye, Vec3 velocity, long started) {
    }

    private static final Map<UUID, Waiting> WAITING = new HashMap<>();

    /**
     * The pose last sent to one Immersive Portals entity. Record equality lets
     * installImmersivePair skip resending an unchanged pose.
     */
    private record PortalPose(Vec3 from, Vec3 to, Vec3 right, Vec3 up, Vec3 toRight, Vec3 toUp,
                              int width, int height) {
    }

    private static final Map<UUID, PortalPose> PORTAL_POSES = new HashMap<>();
    /**
     * Eye position at the end of the previous tick, written for every overworld player at the end
     * of contacts(). Crossing checks use the segment from it to the current eye.
     */
    private static final Map<UUID, Vec3> PREVIOUS_EYE = new HashMap<>();
    /**
     * Game tick of each player's latest contact() call. Contacts less than 10 ticks apart count as
     * one continuous touch.
     */
    private static final Map<UUID, Long> CONTACT = new HashMap<>();
    /**
     * Game tick before which a player's new crossings are ignored. travel() sets now + 100 and
     * arrived() sets now + 2.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /**
     * Immersive Portals entities per ordered pair identity "first->second", four per pair: forward
     * and backward views for each of the two faces.
     */
    private static final Map<String, List<Entity>> IMMERSIVE_PAIRS = new HashMap<>();

    /**
     * A running destination search for an unlinked portal, started by preview(). site is replaced
     * when the found point turns out to be taken, and the preview is dropped after the expires
     * game tick.
     */
    private static final class Preview {
        final UUID player;
        final CompoundTag source;
        final int planet;
        final long expires;
        CompletableFuture<Vector3d> site;

        Preview(UUID player, CompoundTag source, int planet, CompletableFuture<Vector3d> site, long expires) {
            this.player = player;
            this.source = source;
            this.planet = planet;
            this.site = site;
            this.expires = expires;
        }
    }

    /**
     * True when any stored endpoint on the same planet, other than ship and space endpoints, has
     * X/Y/Z within 16 blocks (256 = 16 squared) of point. It compares body positions, not the Key
     * fields.
     */
    private static boolean occupiedSite(ServerLevel level, int planet, Vector3d point) {
        for (CompoundTag pair : Links.get(level).pairs) {
            for (String side : List.of("A", "B")) {
                CompoundTag tag = pair.getCompound(side);
                if (!tag.hasUUID("Ship") && !tag.getBoolean("Space")
                        && tag.getInt("Planet") == planet && v(tag).distanceSquared(point) < 256.0D) {
                    return true;
                }
            }
        }
        return false;
    }

    private static CompletableFuture<Vector3d> freeSite(ServerPlayer player, int planet, CubeSurface.Face face,
                                                        long u, long v, boolean inner, boolean end) {
        return freeSite(player, planet, face, u, v, inner, end, 0);
    }

    /**
     * Asks the runtime for a portal site at (u, v) and retries 32 blocks further along u whenever
     * an existing link occupies it. After 32 attempts, the last at u + 992, the future fails with
     * IllegalStateException. The continuation runs on the server executor, so occupiedSite reads
     * the link list on the server thread.
     */
    private static CompletableFuture<Vector3d> freeSite(ServerPlayer player, int planet, CubeSurface.Face face,
                                                        long u, long v, boolean inner, boolean end, int attempt) {
        if (attempt >= 32) {
            return CompletableFuture.failedFuture(new IllegalStateException("No free portal landing nearby"));
        }

        return HugeWorldRuntime.portalSite(player, planet, face, u, v, inner, end).thenComposeAsync(point -> {
            if (!occupiedSite(player.serverLevel(), planet, point)) {
                return CompletableFuture.completedFuture(point);
            }

            return freeSite(player, planet, face, u + 32L, v, inner, end, attempt + 1);
        }, player.server);
    }

    /**
     * Open previews keyed by endpointIdentity of their source, so one portal has at most one
     * search. preview() caps the map at 8 entries.
     */
    private static final Map<String, Preview> PREVIEWS = new HashMap<>();

    /**
     * Per player, the bodies whose openings view() has shown in the last few ticks. contacts()
     * clears it every 4 ticks and view() refills it.
     */
    private static final Map<UUID, Set<UUID>> VIEWERS = new HashMap<>();

    /**
     * Per player, body id to the last game tick a view lease is valid. Leases are 60 ticks long
     * and pruned in contacts().
     */
    private static final Map<UUID, Map<UUID, Long>> NATIVE_VIEWERS = new HashMap<>();

    /**
     * Whether the player currently views a body whose pose position equals origin within 0.001
     * blocks (1e-6 squared). Bodies are matched by position, not id, checking VIEWERS first and
     * then unexpired leases.
     */
    public static boolean tracks(ServerPlayer player, org.joml.Vector3dc origin) {
        Set<UUID> ids = VIEWERS.get(player.getUUID());
        Map<UUID, Long> leases = NATIVE_VIEWERS.get(player.getUUID());
        if (ids == null && leases == null) {
            return false;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
        if (container == null) {
            return false;
        }

        if (ids != null) {
            for (UUID id : ids) {
                SubLevel body = container.getSubLevel(id);
                if (body != null && !body.isRemoved()
                        && body.logicalPose().position().distanceSquared(origin) < 0.000001D) {
                    return true;
                }
            }
        }

        if (leases != null) {
            for (var lease : leases.entrySet()) {
                // Leases with an until tick before now are ignored here even if the 4-tick prune
                // has not yet removed them.
                if (lease.getValue() < player.serverLevel().getGameTime()) {
                    continue;
                }

                SubLevel body = container.getSubLevel(lease.getKey());
                if (body != null && !body.isRemoved()
                        && body.logicalPose().position().distanceSquared(origin) < 0.000001D) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Leases both bodies (either may be null) for 60 ticks and sends the remote body's camera
     * frame. The frame is rebuilt with the same fields and mode 4, a zero second field and an
     * empty list, matching the packet view() sends.
     */
    public static void watchNativeView(ServerPlayer player, ServerSubLevel from, ServerSubLevel remote) {
        Map<UUID, Long> visible = NATIVE_VIEWERS.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
        long until = player.serverLevel().getGameTime() + 60L;
        if (from != null) {
            visible.put(from.getUniqueId(), until);
        }
        if (remote != null) {
            visible.put(remote.getUniqueId(), until);
        }

        HugeFramePacket frame = HugeWorldRuntime.cameraFrame(remote);
        if (frame == null) {
            return;
        }

        PacketDistributor.sendToPlayer(player, new HugeFramePacket(4, frame.session(), 0L,
                        frame.planet(), frame.patch(), frame.body(), frame.anchor(), frame.orientation(), List.of()));
    }

    /**
     * Shows the remote side of a linked pair to a player near the from opening. It prewarms the
     * remote terrain at the point the player would land on, refreshes viewer leases, and every 20
     * ticks sends the camera frame and universe snapshot for the remote body.
     */
    private static void view(ServerPlayer player, Aperture from, Aperture remote) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.anyHabitat(player.serverLevel(), remote.center);
        if (habitat != null) {
            Vec3 offset = player.getEyePosition().subtract(from.center);
            // Removes the part of the eye offset along the opening's normal, leaving only the
            // in-plane position.
            offset = offset.subtract(from.normal().scale(offset.dot(from.normal())));

            // basis(from) conjugate turns world vectors into from's local axes, rotateY(pi) turns
            // that local frame half a turn, and basis(remote) turns it back to world. So from's
            // normal maps to minus remote's normal and from's right to minus remote's right, while
            // up stays up.
            org.joml.Quaterniond rotation = basis(remote).rotateY(Math.PI)
                    .mul(basis(from).conjugate());
            Vec3 feet = remote.center.add(UniverseTravel.rotate(rotation, offset))
                    .subtract(remote.up.scale(player.getEyeHeight()));
            // The landing feet are the mapped eye minus eye height along remote's up, converted
            // into the habitat's body coordinates.
            HugeWorldRuntime.prewarmPortal(player, habitat.id(),
                    habitat.frame().sceneToBody(new Vector3d(feet.x, feet.y, feet.z)));
        }

        Set<UUID> visible = VIEWERS.computeIfAbsent(player.getUUID(), id -> new HashSet<>());
        visible.add(from.body.getUniqueId());
        visible.add(remote.body.getUniqueId());
        Map<UUID, Long> leases = NATIVE_VIEWERS.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
        leases.put(from.body.getUniqueId(), player.serverLevel().getGameTime() + 60L);
        leases.put(remote.body.getUniqueId(), player.serverLevel().getGameTime() + 60L);
        // Leases are renewed every tick, but packets go out only on game ticks divisible by 20.
        if (player.serverLevel().getGameTime() % 20 != 0) {
            return;
        }

        HugeFramePacket frame = HugeWorldRuntime.cameraFrame(remote.body);
        if (frame == null) {
            return;
        }

        HugeFramePacket packet = new HugeFramePacket(4, frame.session(), 0L, frame.planet(),
                frame.patch(), frame.body(), frame.anchor(), frame.orientation(), List.of());
        PacketDistributor.sendToPlayer(player, packet);
        PacketDistributor.sendToPlayer(player, new PortalUniversePacket(frame.session(),
                UniverseService.cameraSnapshot(player.serverLevel(), packet, remote.center)));
    }

    /**
     * Cancels portal view entities tagged StellarLayerView or StellarCorePortal when they are
     * loaded from disk. View entities created in this session are unaffected, and
     * installImmersivePair makes new ones.
     */
    @SubscribeEvent
    public static void staleView(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() && (event.getEntity().getPersistentData()
                .getBoolean("StellarLayerView")
                || event.getEntity().getPersistentData().getBoolean("StellarCorePortal"))) {
            event.setCanceled(true);
        }
    }

    /**
     * Starts or refreshes the live view for a portal a player is near. It needs Immersive Portals
     * loaded, and it skips core and space sources and stops at 8 open previews. A linked source
     * just gets its partner prepared and its pair installed. An unlinked one starts a site search
     * that advancePreviews turns into a new link.
     */
    private static void preview(ServerPlayer player, CompoundTag source) {
        if (!ModList.get().isLoaded("immersive_portals") || source.getBoolean("Core")
                || source.getBoolean("Space") || PREVIEWS.size() >= 8) {
            return;
        }

        ServerLevel level = player.serverLevel();
        // End-to-End links are removed first, so they are not found below and a fresh destination
        // is searched instead.
        repairEndLinks(level);
        for (CompoundTag pair : Links.get(level).pairs) {
            if (matches(source, pair.getCompound("A")) || matches(source, pair.getCompound("B"))) {
                CompoundTag target = matches(source, pair.getCompound("A"))
                        ? pair.getCompound("B") : pair.getCompound("A");
                // Only planet endpoints have a body position to prepare. Ship and space partners
                // are handled by installImmersivePair alone.
                if (!target.hasUUID("Ship") && !target.getBoolean("Space")) {
                    HugeWorldRuntime.preparePortalView(level, target.getInt("Planet"), v(target));
                }

                installImmersivePair(level, source, target);
                return;
            }
        }

        // One search per portal: a second player near the same portal reuses the first preview.
        String id = endpointIdentity(source);
        if (PREVIEWS.containsKey(id)) {
            return;
        }

        // The source's surface face, u and v, and height choose the destination. End sources or
        // heights always count as inner, and otherwise inner means the height is outside the
        // nether band. resolve gets the planet plus that flag.
        int planet = source.getInt("Planet");
        CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(planet).spec(),
                WorldScale.HUGE).surface(planet);
        CubeSurface.Point at = surface.fromBody(v(source));
        boolean end = source.getBoolean("End") || InteriorLayers.end(at.height());
        boolean inner = end || !InteriorLayers.nether(at.height());
        int destinationPlanet = LayerDestination.resolve(planet, inner, false);
        // The preview expires 600 ticks after it starts, and the search begins at the source's own
        // face and (u, v), truncated to longs.
        PREVIEWS.put(id, new Preview(player.getUUID(), source, destinationPlanet,
                freeSite(player, destinationPlanet, at.face(), (long) at.u(),
                        (long) at.v(), inner, false),
                level.getGameTime() + 600L));
        // Logging here and below only happens when the stellarascent.hugeClientInterior system
        // property is true.
        if (Boolean.getBoolean("stellarascent.hugeClientInterior")) {
            StellarAscent.LOGGER.info("PORTAL PREVIEW REQUEST: {}", source);
        }
    }

    /**
     * Runs each tick on the overworld. It drops previews whose player is offline or travelling,
     * that expired, or whose search failed, and it skips searches still running. When a site is
     * ready and its habitat is prepared, it builds the landing frame, stores the new link and
     * installs the view pair.
     */
    private static void advancePreviews(ServerLevel level) {
        var entries = PREVIEWS.values().iterator();
        while (entries.hasNext()) {
            Preview preview = entries.next();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(preview.player);
            if (player == null || PENDING.contains(preview.player)
                    || level.getGameTime() > preview.expires
                    || preview.site.isCompletedExceptionally()) {
                entries.remove();
                continue;
            }

            // A search still running yields null here, and the preview waits for a later tick.
            Vector3d point = preview.site.getNow(null);
            if (point == null) {
                continue;
            }

            // Another link may have claimed this point since the search finished, so the search
            // restarts 32 blocks further along u.
            if (occupiedSite(level, preview.planet, point)) {
                CubeSurface surface = HugeBody.terrain(
                        UniverseRegistry.entry(preview.planet).spec(), WorldScale.HUGE)
                        .surface(preview.planet);
                CubeSurface.Point at = surface.fromBody(point);
                preview.site = freeSite(player, preview.planet, at.face(),
                        (long) at.u() + 32L, (long) at.v(),
                        InteriorLayers.nether(at.height()), false);
                continue;
            }

            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.preparePortalView(
                    level, preview.planet, point);
            // If the habitat is not ready yet, the same point is tried again next tick.
            if (habitat == null) {
                continue;
            }

            CompoundTag target = new CompoundTag();
            target.putInt("Planet", habitat.planet());
            target.putBoolean("End", habitat.end());
            v(target, point);
            // The site is turned from body to scene coordinates and then to the habitat block
            // under the player's feet, the origin buildFrame lays the frame out from.
            Vector3d scene = habitat.frame().bodyToScene(point);
            BlockPos feet = habitat.source(new Vec3(scene.x, scene.y, scene.z));
            Aperture original = aperture(level, preview.source);
            // The frame is built when the habitat's arrival is prepared. It copies the source
            // opening's size, or 2 by 4 when the source opening cannot be found.
            habitat.scene().prepareArrival(() -> buildFrame(level, habitat, feet,
                    original == null ? 2 : original.shape.w,
                    original == null ? 4 : original.shape.h));
            // buildFrame lights the opening at feet + (0, 0, 1), so that block is the portal base.
            // Its centre in body coordinates becomes the target's key, the same point endpoint()
            // keys a level portal by, so matches() can pair them later.
            BlockPos base = habitat.plot(feet.offset(0, 0, 1));
            Vec3 center = habitat.scene().body().logicalPose().transformPosition(
                    Vec3.atCenterOf(base));
            key(target, habitat.frame().sceneToBody(new Vector3d(center.x, center.y, center.z)));
            CompoundTag pair = new CompoundTag();
            pair.put("A", preview.source.copy());
            pair.put("B", target);
            // The source side is stored as a copy, and the link is saved and then installed at
            // once so the view appears without waiting for the 4-tick refresh.
            Links links = Links.get(level);
            links.pairs.add(pair);
            links.setDirty();
            installImmersivePair(level, preview.source, target);
            entries.remove();
            if (Boolean.getBoolean("stellarascent.hugeClientInterior")) {
                StellarAscent.LOGGER.info("PORTAL PREVIEW BUILT: {}", target);
            }
        }
    }

    /**
     * Reads the X/Y/Z position. Missing keys read as 0.
     */
    private static Vector3d v(CompoundTag tag) {
        return new Vector3d(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
    }

    private static void v(CompoundTag tag, Vector3d point) {
        tag.putDouble("X", point.x);
        tag.putDouble("Y", point.y);
        tag.putDouble("Z", point.z);
    }

    /**
     * Per sub-level, portal bases stored relative to that body's plot origin, toPlot(body, ZERO).
     * Converting back with toPlot(body, local) finds the base again wherever the plot sits.
     */
    private static final Map<UUID, Set<BlockPos>> SHIP_ANCHORS = new HashMap<>();

    /**
     * Plot positions handed in by restored() that still have to become anchors. restoreAnchors
     * retries them every tick.
     */
    private static final Map<UUID, Set<BlockPos>> RESTORED = new HashMap<>();

    public static void restored(ServerSubLevel body, BlockPos plot) {
        RESTORED.computeIfAbsent(body.getUniqueId(), id -> new HashSet<>()).add(plot.immutable());
    }

    /**
     * Turns restored portal positions into anchors. Bodies that are missing or removed drop their
     * entries, and positions that no longer hold a layer portal block are dropped. Positions whose
     * portal block is present but whose frame does not yet form a shape stay queued for the next
     * tick. Once a body's set is empty its entry is removed.
     */
    private static void restoreAnchors(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        var entries = RESTORED.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            SubLevel subLevel = container.getSubLevel(entry.getKey());
            if (!(subLevel instanceof ServerSubLevel body) || subLevel.isRemoved()) {
                entries.remove();
                continue;
            }

            var pending = entry.getValue().iterator();
            while (pending.hasNext()) {
                BlockPos pos = pending.next();
                BlockState state = bodyState(body, pos);
                if (!state.is(ModBlocks.LAYER_PORTAL.get())) {
                    pending.remove();
                    continue;
                }

                Shape shape = bodyShape(body, pos, state.getValue(NetherPortalBlock.AXIS));
                if (shape == null) {
                    continue;
                }

                SHIP_ANCHORS.computeIfAbsent(body.getUniqueId(), id -> new HashSet<>())
                        .add(shape.base.subtract(PlanetBodyFrame.toPlot(body, BlockPos.ZERO)));
                pending.remove();
            }

            if (entry.getValue().isEmpty()) {
                entries.remove();
            }
        }
    }

    /**
     * Re-registers a ship endpoint as an anchor. Its Block field is already stored relative to the
     * plot origin, the form SHIP_ANCHORS uses.
     */
    private static void remember(CompoundTag tag) {
        if (tag.hasUUID("Ship")) {
            SHIP_ANCHORS.computeIfAbsent(tag.getUUID("Ship"), id -> new HashSet<>())
                    .add(BlockPos.of(tag.getLong("Block")));
        }
    }

    /**
     * Whether some lit portal keeps the sub-level window alive. Only anchored bodies whose user
     * data has StellarHugeShipWindow or HugeSession equal to window count, and only while a layer
     * portal block is still at the anchor. A body without StellarHugeSurfacePatch counts at once.
     * A surface patch counts only while a player is within 160 blocks (25,600 = 160 squared) or
     * the body is viewed or holds an unexpired lease.
     */
    public static boolean retains(ServerLevel level, UUID window) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }

        for (var entry : SHIP_ANCHORS.entrySet()) {
            SubLevel subLevel = container.getSubLevel(entry.getKey());
            if (!(subLevel instanceof ServerSubLevel ship) || subLevel.isRemoved()) {
                continue;
            }

            CompoundTag tag = ship.getUserDataTag();
            if (tag == null || !(tag.hasUUID("StellarHugeShipWindow")
                    && tag.getUUID("StellarHugeShipWindow").equals(window)
                    || tag.hasUUID("HugeSession") && tag.getUUID("HugeSession").equals(window))) {
                continue;
            }

            for (BlockPos anchor : entry.getValue()) {
                BlockPos plot = PlanetBodyFrame.toPlot(ship, anchor);
                if (!bodyState(ship, plot).is(ModBlocks.LAYER_PORTAL.get())) {
                    continue;
                }

                if (!tag.getBoolean("StellarHugeSurfacePatch")) {
                    return true;
                }

                Vec3 point = ship.logicalPose().transformPosition(Vec3.atCenterOf(plot));
                if (level.players().stream().anyMatch(player -> player.position()
                        .distanceToSqr(point) < 25_600.0D)
                        || VIEWERS.values().stream().anyMatch(ids -> ids.contains(ship.getUniqueId()))
                        || NATIVE_VIEWERS.values().stream().anyMatch(ids -> ids.getOrDefault(
                                ship.getUniqueId(), 0L) >= level.getGameTime())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Endpoint for a portal block in the player's own level, with no sub-level given.
     */
    private static CompoundTag endpoint(ServerPlayer player, BlockPos block) {
        return endpoint(player, block, player.serverLevel(), null);
    }

    /**
     * Describes the portal containing block as an endpoint tag and throws IllegalArgumentException
     * if the frame is incomplete. The exit sits at the middle of the bottom row, 1.2 blocks out on
     * the player's side and 0.45 down. Example: w=2, base (10,64,5) along EAST, player at larger z
     * gives exit (10.5,64.5,5.5)+(0.5,0,0)+(0,0,1.2)+(0,-0.45,0) = (11.0,64.05,6.7). In a habitat
     * the tag stores body coordinates. Otherwise it stores a space position.
     */
    private static CompoundTag endpoint(ServerPlayer player, BlockPos block, LevelAccessor access,
                                        ServerSubLevel containing) {
        ServerLevel level = player.serverLevel();
        BlockState state = containing == null ? access.getBlockState(block)
                : bodyState(containing, block);
        // A given containing body is read through its plot chunks. Otherwise the level is read
        // directly and the host sub-level, if any, is looked up afterwards.
        Shape shape = containing == null
                ? shape(access, block, state.getValue(NetherPortalBlock.AXIS))
                : bodyShape(containing, block, state.getValue(NetherPortalBlock.AXIS));
        if (shape == null) {
            throw new IllegalArgumentException("Portal frame is incomplete");
        }

        BlockPos base = shape.base;
        SubLevel host = containing == null
                ? Sable.HELPER.getContaining(level, Vec3.atCenterOf(base)) : containing;
        // An opening along X faces along Z and the reverse. side is -1 or +1 by which face the
        // player stands on, found in the host's plot frame.
        Vec3 normal = shape.width.getAxis() == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
        Vec3 plotPlayer = host == null ? player.position()
                : host.logicalPose().transformPositionInverse(player.position());
        double side = plotPlayer.subtract(Vec3.atCenterOf(base)).dot(normal) < 0 ? -1 : 1;
        Vec3 exit = Vec3.atCenterOf(base).add(Vec3.atLowerCornerOf(shape.width.getNormal())
                        .scale((shape.w - 1) * 0.5)).add(normal.scale(side * 1.2))
                .add(0, -0.45, 0);
        Vec3 scene = host == null ? exit : host.logicalPose().transformPosition(exit);
        Vec3 keyScene = host == null ? Vec3.atCenterOf(base)
                : host.logicalPose().transformPosition(Vec3.atCenterOf(base));
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.anyHabitat(level, scene);

        CompoundTag tag = new CompoundTag();
        if (habitat != null) {
            tag.putInt("Planet", habitat.planet());
            tag.putBoolean("End", habitat.end());
            v(tag, habitat.frame().sceneToBody(new Vector3d(scene.x, scene.y, scene.z)));
            // In an End habitat, a portal within 8 blocks of the local X/Z origin is a core
            // portal: at local Y 120 to 150, or below 0, which also sets CoreToEnd. travel() sends
            // core portals to portalCoreArrival instead of a link.
            if (habitat.end()) {
                BlockPos local = habitat.source(scene);
                if (Math.abs(local.getX()) < 8 && Math.abs(local.getZ()) < 8
                        && (local.getY() >= 120 && local.getY() <= 150 || local.getY() < 0)) {
                    tag.putBoolean("Core", true);
                    tag.putBoolean("CoreToEnd", local.getY() < 0);
                }
            }

            // The key is the base block's centre, not the exit, so both faces of the same frame
            // give one key.
            key(tag, habitat.frame().sceneToBody(new Vector3d(keyScene.x, keyScene.y, keyScene.z)));
        } else {
            // Outside any habitat the endpoint is in space: the nearest living planet, the
            // observer's cosmic position plus the exit offset rotated into cosmic axes and scaled
            // from blocks to AU, the system, and the base block itself as key.
            tag.putInt("Planet", nearest(player));
            tag.putBoolean("Space", true);
            Vec3 eye = UniverseTravel.observer(player);
            Vec3 offset = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(player),
                    scene.subtract(player.position())).scale(1.0D / WorldScale.HUGE.blocksPerAU());
            v(tag, new Vector3d(eye.x + offset.x, eye.y + offset.y, eye.z + offset.z));
            tag.putInt("System", UniverseTravel.system(player));
            tag.putLong("SceneBlock", base.asLong());
            key(tag, new Vector3d(base.getX(), base.getY(), base.getZ()));
        }

        // A host that is not a surface patch (or has no user data) is treated as a ship: the
        // endpoint records its id plus base and exit relative to the plot origin, so it still
        // resolves after the body moves.
        if (host != null && (!(host instanceof ServerSubLevel serverHost)
                || serverHost.getUserDataTag() == null
                || !serverHost.getUserDataTag().getBoolean("StellarHugeSurfacePatch"))) {
            tag.putUUID("Ship", host.getUniqueId());
            BlockPos zero = PlanetBodyFrame.toPlot(host, BlockPos.ZERO);
            tag.putLong("Block", base.subtract(zero).asLong());
            tag.putDouble("ExitX", exit.x - zero.getX());
            tag.putDouble("ExitY", exit.y - zero.getY());
            tag.putDouble("ExitZ", exit.z - zero.getZ());
            remember(tag);
        }
        return tag;
    }

    /**
     * Reads a block straight from the body's plot chunk. A chunk that is not present reads as air,
     * so frame checks there fail.
     */
    private static BlockState bodyState(ServerSubLevel body, BlockPos plot) {
        LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(plot)));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(plot);
    }

    /**
     * Same rule as the level version, without the Immersive Portals placeholder check.
     */
    private static boolean open(ServerSubLevel body, BlockPos pos) {
        BlockState state = bodyState(body, pos);
        return state.isAir() || state.is(Blocks.FIRE) || state.is(Blocks.NETHER_PORTAL)
                || state.is(ModBlocks.LAYER_PORTAL.get());
    }

    /**
     * Same frame search as shape(), reading blocks through bodyState so it works on a sub-level's
     * plot. Any change to one should be made to both.
     */
    private static Shape bodyShape(ServerSubLevel body, BlockPos point, Direction.Axis axis) {
        Direction width = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockPos base = point;
        int down = 0;
        while (down < 21 && open(body, base.below())) {
            base = base.below();
            down++;
        }

        int left = 0;
        while (left < 21 && open(body, base.relative(width, -1))) {
            base = base.relative(width, -1);
            left++;
        }

        int w = 0;
        while (w < 22 && open(body, base.relative(width, w))) {
            w++;
        }

        if (w < 2 || w > 21) {
            return null;
        }

        for (int x = 0; x < w; x++) {
            if (!bodyState(body, base.relative(width, x).below()).is(Blocks.OBSIDIAN)) {
                return null;
            }
        }

        for (int y = 0; y <= 21; y++) {
            boolean roof = true;
            for (int x = 0; x < w; x++) {
                if (!bodyState(body, base.relative(width, x).above(y)).is(Blocks.OBSIDIAN)) {
                    roof = false;
                }
            }

            if (roof) {
                return y >= 3 ? new Shape(base, width, w, y) : null;
            }

            if (y == 21) {
                return null;
            }

            if (!bodyState(body, base.relative(width, -1).above(y)).is(Blocks.OBSIDIAN)
                    || !bodyState(body, base.relative(width, w).above(y)).is(Blocks.OBSIDIAN)) {
                return null;
            }

            for (int x = 0; x < w; x++) {
                if (!open(body, base.relative(width, x).above(y))) {
                    return null;
                }
            }
        }

        return null;
    }

    private static void key(CompoundTag tag, Vector3d point) {
        tag.putDouble("KeyX", point.x);
        tag.putDouble("KeyY", point.y);
        tag.putDouble("KeyZ", point.z);
    }

    private static Vector3d key(CompoundTag tag) {
        return new Vector3d(tag.getDouble("KeyX"), tag.getDouble("KeyY"), tag.getDouble("KeyZ"));
    }

    /**
     * Outside transit, the player's current planet. In transit, the living body in the current
     * system with the least surface distance: the distance from the observer to its centre at this
     * tick minus its half extent in AU, never below 0. With no living body, orElseThrow throws.
     */
    private static int nearest(ServerPlayer player) {
        if (!UniverseTravel.transit(player)) {
            return UniverseTravel.planet(player);
        }

        Vec3 eye = UniverseTravel.observer(player);
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        return UniverseRegistry.inSystem(UniverseTravel.system(player)).stream()
                .filter(entry -> ImpactRuntime.alive(entry.system(), entry.body()))
                .min(Comparator.comparingDouble(entry -> {
                    OrbitalGravity.State center = data.bodyNow(entry.system(), entry.body(),
                            player.serverLevel().getGameTime());
                    return Math.max(0.0D,
                            eye.distanceTo(new Vec3(center.x(), center.y(), center.z()))
                                    - HugeBody.terrain(entry.spec(), WorldScale.HUGE)
                                    .halfExtent() / WorldScale.HUGE.blocksPerAU());
                })).orElseThrow().planet();
    }

    /**
     * Ship endpoints match only another endpoint on the same ship with the same relative Block,
     * and never a non-ship one. Other endpoints need the same planet, the same Space flag, and
     * keys within 0.1 blocks (0.01 squared).
     */
    private static boolean matches(CompoundTag a, CompoundTag b) {
        if (a.hasUUID("Ship") || b.hasUUID("Ship")) {
            return a.hasUUID("Ship") && b.hasUUID("Ship")
                    && a.getUUID("Ship").equals(b.getUUID("Ship"))
                    && a.getLong("Block") == b.getLong("Block");
        }

        return a.getInt("Planet") == b.getInt("Planet")
                && a.getBoolean("Space") == b.getBoolean("Space")
                && key(a).distanceSquared(key(b)) < 0.01D;
    }

    /**
     * Handles a player touching a portal block in the level itself. Passengers, worlds without the
     * huge format, and blocks inside a sub-level are ignored, since sub-level portals are found by
     * the anchor scan. The touch is queued only when no trip is pending, the cooldown has passed,
     * and the last contact was at least 10 ticks ago. Example: contacts at ticks 100 and 101 queue
     * only at tick 100, and standing still refreshes CONTACT so nothing more is queued.
     */
    public static void contact(ServerPlayer p, BlockPos pos) {
        if (!HugeWorldFormat.enabled(p.serverLevel()) || p.isPassenger()) {
            return;
        }

        if (Sable.HELPER.getContaining(p.serverLevel(), Vec3.atCenterOf(pos)) != null) {
            return;
        }

        long now = p.serverLevel().getGameTime();
        UUID id = p.getUUID();
        // CONTACT is updated before the checks, so every touch, even a rejected one, pushes back
        // the 10-tick gap.
        Long previous = CONTACT.put(id, now);
        if (PENDING.contains(id) || now < COOLDOWN.getOrDefault(id, 0L)
                || previous != null && now - previous < 10) {
            return;
        }

        DEFERRED.putIfAbsent(id, new Deferred(pos.immutable(), null));
    }

    /**
     * Called when a player lands. It resets the eye baseline so no crossing segment spans the
     * teleport and drops any stored motion or waiting crossing. After a real trip it also sets a
     * 2-tick cooldown and a contact time of now, so touching the arrival portal is read as the
     * same touch.
     */
    public static void arrived(ServerPlayer p) {
        PREVIOUS_EYE.put(p.getUUID(), p.getEyePosition());
        CROSSING_MOTION.remove(p.getUUID());
        WAITING.remove(p.getUUID());
        if (PENDING.remove(p.getUUID())) {
            COOLDOWN.put(p.getUUID(), p.serverLevel().getGameTime() + 2);
            CONTACT.put(p.getUUID(), p.serverLevel().getGameTime());
        }
    }

    /**
     * Per-server-tick driver, using the overworld's game time and sub-levels. It restores anchors,
     * advances previews and waiting crossings, prunes caches, refreshes view pairs every 4 ticks,
     * scans anchored portals for crossings, and then handles the queued crossings. The eye
     * baseline is saved last so the next tick's segments start from this tick's eyes.
     */
    @SubscribeEvent
    public static void contacts(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        restoreAnchors(level);
        advancePreviews(level);
        advanceCrossings(level);

        if (level.getGameTime() % 20L == 0L) {
            // Samples older than 2 ticks are pruned every 20 ticks, and poses are dropped once
            // their entity no longer exists in the overworld.
            PREVIOUS_OPENINGS.values().removeIf(sample -> level.getGameTime() - sample.tick() > 2L);
            PORTAL_POSES.keySet().removeIf(id -> level.getEntity(id) == null);
        }

        if (level.getGameTime() % 4L == 0L) {
            // Every 4 ticks VIEWERS is rebuilt: it is cleared here and installImmersivePair,
            // through view(), adds back the bodies still being viewed.
            VIEWERS.clear();
            NATIVE_VIEWERS.values().forEach(leases -> leases.values()
                    .removeIf(until -> until < level.getGameTime()));
            NATIVE_VIEWERS.entrySet().removeIf(entry -> entry.getValue().isEmpty()
                    || event.getServer().getPlayerList().getPlayer(entry.getKey()) == null);
            for (CompoundTag pair : Links.get(level).pairs) {
                installImmersivePair(level, pair.getCompound("A"), pair.getCompound("B"));
            }
        }

        if (container != null) {
            // Both the entry set and each anchor set are copied, since preview and
            // installImmersivePair can add anchors while this loop runs.
            for (var anchors : List.copyOf(SHIP_ANCHORS.entrySet())) {
                SubLevel body = container.getSubLevel(anchors.getKey());
                if (body == null || body.isRemoved()) {
                    continue;
                }

                for (ServerPlayer player : level.players()) {
                    for (BlockPos local : List.copyOf(anchors.getValue())) {
                        BlockPos base = PlanetBodyFrame.toPlot(body, local);
                        // Player position in the body's plot frame, relative to the base corner.
                        // Anchors beyond about 33 blocks (1,100 squared) are skipped for this
                        // player.
                        Vec3 point = body.logicalPose().transformPositionInverse(player.position())
                                .subtract(Vec3.atLowerCornerOf(base));
                        if (point.lengthSqr() > 1_100.0D) {
                            continue;
                        }

                        BlockState state = bodyState((ServerSubLevel) body, base);
                        if (!state.is(ModBlocks.LAYER_PORTAL.get())) {
                            continue;
                        }

                        // Within 24 blocks (576 squared), every 20 ticks, the portal's view is
                        // requested. Frames that are incomplete throw IllegalArgumentException
                        // from endpoint(), which is ignored here.
                        if (level.getGameTime() % 20L == 0L && point.lengthSqr() < 576.0D) {
                            try {
                                preview(player, endpoint(player, base, level,
                                        (ServerSubLevel) body));
                            } catch (IllegalArgumentException ignored) {
                            }
                        }

                        Aperture opening = aperture((ServerSubLevel) body, base);
                        if (opening == null) {
                            continue;
                        }

                        Vec3 previous = PREVIOUS_EYE.get(player.getUUID());
                        Vec3 current = player.getEyePosition();
                        long now = level.getGameTime();
                        PortalMotion.Frame openingFrame = opening.frame();
                        // The opening's frame from exactly the last tick is used as before.
                        // Otherwise the current frame serves for both, and the opening is treated
                        // as still.
                        OpeningSample oldOpening = PREVIOUS_OPENINGS.put(new OpeningKey(
                                player.getUUID(), body.getUniqueId(), base.immutable()),
                                new OpeningSample(openingFrame, now));
                        PortalMotion.Frame before = oldOpening != null
                                && oldOpening.tick() == now - 1L
                                ? oldOpening.frame() : openingFrame;
                        // A crossing needs a previous eye, no vehicle, no pending trip and no
                        // cooldown. The previous eye is first carried along with the opening's
                        // motion since last tick, then its segment to the current eye is tested
                        // against the opening's rectangle.
                        if (previous != null && !player.isPassenger()
                                && !PENDING.contains(player.getUUID())
                                && now >= COOLDOWN.getOrDefault(player.getUUID(), 0L)
                                && PortalMotion.crosses(
                                        PortalMotion.carry(before, openingFrame, previous),
                                        current, opening.center, opening.right, opening.up,
                                        opening.shape.w, opening.shape.h)) {
                            // The crossing is queued with its body, and the player's motion
                            // relative to the moving opening is kept for arrive().
                            DEFERRED.putIfAbsent(player.getUUID(),
                                    new Deferred(base, (ServerSubLevel) body));
                            CROSSING_MOTION.put(player.getUUID(),
                                    PortalMotion.relativeMotion(before, openingFrame,
                                            previous, current));
                        }
                    }
                }
            }
        }

        // The queue is copied and cleared first, so each crossing is handled once and anything
        // queued during travel waits for the next tick.
        LinkedHashMap<UUID, Deferred> queued = new LinkedHashMap<>(DEFERRED);
        DEFERRED.clear();
        for (var entry : queued.entrySet()) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (p == null || p.isRemoved()) {
                continue;
            }

            Deferred deferred = entry.getValue();
            LevelAccessor access = p.serverLevel();
            BlockState state = deferred.body() == null
                    ? access.getBlockState(deferred.plot())
                    : bodyState(deferred.body(), deferred.plot());
            // The block must still be a NetherPortalBlock (any subclass counts) with a complete
            // frame. Checking the block first also keeps AXIS from being read from a state that
            // lacks it.
            boolean valid = state.getBlock() instanceof NetherPortalBlock && (deferred.body() == null
                    ? shape(access, deferred.plot(), state.getValue(NetherPortalBlock.AXIS))
                    : bodyShape(deferred.body(), deferred.plot(),
                    state.getValue(NetherPortalBlock.AXIS))) != null;
            if (valid) {
                travel(p, endpoint(p, deferred.plot(), access, deferred.body()));
            }
        }

        for (ServerPlayer player : level.players()) {
            PREVIOUS_EYE.put(player.getUUID(), player.getEyePosition());
        }
    }

    /**
     * Test helper, allowed only when the stellarascent.hugeClientRepairs property is set. It finds
     * the nearest anchored opening within 128 blocks of the eye and places the player flying 3
     * blocks out on the side their eye is on, facing the opening and not moving. With no opening
     * it throws and reports validationStatus.
     */
    public static void validationApproach(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientRepairs")) {
            throw new IllegalStateException("Fixture only");
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(p.serverLevel());
        Aperture nearest = null;
        double distance = 128.0D * 128.0D;
        for (var entry : SHIP_ANCHORS.entrySet()) {
            SubLevel body = container.getSubLevel(entry.getKey());
            if (!(body instanceof ServerSubLevel ship) || body.isRemoved()) {
                continue;
            }

            for (BlockPos local : entry.getValue()) {
                Aperture aperture = aperture(ship, PlanetBodyFrame.toPlot(ship, local));
                if (aperture == null) {
                    continue;
                }

                double d = aperture.center.distanceToSqr(p.getEyePosition());
                if (d < distance) {
                    distance = d;
                    nearest = aperture;
                }
            }
        }

        if (nearest == null) {
            throw new IllegalStateException("No test aperture: " + validationStatus(p));
        }

        Vec3 normal = nearest.normal();
        double side = p.getEyePosition().subtract(nearest.center).dot(normal) < 0 ? -1.0D : 1.0D;
        Vec3 at = nearest.center.add(normal.scale(side * 3.0D))
                .subtract(nearest.up.scale(p.getEyeHeight()));
        Vec3 look = normal.scale(-side);
        // Minecraft yaw from a look vector: (0,0,1) gives 0 and (-1,0,0) gives 90.
        float yaw = (float) Math.toDegrees(-Math.atan2(look.x, look.z));
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.setDeltaMovement(Vec3.ZERO);
        TravelTeleport.move(p, at.x, at.y, at.z, yaw, 0.0F);
        StellarAscent.LOGGER.info("PORTAL APPROACH: pos={} yaw={} centre={}", at, yaw, nearest.center);
    }

    /**
     * Debug text: whether a trip is pending, how many bodies still have queued restorations, and
     * for each anchored portal within 128 blocks its distance, shape or "missing", and block
     * state.
     */
    public static String validationStatus(ServerPlayer p) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(p.serverLevel());
        var list = new ArrayList<String>();
        for (var entry : SHIP_ANCHORS.entrySet()) {
            SubLevel body = container.getSubLevel(entry.getKey());
            if (!(body instanceof ServerSubLevel ship) || body.isRemoved()) {
                continue;
            }

            for (BlockPos local : entry.getValue()) {
                BlockPos plot = PlanetBodyFrame.toPlot(ship, local);
                Aperture aperture = aperture(ship, plot);
                Vec3 center = ship.logicalPose().transformPosition(Vec3.atCenterOf(plot));
                if (center.distanceToSqr(p.position()) < 128.0D * 128.0D) {
                    list.add("distance=" + center.distanceTo(p.position())
                            + " shape=" + (aperture == null ? "missing" : aperture.shape)
                            + " state=" + bodyState(ship, plot));
                }
            }
        }

        return "pending=" + PENDING.contains(p.getUUID()) + " restoration=" + RESTORED.size()
                + " portals=" + list;
    }

    /**
     * Starts a trip through the portal described by source, at most one per player. Core sources
     * go to the core arrival, and sources in a stored pair arrive at their partner. Otherwise a
     * free site is searched from the source's surface position, and on success the player arrives
     * there with a new frame built. The new link is added only inside the arrival callback, so an
     * arrival that never completes leaves no link. Every failure clears PENDING so the player can
     * retry.
     */
    public static void travel(ServerPlayer p, CompoundTag source) {
        UUID id = p.getUUID();
        if (!PENDING.add(id)) {
            return;
        }

        // The 100-tick cooldown starts before any lookup, so queued crossings cannot restart the
        // trip while it runs.
        COOLDOWN.put(id, p.serverLevel().getGameTime() + 100L);
        if (source.getBoolean("Core")) {
            HugeWorldRuntime.portalCoreArrival(p, source.getInt("Planet"), source.getBoolean("CoreToEnd"));
            return;
        }

        // End-to-End pairs are removed before matching, so such a source gets a fresh destination.
        repairEndLinks(p.serverLevel());
        Links links = Links.get(p.serverLevel());
        for (CompoundTag pair : links.pairs) {
            CompoundTag sideA = pair.getCompound("A");
            CompoundTag sideB = pair.getCompound("B");
            if (matches(sideA, source) || matches(sideB, source)) {
                CompoundTag target = matches(sideA, source) ? sideB : sideA;
                arrive(p, target, false, null, source);
                return;
            }
        }

        int planet = source.getInt("Planet");
        CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(planet).spec(),
                WorldScale.HUGE).surface(planet);
        // Space sources have no surface position and start from the TOP face at u = v = 0 with
        // height 0. They always count as inner.
        CubeSurface.Point at = source.getBoolean("Space")
                ? new CubeSurface.Point(CubeSurface.Face.TOP, 0, 0, 0) : surface.fromBody(v(source));
        boolean end = source.getBoolean("End") || InteriorLayers.end(at.height());
        boolean inner = end || source.getBoolean("Space") || !InteriorLayers.nether(at.height());
        int destinationPlanet = LayerDestination.resolve(planet, inner, false);
        // The completion runs on the server executor, so touching the player and the link list is
        // done on the server thread.
        freeSite(p, destinationPlanet, at.face(), (long) at.u(),
                (long) at.v(), inner, false).whenCompleteAsync((destination, error) -> {
            if (error != null) {
                PENDING.remove(id);
                p.sendSystemMessage(Component.literal("Portal destination could not load. Try again."));
                StellarAscent.LOGGER.error("Inner portal destination", error);
                return;
            }

            // A player who left during the search gets no arrival, just the PENDING flag cleared.
            if (p.isRemoved()) {
                PENDING.remove(id);
                return;
            }

            CompoundTag destinationTag = new CompoundTag();
            destinationTag.putInt("Planet", destinationPlanet);
            destinationTag.putBoolean("End", false);
            v(destinationTag, destination);
            CompoundTag destinationPair = new CompoundTag();
            destinationPair.put("A", source.copy());
            destinationPair.put("B", destinationTag);
            // arrive() with build set lays out the frame at the destination and writes its key
            // into destinationTag before this completion runs.
            arrive(p, destinationTag, true, () -> {
                links.pairs.add(destinationPair);
                links.setDirty();
            }, source);
        }, p.server);
    }

    private static void arrive(ServerPlayer p, CompoundTag target, boolean build,
                               Runnable completed) {
        arrive(p, target, build, completed, null);
    }

    /**
     * Each tick, retries the held crossings. A wait is dropped, with PENDING cleared, when the
     * player is gone or in another level, an opening vanished, 600 ticks passed, or the eye moved
     * more than 0.8 back out of the entry side or more than half the width plus 0.5 sideways.
     * While the target habitat is missing it just waits. Otherwise it tries crossPortal with the
     * mapped eye, look and velocity, and failing that pins the player just inside the source.
     */
    private static void advanceCrossings(ServerLevel level) {
        for (var entry : List.copyOf(WAITING.entrySet())) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(entry.getKey());
            Waiting waiting = entry.getValue();
            if (p == null || p.level() != level) {
                WAITING.remove(entry.getKey());
                PENDING.remove(entry.getKey());
                continue;
            }

            Aperture from = aperture(level, waiting.source());
            Aperture to = aperture(level, waiting.target());
            if (from == null || to == null || level.getGameTime() - waiting.started() > 600L) {
                WAITING.remove(entry.getKey());
                PENDING.remove(entry.getKey());
                continue;
            }

            // Both openings are trimmed to their shared width and height so local positions map
            // between the same-sized rectangles.
            int width = Math.min(from.shape.w, to.shape.w);
            int height = Math.min(from.shape.h, to.shape.h);
            from = from.commonOpening(width, height);
            to = to.commonOpening(width, height);
            Vec3 here = from.frame().local(p.getEyePosition());
            // The stored velocity's local z, the axis off the opening's plane, gives the crossing
            // direction. A negative here.z * sign means the eye is on the entry side.
            double sign = waiting.velocity().z < 0.0D ? -1.0D : 1.0D;
            if (here.z * sign < -0.8D || Math.abs(here.x) > width * 0.5D + 0.5D) {
                WAITING.remove(entry.getKey());
                PENDING.remove(entry.getKey());
                continue;
            }

            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.anyHabitat(level, to.center);
            if (habitat == null) {
                continue;
            }

            org.joml.Quaterniond rotation = basis(to).rotateY(Math.PI)
                    .mul(basis(from).conjugate());
            // The eye stored in local axes is turned back into a world offset from the source
            // centre and then mapped through the pair rotation to the target.
            Vec3 eye = to.center.add(UniverseTravel.rotate(rotation,
                    from.frame().direction(waiting.eye())));
            Vec3 feet = eye.subtract(to.up.scale(p.getEyeHeight()));
            Vector3d point = habitat.frame().sceneToBody(new Vector3d(feet.x, feet.y, feet.z));
            HugeWorldRuntime.prewarmPortal(p, habitat.id(), point);
            Vec3 velocity = UniverseTravel.rotate(rotation,
                    from.frame().direction(waiting.velocity()));
            // On success the wait entry stays until arrived() removes it.
            if (HugeWorldRuntime.crossPortal(p, habitat.id(), point,
                    UniverseTravel.rotate(rotation, p.getLookAngle()), velocity)) {
                continue;
            }

            // Holds the player 0.18 blocks into the entry side at the stored local x and y, and
            // moves them only if they drift more than 0.02 blocks (0.0004 squared).
            Vec3 held = from.frame().point(new Vec3(waiting.eye().x, waiting.eye().y,
                    -sign * 0.18D)).subtract(from.up.scale(p.getEyeHeight()));
            if (p.position().distanceToSqr(held) > 0.0004D) {
                TravelTeleport.move(p, held.x, held.y, held.z);
            }

            // Motion is zeroed and sent to the client, and fall distance reset, so the held player
            // neither slides nor takes fall damage when released.
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0.0F;
            p.connection.send(new ClientboundSetEntityMotionPacket(p));
        }
    }

    /**
     * Moves the player to target. For an existing link with an origin tag and both openings
     * present, it first tries a seamless crossing: the eye, look and velocity are mapped through
     * the pair rotation into the target habitat. If crossPortal does not complete, the crossing is
     * saved in WAITING and the player is frozen. Otherwise it teleports: ship targets through the
     * stored exit, space targets through portalInSpace, planet targets through portalArrival. In
     * portalArrival's callback, a new frame is built when build is set.
     */
    private static void arrive(ServerPlayer p, CompoundTag target, boolean build,
                               Runnable completed, CompoundTag originTag) {
        ServerLevel level = p.serverLevel();
        if (!build && originTag != null) {
            Aperture from = aperture(level, originTag);
            Aperture to = aperture(level, target);
            if (from != null && to != null) {
                int width = Math.min(from.shape.w, to.shape.w);
                int height = Math.min(from.shape.h, to.shape.h);
                from = from.commonOpening(width, height);
                to = to.commonOpening(width, height);
                org.joml.Quaterniond rotation = basis(to).rotateY(Math.PI)
                        .mul(basis(from).conjugate());
                Vec3 eye = to.center.add(UniverseTravel.rotate(rotation,
                        p.getEyePosition().subtract(from.center)));
                Vec3 feet = eye.subtract(to.up.scale(p.getEyeHeight()));
                Vec3 look = UniverseTravel.rotate(rotation, p.getLookAngle());
                // The stored relative motion, taken at the crossing, wins over current delta
                // movement, which would miss the opening's own motion.
                Vec3 velocity = UniverseTravel.rotate(rotation,
                        CROSSING_MOTION.getOrDefault(p.getUUID(), p.getDeltaMovement()));
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.anyHabitat(level, to.center);
                if (habitat != null) {
                    Vector3d point = habitat.frame().sceneToBody(new Vector3d(feet.x, feet.y, feet.z));
                    if (HugeWorldRuntime.crossPortal(p, habitat.id(), point, look, velocity)) {
                        return;
                    }

                    // Velocity is stored in the source opening's axes by localizing the point one
                    // velocity step from its centre.
                    Vec3 localVelocity = from.frame().local(from.center.add(
                            CROSSING_MOTION.getOrDefault(p.getUUID(), p.getDeltaMovement())));
                    WAITING.put(p.getUUID(), new Waiting(originTag.copy(), target.copy(),
                            from.frame().local(p.getEyePosition()), localVelocity,
                            level.getGameTime()));
                    HugeWorldRuntime.prewarmPortal(p, habitat.id(), point);
                    p.setDeltaMovement(Vec3.ZERO);
                    return;
                }
            }
        }

        // Ship targets resolve through the ship's current plot origin plus the stored exit
        // offsets. If the ship is missing or portalToShip fails, the trip is cancelled with a chat
        // message.
        if (target.hasUUID("Ship")) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            SubLevel host = container == null ? null : container.getSubLevel(target.getUUID("Ship"));
            if (host != null && !host.isRemoved()) {
                BlockPos zero = PlanetBodyFrame.toPlot(host, BlockPos.ZERO);
                Vec3 local = new Vec3(zero.getX() + target.getDouble("ExitX"),
                        zero.getY() + target.getDouble("ExitY"),
                        zero.getZ() + target.getDouble("ExitZ"));
                if (host instanceof ServerSubLevel ship
                        && HugeWorldRuntime.portalToShip(p, ship, local)) {
                    return;
                }
            }

            PENDING.remove(p.getUUID());
            p.sendSystemMessage(Component.literal(
                    "The linked spacecraft is not loaded. The portal will work when that craft is available."));
            return;
        }

        int planet = target.getInt("Planet");
        Vector3d point = v(target);
        // Space arrivals clear PENDING here and do not wait for arrived().
        if (target.getBoolean("Space")) {
            UniverseTravel.portalInSpace(p, target.getInt("System"),
                    new Vec3(point.x, point.y, point.z));
            PENDING.remove(p.getUUID());
            return;
        }

        // The habitat block under the arrival point is found from its scene position. When build
        // is set, a frame the size of the origin opening (2 by 4 when it cannot be found) is laid
        // out there. The target's key is set to that base's centre in body coordinates, as
        // advancePreviews does.
        HugeWorldRuntime.portalArrival(p, planet, point, habitat -> {
            BlockPos source = habitat.source(new Vec3(habitat.frame().bodyToScene(point).x,
                    habitat.frame().bodyToScene(point).y, habitat.frame().bodyToScene(point).z));
            if (build) {
                Aperture original = originTag == null ? null : aperture(level, originTag);
                buildFrame(level, habitat, source,
                        original == null ? 2 : original.shape.w,
                        original == null ? 4 : original.shape.h);
                BlockPos base = habitat.plot(source.offset(0, 0, 1));
                Vec3 centre = habitat.scene().body().logicalPose().transformPosition(
                        Vec3.atCenterOf(base));
                key(target, habitat.frame().sceneToBody(new Vector3d(centre.x, centre.y, centre.z)));
                if (Boolean.getBoolean("stellarascent.hugeClientInterior")) {
                    StellarAscent.LOGGER.info("LAYER PORTAL BUILT: body={} source={} pad={}",
                            point, source, level.getBlockState(habitat.plot(source.below())));
                }
            }

            // The view pair is installed right away when the origin is known, and then the
            // caller's completion runs, which in travel() saves the new link.
            if (originTag != null) {
                installImmersivePair(level, originTag, target);
            }
            if (completed != null) {
                completed.run();
            }
        });
    }

    /**
     * A portal opening in world space: center is the middle of the interior, right runs along the
     * width and up runs up the frame, both as unit vectors. normal is right crossed with up.
     */
    private record Aperture(ServerSubLevel body, Shape shape, Vec3 center, Vec3 right, Vec3 up) {

        Vec3 normal() {
            return right.cross(up);
        }

        PortalMotion.Frame frame() {
            return new PortalMotion.Frame(center, right, up);
        }

        /**
         * Shrinks the opening to width by height while keeping its base-side lower corner fixed:
         * the centre moves down by half the spare height and toward the base by half the spare
         * width. Example: a 4 by 5 opening trimmed to 2 by 4 moves 0.5 down and 1.0 toward the
         * base.
         */
        Aperture commonOpening(int width, int height) {
            return new Aperture(body, shape,
                    center.subtract(up.scale((shape.h - height) * 0.5))
                            .subtract(right.scale((shape.w - width) * 0.5)), right, up);
        }
    }

    /**
     * Finds the live opening for an endpoint tag, or null. Ship tags resolve through the ship's
     * plot. Other tags need a key and are looked up in each retained habitat of the same planet
     * whose local frame holds the key within 512 blocks across and 768 up or down. The key's plot
     * block is then checked for a layer portal.
     */
    private static Aperture aperture(ServerLevel level, CompoundTag tag) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (tag.hasUUID("Ship")) {
            SubLevel host = container == null ? null : container.getSubLevel(tag.getUUID("Ship"));
            if (host instanceof ServerSubLevel ship && !ship.isRemoved()) {
                return aperture(ship, PlanetBodyFrame.toPlot(ship,
                        BlockPos.of(tag.getLong("Block"))));
            }

            return null;
        }

        // Tags without KeyX, such as endpoints never built, have no block to look up.
        if (!tag.contains("KeyX")) {
            return null;
        }

        for (HugeWorldRuntime.Habitat habitat : HugeWorldRuntime.retainedHabitats(level)) {
            if (habitat.planet() != tag.getInt("Planet")) {
                continue;
            }

            Vector3d point = habitat.frame().bodyToScene(key(tag));
            Vector3d local = habitat.frame().sceneToLocal(point);
            if (Math.abs(local.x) > 512.0D || Math.abs(local.z) > 512.0D || Math.abs(local.y) > 768.0D) {
                continue;
            }

            // The key is a base block centre, so flooring its plot coordinates lands on the base
            // block.
            Vector3d plot = habitat.scene().body().logicalPose().transformPositionInverse(point);
            BlockPos plotPos = BlockPos.containing(plot.x, plot.y, plot.z);
            Aperture result = aperture(habitat.scene().body(), plotPos);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Builds the opening for the layer portal at base in a body. Any interior block works, since
     * bodyShape walks back to the real base. Example: w=2, h=3, base (0,64,0) along EAST gives the
     * plot centre (0.5,64.5,0.5)+(0.5,0,0)+(0,1,0) = (1.0,65.5,0.5), which is then moved into
     * world space by the body's pose.
     */
    private static Aperture aperture(ServerSubLevel body, BlockPos base) {
        BlockState state = bodyState(body, base);
        if (!state.is(ModBlocks.LAYER_PORTAL.get())) {
            return null;
        }

        Shape shape = bodyShape(body, base, state.getValue(NetherPortalBlock.AXIS));
        if (shape == null) {
            return null;
        }

        Vec3 center = Vec3.atCenterOf(shape.base)
                .add(Vec3.atLowerCornerOf(shape.width.getNormal()).scale((shape.w - 1) * 0.5))
                .add(0.0D, (shape.h - 1) * 0.5D, 0.0D);
        // The axes are turned by the body's pose and normalised, so a tilted or rotated body gives
        // a tilted opening.
        Vector3d right = body.logicalPose().transformNormal(new Vector3d(shape.width.getStepX(), 0,
                shape.width.getStepZ())).normalize();
        Vector3d up = body.logicalPose().transformNormal(new Vector3d(0, 1, 0)).normalize();
        return new Aperture(body, shape, body.logicalPose().transformPosition(center),
                new Vec3(right.x, right.y, right.z), new Vec3(up.x, up.y, up.z));
    }

    private static void live(Aperture aperture, boolean value) {
        live(aperture, value, aperture == null ? 0 : aperture.shape.w,
                aperture == null ? 0 : aperture.shape.h);
    }

    /**
     * Sets LIVE_VIEW on the frame's portal blocks: true only in the lower-left width by height
     * part that matches commonOpening, false everywhere else. Only blocks whose value differs are
     * written, with flag 2, so repeated calls every 4 ticks cause no block updates.
     */
    private static void live(Aperture aperture, boolean value, int width, int height) {
        if (aperture == null || aperture.body.isRemoved()) {
            return;
        }

        for (int x = 0; x < aperture.shape.w; x++) {
            for (int y = 0; y < aperture.shape.h; y++) {
                BlockPos pos = aperture.shape.base.relative(aperture.shape.width, x).above(y);
                BlockState state = bodyState(aperture.body, pos);
                boolean visible = value && x < width && y < height;
                if (state.is(ModBlocks.LAYER_PORTAL.get())
                        && state.getValue(LayerPortalBlock.LIVE_VIEW) != visible) {
                    aperture.body.getLevel().setBlock(pos,
                            state.setValue(LayerPortalBlock.LIVE_VIEW, visible), 2);
                }
            }
        }
    }

    /**
     * The JOML Matrix3d constructor takes columns, so right, up and normal become columns and the
     * quaternion maps local x, y, z onto them. setFromNormalized needs these axes to be
     * orthonormal.
     */
    private static org.joml.Quaterniond basis(Aperture a) {
        Vec3 right = a.right;
        Vec3 up = a.up;
        Vec3 normal = a.normal();
        return new org.joml.Quaterniond().setFromNormalized(new org.joml.Matrix3d(
                right.x, right.y, right.z, up.x, up.y, up.z, normal.x, normal.y, normal.z));
    }

    /**
     * Stable text id for an endpoint. Ship endpoints use ship and relative Block. Others use
     * planet, space flag and key rounded to tenths. Example: planet 2, key (10.5, 64.5, -3.25)
     * gives "2:false:105:645:-32", since Math.round(-32.5) rounds up to -32.
     */
    private static String endpointIdentity(CompoundTag tag) {
        if (tag.hasUUID("Ship")) {
            return "ship:" + tag.getUUID("Ship") + ":" + tag.getLong("Block");
        }

        Vector3d point = key(tag);
        return tag.getInt("Planet") + ":" + tag.getBoolean("Space") + ":"
                + Math.round(point.x * 10.0D) + ":" + Math.round(point.y * 10.0D)
                + ":" + Math.round(point.z * 10.0D);
    }

    /**
     * Keeps one linked pair's view in place. The endpoints are first ordered by identity so either
     * caller gets the same map key. If either opening is missing, its entities are discarded and
     * the live view cleared. Otherwise both openings are trimmed to a shared size, anchored,
     * ticketed, and shown to nearby players. With Immersive Portals loaded, four view entities are
     * kept matching the current poses. Any runtime failure tears the views down and logs a
     * warning.
     */
    private static void installImmersivePair(ServerLevel level, CompoundTag source, CompoundTag target) {
        if (endpointIdentity(source).compareTo(endpointIdentity(target)) > 0) {
            CompoundTag swap = source;
            source = target;
            target = swap;
        }

        String identity = endpointIdentity(source) + "->" + endpointIdentity(target);
        Aperture apertureA = aperture(level, source);
        Aperture apertureB = aperture(level, target);
        List<Entity> portals = IMMERSIVE_PAIRS.get(identity);
        if (apertureA == null || apertureB == null) {
            if (portals != null) {
                portals.forEach(Entity::discard);
                IMMERSIVE_PAIRS.remove(identity);
            }

            live(apertureA, false);
            live(apertureB, false);
            return;
        }

        int viewWidth = Math.min(apertureA.shape.w, apertureB.shape.w);
        int viewHeight = Math.min(apertureA.shape.h, apertureB.shape.h);
        apertureA = apertureA.commonOpening(viewWidth, viewHeight);
        apertureB = apertureB.commonOpening(viewWidth, viewHeight);
        // Both bases become anchors, including habitat-scene portals, so the per-tick scan also
        // detects crossings through them.
        for (Aperture aperture : List.of(apertureA, apertureB)) {
            SHIP_ANCHORS.computeIfAbsent(aperture.body.getUniqueId(), id -> new HashSet<>())
                    .add(aperture.shape.base.subtract(
                            PlanetBodyFrame.toPlot(aperture.body, BlockPos.ZERO)));
        }

        // A portal ticket of radius 3 at each centre keeps both sides' chunks loaded while the
        // pair is refreshed.
        for (Aperture aperture : List.of(apertureA, apertureB)) {
            BlockPos position = BlockPos.containing(aperture.center);
            level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(position),
                    3, position);
        }

        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(apertureA.center) < 128.0D * 128.0D) {
                view(player, apertureA, apertureB);
            }

            if (player.position().distanceToSqr(apertureB.center) < 128.0D * 128.0D) {
                view(player, apertureB, apertureA);
            }
        }

        if (!ModList.get().isLoaded("immersive_portals")) {
            return;
        }

        try {
            // The entities are rebuilt when none exist or any was removed. The list order is
            // forward, backward for face +1, then forward, backward for face -1, which the pose
            // loop below relies on.
            if (portals == null || portals.stream().anyMatch(Entity::isRemoved)) {
                if (portals != null) {
                    portals.forEach(Entity::discard);
                }
                portals = new ArrayList<>();
                IMMERSIVE_PAIRS.put(identity, portals);
                for (int side : new int[]{1, -1}) {
                    Entity forward = ImmersivePortalAccess.create(level, apertureA.center,
                            apertureB.center, apertureA.right.scale(side), apertureA.up, viewWidth, viewHeight);
                    portals.add(forward);
                    Entity backward = ImmersivePortalAccess.create(level, apertureB.center,
                            apertureA.center, apertureB.right.scale(side), apertureB.up, viewWidth, viewHeight);
                    portals.add(backward);
                    forward.getPersistentData().putBoolean("StellarLayerView", true);
                    backward.getPersistentData().putBoolean("StellarLayerView", true);
                    ImmersivePortalAccess.link(forward, backward);
                }
            }

            // Even indices look from A to B with this rotation, odd ones from B to A with its
            // conjugate, and indices 0 and 1 use the +1 face.
            org.joml.Quaterniond rotation = basis(apertureB).rotateY(Math.PI)
                    .mul(basis(apertureA).conjugate());
            for (int i = 0; i < portals.size(); i++) {
                Aperture from = i % 2 == 0 ? apertureA : apertureB;
                Aperture to = i % 2 == 0 ? apertureB : apertureA;
                Entity portal = portals.get(i);
                int side = i < 2 ? 1 : -1;
                PortalPose pose = new PortalPose(from.center, to.center,
                        from.right.scale(side), from.up, to.right, to.up, viewWidth, viewHeight);
                // Poses are resent only when they changed, since each update reloads and syncs the
                // entity to clients on the next tick.
                if (pose.equals(PORTAL_POSES.get(portal.getUUID()))) {
                    continue;
                }

                ImmersivePortalAccess.call(portal, "setOriginPos",
                        new Class<?>[]{Vec3.class}, from.center);
                ImmersivePortalAccess.call(portal, "setDestination",
                        new Class<?>[]{Vec3.class}, to.center);
                ImmersivePortalAccess.call(portal, "setOrientationAndSize",
                        new Class<?>[]{Vec3.class, Vec3.class, double.class, double.class},
                        from.right.scale(side), from.up, (double) viewWidth, (double) viewHeight);
                ImmersivePortalAccess.rotation(portal,
                        i % 2 == 0 ? rotation : new org.joml.Quaterniond(rotation).conjugate());
                ImmersivePortalAccess.call(portal, "reloadAndSyncToClientNextTick");
                PORTAL_POSES.put(portal.getUUID(), pose);
            }

            live(apertureA, true, viewWidth, viewHeight);
            live(apertureB, true, viewWidth, viewHeight);
        } catch (RuntimeException error) {
            if (portals != null) {
                portals.forEach(Entity::discard);
            }

            IMMERSIVE_PAIRS.remove(identity);
            live(apertureA, false);
            live(apertureB, false);
            StellarAscent.LOGGER.warn("Unable to build native layer portal view", error);
        }
    }

    private static HugeWorldRuntime.Habitat habitatAtBody(ServerLevel level, int planet, Vector3d body) {
        HugeWorldRuntime.Habitat best = null;
        double distance = Double.MAX_VALUE;
        for (HugeWorldRuntime.Habitat habitat : HugeWorldRuntime.retainedHabitats(level)) {
            if (habitat.planet() != planet) {
                continue;
            }

            Vector3d scene = habitat.frame().bodyToScene(body);
            Vector3d local = habitat.frame().sceneToLocal(scene);
            double d = local.lengthSquared();
            if (Math.abs(local.x) <= 1_024.0D && Math.abs(local.y) <= 1_024.0D
                    && Math.abs(local.z) <= 1_024.0D && d < distance) {
                distance = d;
                best = habitat;
            }
        }

        return best;
    }

    /**
     * Default 2-wide, 4-tall landing frame.
     */
    public static void buildFrame(ServerLevel level, HugeWorldRuntime.Habitat habitat, BlockPos feet) {
        buildFrame(level, habitat, feet, 2, 4);
    }

    /**
     * Lays out a lit portal relative to feet in habitat coordinates. There is an obsidian pad at y
     * = -1 spanning x from -2 to width + 1 and z from -3 to 2, and a frame in the z = 1 plane with
     * obsidian sides at x = -1 and x = width and roof at y = height. Its bottom row comes from the
     * pad. Example: width 2, height 4 gives a 6 by 6 pad and a 4-wide, 5-tall frame. The interior
     * and the z = 0 row are cleared, the frame is lit, and each touched page gets its collision
     * refreshed once.
     */
    private static void buildFrame(ServerLevel level, HugeWorldRuntime.Habitat habitat, BlockPos feet,
                                   int width, int height) {
        // Pad blocks use flag 3, so neighbours update as well as clients.
        for (int x = -2; x <= width + 1; x++) {
            for (int z = -3; z <= 2; z++) {
                level.setBlock(habitat.plot(feet.offset(x, -1, z)),
                        Blocks.OBSIDIAN.defaultBlockState(), 3);
            }
        }

        // The frame plane uses flag 2, clients only. Its interior is set to air so ignite() finds
        // open blocks.
        for (int x = -1; x <= width; x++) {
            for (int y = 0; y <= height; y++) {
                level.setBlock(habitat.plot(feet.offset(x, y, 1)),
                        (x == -1 || x == width || y == height ? Blocks.OBSIDIAN
                                : Blocks.AIR).defaultBlockState(), 2);
            }
        }

        for (int x = -1; x < width; x++) {
            for (int y = 0; y < height; y++) {
                level.setBlock(habitat.plot(feet.offset(x, y, 0)),
                        Blocks.AIR.defaultBlockState(), 3);
            }
        }

        // Lighting at feet + (0, 0, 1) must find the frame just built. If it does not, the landing
        // is abandoned with an exception.
        if (!ignite(level, habitat.plot(feet.offset(0, 0, 1)))) {
            throw new IllegalStateException("Landing portal frame did not light");
        }

        // A LinkedHashSet keeps each page once, in first-touched order, so every page's collision
        // is rebuilt a single time.
        LinkedHashSet<PageKey> pages = new LinkedHashSet<>();
        for (int x = -2; x <= width + 1; x++) {
            for (int z = -3; z <= 2; z++) {
                pages.add(habitat.page(feet.offset(x, -1, z)));
            }
        }

        for (int x = -1; x <= width; x++) {
            for (int y = 0; y <= height; y++) {
                pages.add(habitat.page(feet.offset(x, y, 1)));
            }
        }

        for (int x = -1; x < width; x++) {
            for (int y = 0; y < height; y++) {
                pages.add(habitat.page(feet.offset(x, y, 0)));
            }
        }

        for (PageKey page : pages) {
            habitat.scene().refreshCollision(page);
        }
    }

    /**
     * Removes every stored pair whose two endpoints are both in the End, apart from core portals.
     * Each removed pair also loses its view entities and live view, and the list is marked dirty.
     * The pair identity is formed in the same order as in installImmersivePair, so the right
     * entities are found.
     */
    private static void repairEndLinks(ServerLevel level) {
        Links links = Links.get(level);
        var pairs = links.pairs.iterator();
        while (pairs.hasNext()) {
            CompoundTag pair = pairs.next();
            CompoundTag sideA = pair.getCompound("A");
            CompoundTag sideB = pair.getCompound("B");
            if (!sideA.getBoolean("End") || !sideB.getBoolean("End")
                    || sideA.getBoolean("Core") || sideB.getBoolean("Core")) {
                continue;
            }

            String first = endpointIdentity(sideA);
            String second = endpointIdentity(sideB);
            String id = first.compareTo(second) < 0 ? first + "->" + second
                    : second + "->" + first;
            List<Entity> views = IMMERSIVE_PAIRS.remove(id);
            if (views != null) {
                views.forEach(Entity::discard);
            }

            live(aperture(level, sideA), false);
            live(aperture(level, sideB), false);
            pairs.remove();
            links.setDirty();
        }
    }

    /**
     * When a player in a huge-format world moves from the Nether to the Overworld, they are put
     * back on their current planet: at the stored StellarHugeLocation if it has a position,
     * otherwise at that planet's spawn.
     */
    @SubscribeEvent
    public static void legacyReturn(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (e.getFrom() != Level.NETHER || e.getTo() != Level.OVERWORLD) return;
        if (!HugeWorldFormat.enabled(p.serverLevel())) return;

        CompoundTag location = p.getPersistentData().getCompound("StellarHugeLocation");
        if (location.contains("X")) {
            HugeWorldRuntime.portalArrival(p, UniverseTravel.planet(p), v(location), null);
        } else {
            HugeWorldRuntime.spawn(p, UniverseTravel.planet(p));
        }
    }

    /**
     * Clears every static map on server stop so no player, body or entity state carries into a
     * later server in the same JVM. The saved link list is not touched.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        PENDING.clear();
        CONTACT.clear();
        COOLDOWN.clear();
        DEFERRED.clear();
        SHIP_ANCHORS.clear();
        IMMERSIVE_PAIRS.clear();
        PREVIEWS.clear();
        VIEWERS.clear();
        NATIVE_VIEWERS.clear();
        PREVIOUS_EYE.clear();
        RESTORED.clear();
        CROSSING_MOTION.clear();
        PREVIOUS_OPENINGS.clear();
        WAITING.clear();
        PORTAL_POSES.clear();
    }

    /**
     * Not instantiable, since every member is static.
     */
    private LayerPortals() {
    }
}
