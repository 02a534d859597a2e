/*
 * Turns a group of connected Sable physics bodies into an NBT blueprint and later rebuilds that
 * group as new bodies. capture records each body's plot as a StructureTemplate, together with its
 * pose relative to an anchor at the bottom centre of the root body. placement derives a paste
 * anchor and orientation from the player's aim. paste validates the blueprint, checks the space is
 * clear, allocates every body, rewrites cross-block links, places the blocks, resets control
 * blocks and moves each body into its pose, removing every body it created if any step throws.
 * Thrusters from a paste are queued in a static map that the server tick handler drains a couple
 * of ticks later.
 */
package com.obrolio.stellarascent.world.library;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AutopilotTypewriter;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.CopiedThruster;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.SpaceBuilderVelocity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.schematics.SchematicAndQuillItem;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.collider.SableCollisionContext;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/// Captures and pastes groups of connected Sable bodies as one transaction.
@EventBusSubscriber(modid = "stellarascent") public final class ContraptionCopies {
    /**
     * Pasted thrusters mapped to the game time at which they should re-read their neighbours'
     * redstone signal; insertion order is kept, and entries are removed once handled or once their
     * block entity is gone.
     */
    private static final Map<AbstractThrusterBlockEntity, Long> freshControls = new LinkedHashMap<>();

    /**
     * Runs after every server tick; an entry fires only when its level belongs to the ticking
     * server and its due time has been reached, so paste's "now + 2" delays the redstone read by
     * at least two ticks.
     */
    @SubscribeEvent public static void refreshCopiedControls(final ServerTickEvent.Post event) {
        final Iterator<Map.Entry<AbstractThrusterBlockEntity, Long>> iterator = freshControls.entrySet().iterator();
        while (iterator.hasNext()) {
            final var entry = iterator.next();
            final var engine = entry.getKey();
            // Removed thrusters, or those no longer in a server level, are dropped without
            // touching redstone.
            if (engine.isRemoved() || !(engine.getLevel() instanceof ServerLevel level)) { iterator.remove(); continue; }
            if (level.getServer() == event.getServer() && level.getGameTime() >= entry.getValue()) {
                engine.setRedstoneInput(level.getBestNeighborSignal(engine.getBlockPos())); iterator.remove();
            }
        }
    }

    /**
     * Empties the queue when the server stops, so no queued thruster carries over to a later
     * server in the same process.
     */
    @SubscribeEvent public static void forgetCopiedControls(final ServerStoppedEvent ignored) { freshControls.clear(); }

    /**
     * World-space paste anchor and the orientation applied to every body's stored position and
     * rotation; produced by placement and consumed by paste, copyHull and ensureClear.
     */
    public record Placement(Vector3d anchor, Quaterniond orientation){}
    /**
     * One body being pasted: its blueprint entry, the newly allocated ship, the block in the new
     * plot where the template's corner goes, and the plot corner it was captured from (ZERO when
     * the blueprint has no usable Origin).
     */
    private record Body(CompoundTag part, ServerSubLevel ship, BlockPos base, BlockPos oldOrigin){}
    /**
     * Replacement identity for a copied wireless camera: a fresh endpoint id, the new body's id
     * and its block position in the new plot.
     */
    private record Camera(UUID endpoint, UUID body, BlockPos pos){}

    /// Snapshots the aimed-at body and every connected body, provided the player is close enough.
    public static CompoundTag capture(final ServerPlayer player, final UUID rootId, final String name) {
        // Rejects a missing, removed or celestially protected root before any distance test, so
        // terrain aimed at by the player fails with the terrain message.
        final var container = SubLevelContainer.getContainer(player.serverLevel());
        if (!(container.getSubLevel(rootId) instanceof ServerSubLevel root) || root.isRemoved() || CelestialProtection.protectedBody(root))
            throw new IllegalArgumentException("Aim at an assembled spacecraft or contraption, not terrain.");
        final BoundingBox3dc bounds = root.boundingBox();
        final Vec3 eye = player.getEyePosition();
        // Offset from the eye to the nearest point of the root's world bounding box, found by
        // clamping each eye coordinate into the box; an eye inside the box gives zero. Example:
        // eye x 110 with bounds 0..100 gives hx 10.
        final double hx = eye.x - Math.clamp(eye.x, bounds.minX(), bounds.maxX()), hy = eye.y - Math.clamp(eye.y, bounds.minY(), bounds.maxY()), hz = eye.z - Math.clamp(eye.z, bounds.minZ(), bounds.maxZ());
        // Squared distances are compared, so the limit is 96 blocks to the closest point of the
        // box, not to its centre.
        if (hx * hx + hy * hy + hz * hz > 96.0D * 96.0D) throw new IllegalArgumentException("Move within 96 blocks of the contraption to save it.");
        return capture(player.serverLevel(), root, name);
    }

    /// Snapshots a body and its connected chain without any player checks.
    public static CompoundTag capture(final ServerLevel level, final ServerSubLevel root, final String requestedName) {
        // The root goes in first and the LinkedHashSet drops duplicates, so a chain that also
        // contains the root still counts it once and the saved order starts with the root.
        final String name = ContraptionBlueprint.name(requestedName);
        final var bodies = new LinkedHashSet<ServerSubLevel>(); bodies.add(root);
        SubLevelHelper.getConnectedChain(root).forEach(connected -> { if (connected instanceof ServerSubLevel body) bodies.add(body); });
        // The body limit applies after deduplication; only ServerSubLevel members of the chain are
        // counted.
        if (bodies.size() > 16) throw new IllegalArgumentException("This creation has more than 16 connected bodies.");
        int cells = 0;
        for (final var body : bodies) {
            if (CelestialProtection.protectedBody(body)) throw new IllegalArgumentException("Detach the contraption from the planet before copying it.");
            final var bb = body.getPlot().getBoundingBox();
            // Inclusive plot box volume, computed in long. Example: min 0 and max 9 on every axis
            // gives 10*10*10 = 1000 cells.
            final long volume = (long)(bb.maxX() - bb.minX() + 1) * (bb.maxY() - bb.minY() + 1) * (bb.maxZ() - bb.minZ() + 1);
            // Each body may use at most 262,144 cells (a 64x64x64 box), and the running total over
            // all bodies must stay within the same limit; an empty or inverted box (volume below
            // 1) is also rejected.
            if (volume < 1 || volume > 262144L || (cells += (int) volume) > 262144)
                throw new IllegalArgumentException("This creation is too large to copy (262,144 occupied bounding-box cells).");
        }
        final BoundingBox3ic rootBox = root.getPlot().getBoundingBox();
        // Anchor is the world position of the root plot's bottom-face centre: x and z take the
        // midpoint of the inclusive range (min 0, max 9 gives 5.0), y takes the lowest block row.
        final Vector3d anchor = root.logicalPose().transformPosition(new Vector3d((rootBox.minX() + rootBox.maxX() + 1) * 0.5, rootBox.minY(), (rootBox.minZ() + rootBox.maxZ() + 1) * 0.5));
        // The conjugate of the unit orientation is its inverse, so positions and rotations below
        // are expressed in the root's own frame, which makes the blueprint independent of how the
        // root was turned when saved.
        final Quaterniond inverse = new Quaterniond(root.logicalPose().orientation()).conjugate();
        // The save context is seeded with the root's plot box and uses identity setup and place
        // transforms.
        final var ctx = new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.SAVE, new BoundingBox3i(rootBox));
        ctx.setSetupTransform(p -> p); ctx.setPlaceTransform(p -> p);
        for (final var body : bodies) {
            final var bb = body.getPlot().getBoundingBox(); final BlockPos origin = new BlockPos(bb.minX(), bb.minY(), bb.minZ());
            // Each body's plot corner in world space, taken relative to the anchor and rotated
            // into the root frame; for the root body this is its corner's offset from its own
            // bottom centre.
            final Vector3d position = inverse.transform(body.logicalPose().transformPosition(new Vector3d(origin.getX(), origin.getY(), origin.getZ())).sub(anchor));
            final Quaterniond rotation = new Quaterniond(inverse).mul(body.logicalPose().orientation());
            // Mapping keyed by the body's UUID; its position function subtracts the plot corner so
            // positions serialized under this context become template-relative.
            ctx.getMappings().put(body.getUniqueId(), new SubLevelSchematicSerializationContext.SchematicMapping(position, rotation, body.getUniqueId(), p -> ((BlockPos) p).subtract(origin)));
        }
        // The serialization context is process-wide, so the previous one is saved and restored in
        // finally even when a template fails to save.
        final var previousCtx = SubLevelSchematicSerializationContext.getCurrentContext();
        final CompoundTag tag = new CompoundTag(); final ListTag parts = new ListTag();
        try {
            SubLevelSchematicSerializationContext.setCurrentContext(ctx);
            for (final var body : bodies) {
                final var bb = body.getPlot().getBoundingBox(); final BlockPos origin = new BlockPos(bb.minX(), bb.minY(), bb.minZ());
                final BlockPos size = new BlockPos(bb.maxX() - bb.minX() + 1, bb.maxY() - bb.minY() + 1, bb.maxZ() - bb.minZ() + 1);
                // Each plot is read over its full inclusive box with entities included, and air is
                // passed as the block to skip.
                final var template = new StructureTemplate(); template.fillFromWorld(level, origin, size, true, Blocks.AIR);
                final CompoundTag templateTag = template.save(new CompoundTag());
                // Applies Create's glue-box clamping to the saved tag, bounded by this plot's
                // block range.
                SchematicAndQuillItem.clampGlueBoxes(level, new AABB(Vec3.atLowerCornerOf(origin), Vec3.atLowerCornerOf(origin.offset(size))), templateTag);
                final ListTag entities = templateTag.getList("entities", Tag.TAG_COMPOUND);
                // Only the four entity ids accepted by mechanicalEntity survive; every other
                // captured entity is dropped, and paste's validateBlocks rejects any other id.
                entities.removeIf(entry -> !mechanicalEntity(((CompoundTag) entry).getCompound("nbt").getString("id")));
                // newCorner and newOrientation come from the mapping built above, so they hold the
                // root-relative pose computed there.
                final var mapping = ctx.getMapping(body); final CompoundTag part = new CompoundTag();
                part.putUUID("Id", body.getUniqueId()); part.putIntArray("Origin", new int[]{origin.getX(), origin.getY(), origin.getZ()});
                part.put("Position", ContraptionBlueprint.doubles(mapping.newCorner().x(), mapping.newCorner().y(), mapping.newCorner().z()));
                final Quaterniondc q = mapping.newOrientation(); part.put("Rotation", ContraptionBlueprint.doubles(q.x(), q.y(), q.z(), q.w()));
                part.put("Template", templateTag); parts.add(part);
            }
        } finally { SubLevelSchematicSerializationContext.setCurrentContext(previousCtx); }
        // Blueprint layout: LibraryVersion 1, the normalised Name and a Bodies list of Id, Origin,
        // Position, Rotation and Template entries.
        tag.putInt("LibraryVersion", 1); tag.putString("Name", name); tag.put("Bodies", parts);
        // The result is passed through the same inspect call that placement and paste use, so a
        // blueprint it rejects is never returned.
        ContraptionBlueprint.inspect(tag); return tag;
    }

    /**
     * Allow-list of entity ids that may be captured and pasted; shared by capture's filter and
     * paste's validation.
     */
    private static boolean mechanicalEntity(final String id) { return Set.of("create:super_glue", "create:contraption", "create:stationary_contraption", "create:seat").contains(id); }

    /**
     * Chooses where a blueprint would be pasted for the current aim and for the given number of
     * quarter turns about the up axis.
     */
    public static Placement placement(final ServerPlayer player, final CompoundTag tag, final int rotations) {
        final ContraptionBlueprint.Summary summary = ContraptionBlueprint.inspect(tag);
        final HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        // Starts from the orientation of the habitat body the player is in, or identity outside
        // one, then turns by floorMod(rotations, 4) quarter turns; -1 becomes 3, i.e. 270 degrees.
        final Quaterniond rotation = habitat == null ? new Quaterniond() : new Quaterniond(habitat.scene().body().logicalPose().orientation()); rotation.rotateY(Math.floorMod(rotations, 4) * Math.PI / 2.0);
        // Up is the rotated +Y axis, so lifting follows the habitat's tilt rather than world Y.
        final Vector3d up = rotation.transform(new Vector3d(0, 1, 0));
        final HitResult hit = player.pick(64.0D, 1.0F, false);
        final Vector3d anchor;
        // A block hit puts the anchor at the hit point; if that block lies in a sub-level plot,
        // the point is moved from plot coordinates to world space, then lifted 2 units along up.
        if (hit instanceof final BlockHitResult block && hit.getType() != HitResult.Type.MISS) {
            final Vec3 point = block.getLocation(); final SubLevel hitZone = Sable.HELPER.getContaining(player.level(), block.getBlockPos());
            anchor = new Vector3d(point.x, point.y, point.z); if (hitZone != null) hitZone.logicalPose().transformPosition(anchor); anchor.fma(2.0, up);
        } else {
            final Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
            // On a miss the anchor floats along the look direction at half the summary's
            // horizontal extent plus 6, clamped to 10..96. Example: x 30 and z 40 give hypot 50,
            // so a distance of 31.
            final double distance = Math.min(96.0D, Math.max(10.0D, Math.hypot(summary.x(), summary.z()) * 0.5 + 6.0));
            anchor = new Vector3d(eye.x, eye.y, eye.z).fma(distance, new Vector3d(look.x, look.y, look.z));
        }
        Placement placement = new Placement(anchor, rotation);
        // Only a real hit triggers lifting; a floating anchor is returned as computed.
        if (hit.getType() != HitResult.Type.MISS) {
            // The hull is built once at the unlifted anchor, and each attempt moves every box by
            // the current number of up steps instead of rebuilding it.
            final ListTag parts = tag.getList("Bodies", Tag.TAG_COMPOUND); final List<AABB> hull = copyHull(player, parts, placement);
            final var bodies = SubLevelContainer.getContainer((Level) player.level()).getAllSubLevels().stream().filter(b -> !b.isRemoved()).toList();
            // Tries lifts of 0 to 63 units and returns the first at which no hull box overlaps a
            // live sub-level; if all are blocked, the anchor returned is 64 units up.
            for (int steps = 0; steps < 64; ++steps) {
                boolean blocked = false; final int raised = steps;
                for (final AABB base : hull) {
                    final AABB moved = base.move(up.x * raised, up.y * raised, up.z * raised);
                    for (final var body : bodies) if (overlapsBody(player, moved, body)) { blocked = true; break; }
                    if (blocked) break;
                }
                if (!blocked) return placement;
                placement = new Placement(new Vector3d(placement.anchor).add(up), rotation);
            }
        }
        return placement;
    }

    /// Validates the blueprint and allocates every destination Sable body before placing blocks; on failure all created bodies are removed.
    public static List<ServerSubLevel> paste(final ServerPlayer player, final CompoundTag tag, final Placement placement) {
        // Nanosecond timestamps split the logged paste time into checking, allocation and
        // placement phases.
        final long validationStarted = System.nanoTime();
        // Works on a copy because remapLinks rewrites block NBT in place; the caller's blueprint
        // stays as it was.
        final CompoundTag source = tag.copy();
        // Every check runs before any body is allocated, so a blueprint with unknown blocks,
        // blocked entities or an obstructed spot creates nothing.
        final ContraptionBlueprint.Summary summary = ContraptionBlueprint.inspect(source); validateBlocks(player, source);
        final ServerLevel level = player.serverLevel(); final var container = SubLevelContainer.getContainer(level);
        final ListTag parts = source.getList("Bodies", Tag.TAG_COMPOUND); ensureClear(player, parts, placement);
        final long validationFinished = System.nanoTime();
        final Vec3 spawnVelocity = SpaceBuilderVelocity.spawn(player);
        // Body list for rollback, captured UUID to new Body for link remapping, and one random
        // control scope shared by all bodies of this paste.
        final var bodies = new ArrayList<Body>(); final var old = new HashMap<UUID, Body>(); final UUID controlScope = UUID.randomUUID();
        final var ctx = new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.PLACE, null);
        ctx.setSetupTransform(p -> p); ctx.setPlaceTransform(p -> p); final var previousCtx = SubLevelSchematicSerializationContext.getCurrentContext();
        try {
            for (final Tag item : parts) {
                final CompoundTag part = (CompoundTag) item;
                // Composes the placement orientation with the stored root-relative rotation, which
                // inverts capture's conversion into the root frame.
                final Quaterniond orientation = new Quaterniond(placement.orientation()).mul(rotation(part)).normalize();
                // Corner in world space: the stored offset rotated by the placement orientation,
                // then moved to the anchor.
                final Vector3d corner = placement.orientation().transform(position(part)).add(placement.anchor());
                final ListTag size = part.getCompound("Template").getList("size", Tag.TAG_INT);
                // Templates are placed 16 rows above the dimension's lowest build height inside
                // each new plot.
                final int y = level.getMinBuildHeight() + 16;
                // Uses the template's size list, whose second entry is the height; a body that
                // would reach the top build limit aborts the paste, and the catch removes bodies
                // already allocated.
                if (y + size.getInt(1) >= level.getMaxBuildHeight()) throw new IllegalArgumentException("This creation is too tall for this dimension.");
                final ServerSubLevel ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new Vector3d(corner), orientation, new Vector3d(), new Vector3d(1)));
                // Base takes the plot's centre column at the fixed row, so template (0,0,0) lands
                // there.
                final BlockPos center = ship.getPlot().getCenterBlock(), base = new BlockPos(center.getX(), y, center.getZ());
                final int[] oldOrigin = part.getIntArray("Origin");
                final Body body = new Body(part, ship, base, oldOrigin.length == 3 ? new BlockPos(oldOrigin[0], oldOrigin[1], oldOrigin[2]) : BlockPos.ZERO);
                bodies.add(body); old.put(part.getUUID("Id"), body);
                // Keyed by the captured UUID so saved references resolve to the new ship;
                // positions are shifted by the new base.
                ctx.getMappings().put(part.getUUID("Id"), new SubLevelSchematicSerializationContext.SchematicMapping(corner, orientation, ship.getUniqueId(), p -> ((BlockPos) p).offset(base)));
                // Creates empty chunks covering the template footprint; chunk indices are block
                // coordinates shifted right by 4. Example: base x 8 with width 20 spans blocks
                // 8..27, chunks 0..1.
                for (int chunkX = base.getX() >> 4; chunkX <= (base.getX() + size.getInt(0) - 1) >> 4; ++chunkX)
                    for (int chunkZ = base.getZ() >> 4; chunkZ <= (base.getZ() + size.getInt(2) - 1) >> 4; ++chunkZ)
                        ship.getPlot().newEmptyChunk(new ChunkPos(chunkX, chunkZ));
                ship.setName(summary.name()); final UUID copyWindow = HugeWorldRuntime.frameId(player);
                if (copyWindow != null) {
                    // Inside a huge-world frame, the user data tag is replaced with the window id
                    // and the player's planet as gravity owner.
                    final CompoundTag copyData = new CompoundTag(); copyData.putUUID("StellarHugeShipWindow", copyWindow); copyData.putInt("StellarAscentGravityOwner", UniverseTravel.planet(player)); ship.setUserDataTag(copyData);
                }
                // Copies any existing user data so the control scope is added on top of the window
                // data rather than replacing it.
                final CompoundTag controls = ship.getUserDataTag() == null ? new CompoundTag() : ship.getUserDataTag().copy();
                controls.putUUID("StellarControlScope", controlScope);
                ship.setUserDataTag(controls);
            }
            final long allocationFinished = System.nanoTime();
            // Cameras and beacons are all collected before any template is rewritten, so links
            // resolve whichever body contains the other end.
            final Map<UUID, Camera> cameras = cameraMap(bodies); final HashMap<UUID, UUID> beacons = new HashMap<>();
            // Each captured beacon Id gets one fresh UUID, shared by the beacon itself and by
            // every flight assist that targets it.
            for (final var body : bodies) for (final Tag block : body.part.getCompound("Template").getList("blocks", Tag.TAG_COMPOUND)) {
                final CompoundTag nbt = ((CompoundTag) block).getCompound("nbt");
                if (nbt.getString("id").equals("stellarascent:stellar_beacon") && nbt.hasUUID("Id")) beacons.put(nbt.getUUID("Id"), UUID.randomUUID());
            }
            // The place context becomes current only after allocation and stays current until
            // finally restores the previous one.
            SubLevelSchematicSerializationContext.setCurrentContext(ctx);
            for (final var body : bodies) {
                // Links are rewritten in the template NBT before it is loaded, so the placed block
                // entities read the new ids and positions.
                final CompoundTag templateTag = body.part.getCompound("Template"); remapLinks(templateTag, body, old, cameras, beacons);
                final var template = new StructureTemplate(); template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), templateTag);
                // A false result from placeInWorld is turned into an exception so the catch rolls
                // the paste back.
                if (!template.placeInWorld(level, body.base, body.base, new StructurePlaceSettings().setKnownShape(true), level.random, 18))
                    throw new IllegalStateException("The contraption could not be placed.");
                // Block entities are reached through each template entry's position plus the base,
                // i.e. the cells just placed.
                for (final Tag block : templateTag.getList("blocks", Tag.TAG_COMPOUND)) {
                    final ListTag pos = ((CompoundTag) block).getList("pos", Tag.TAG_INT);
                    final BlockEntity entity = level.getBlockEntity(body.base.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2)));
                    // Pasted flight assists belong to the pasting player and start with autopilot
                    // off.
                    if (entity instanceof final AstralFlightAssistBlockEntity controller) { controller.progressOwner(player.getUUID()); controller.autopilot(false); controller.autopilotTelemetry("READY", 0, ""); }
                    if (entity instanceof final CopiedThruster thruster) {
                        thruster.stellar$resetCopy();
                        // The thruster is registered for a redstone re-read two game ticks later;
                        // refreshCopiedControls handles it.
                        freshControls.put((AbstractThrusterBlockEntity) entity, level.getGameTime() + 2L);
                    }
                    if (entity instanceof final LinkedTypewriterBlockEntity typewriter) {
                        // Typewriters start with no active entries, no pressed keys, unpowered and
                        // unlinked.
                        typewriter.getTypewriterEntries().deactivateAll(); typewriter.getPressedKeys().clear(); typewriter.powered = false; ((AutopilotTypewriter) typewriter).stellar$link(null, Set.of());
                    }
                    // Registers pasted brakes in the shared loaded set that FlightBrakes.refresh
                    // reads once every body is placed.
                    if (entity instanceof final FlightBrakeBlockEntity brake) FlightBrakeBlockEntity.LOADED.add(brake);
                    if (entity instanceof final KineticBlockEntity kinetic) {
                        // Kinetic state is cleared so each network is re-evaluated in its new
                        // place; generators are flagged to start again as sources.
                        kinetic.clearKineticInformation(); kinetic.warnOfMovement();
                        if (kinetic instanceof final GeneratingKineticBlockEntity generator) generator.reActivateSource = true;
                    }
                }
                // Bounds and mass data are rebuilt from the placed blocks; a body with no valid
                // mass throws and triggers rollback.
                body.ship.getPlot().updateBoundingBox(); body.ship.buildMassTracker(); body.ship.updateMergedMassData(1F);
                if (body.ship.getMassTracker().isInvalid()) throw new IllegalArgumentException("The copied body has no solid structure.");
                // The allocated pose made the plot's own corner sit at the target, but blocks
                // start at base, so the pose is shifted by the gap between the target corner and
                // where base currently lands.
                final Vector3d corner = placement.orientation().transform(position(body.part)).add(placement.anchor());
                final Vector3d plotCorner = body.ship.logicalPose().transformPosition(new Vector3d(body.base.getX(), body.base.getY(), body.base.getZ()));
                // corner.sub changes corner in place; it is not used afterwards.
                body.ship.logicalPose().position().add(corner.sub(plotCorner));
                final PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
                // The physics pipeline gets the corrected pose and a zero velocity before any
                // spawn velocity is added.
                pipeline.teleport(body.ship, body.ship.logicalPose().position(), body.ship.logicalPose().orientation()); pipeline.resetVelocity(body.ship);
                // Adds only a linear spawn velocity, and only when it is nonzero.
                if (spawnVelocity.lengthSqr() > 0.0D) RigidBodyHandle.of(body.ship).addLinearAndAngularVelocity(new Vector3d(spawnVelocity.x, spawnVelocity.y, spawnVelocity.z), new Vector3d());
                body.ship.updateLastPose(); body.ship.forceUpdateGlobalBounds();
            }
            FlightBrakes.refresh(level.getServer());
            // Logs each placed body only when the stellarascent.hugeClientLibrary system property
            // is true.
            if (Boolean.getBoolean("stellarascent.hugeClientLibrary")) for (final var body : bodies) StellarAscent.LOGGER.info("LIBRARY PLACED {} {} pose={} bounds={} blocks={}", body.ship.getUniqueId(), body.ship.getName(), body.ship.logicalPose().position(), body.ship.getPlot().getBoundingBox(), body.part.getCompound("Template").getList("blocks", Tag.TAG_COMPOUND).size());
            StellarAscent.LOGGER.info("LIBRARY PASTE TIMING: name={} blocks={} check={}ms allocation={}ms placement={}ms", summary.name(), summary.blocks(), (validationFinished - validationStarted) / 1_000_000D, (allocationFinished - validationFinished) / 1_000_000D, (System.nanoTime() - allocationFinished) / 1_000_000D);
            return bodies.stream().map(body -> body.ship).toList();
        } catch (final Throwable cause) {
            // Any failure after checking removes every body created so far that is still present,
            // then rethrows the same throwable.
            for (final var body : bodies) if (!body.ship.isRemoved()) container.removeSubLevel(body.ship, SubLevelRemovalReason.REMOVED);
            throw cause;
        } finally { SubLevelSchematicSerializationContext.setCurrentContext(previousCtx); }
    }

    /**
     * Checks each palette entry and each entity of every body in the blueprint.
     */
    private static void validateBlocks(final ServerPlayer player, final CompoundTag tag) {
        for (final Tag item : tag.getList("Bodies", Tag.TAG_COMPOUND)) {
            final CompoundTag template = ((CompoundTag) item).getCompound("Template");
            for (final Tag paletteEntry : template.getList("palette", Tag.TAG_COMPOUND)) {
                final String id = ((CompoundTag) paletteEntry).getString("Name");
                final ResourceLocation parsed = ResourceLocation.tryParse(id);
                // Each palette name must parse and be a registered block; the message names the
                // offending id.
                if (parsed == null || !BuiltInRegistries.BLOCK.containsKey(parsed)) throw new IllegalArgumentException("Missing required block: " + id);
                final Block block = BuiltInRegistries.BLOCK.get(parsed);
                // Game-master blocks are allowed only for players who may use them.
                if (!player.canUseGameMasterBlocks() && block instanceof GameMasterBlock)
                    throw new IllegalArgumentException("This creation contains blocks requiring operator permission.");
            }
            for (final Tag entry : template.getList("entities", Tag.TAG_COMPOUND)) {
                final CompoundTag entity = ((CompoundTag) entry).getCompound("nbt");
                // Entities must use an allowed id, and their whole NBT is then searched for
                // embedded block states.
                if (!mechanicalEntity(entity.getString("id"))) throw new IllegalArgumentException("Unsupported entity in contraption file.");
                validateEmbeddedBlocks(player, entity);
            }
        }
    }

    /**
     * Walks compounds and lists recursively; any compound whose string Name resolves to a
     * game-master block fails for players without permission, while unknown names are ignored
     * here.
     */
    private static void validateEmbeddedBlocks(final ServerPlayer player, final Tag value) {
        if (value instanceof final CompoundTag compound) {
            if (compound.contains("Name", Tag.TAG_STRING)) {
                final ResourceLocation parsed = ResourceLocation.tryParse(compound.getString("Name"));
                if (parsed != null && BuiltInRegistries.BLOCK.containsKey(parsed) && BuiltInRegistries.BLOCK.get(parsed) instanceof GameMasterBlock && !player.canUseGameMasterBlocks())
                    throw new IllegalArgumentException("Moving components contain blocks requiring operator permission.");
            }
            for (final String key : compound.getAllKeys()) validateEmbeddedBlocks(player, compound.get(key));
        } else if (value instanceof final ListTag list) for (final Tag item : list) validateEmbeddedBlocks(player, item);
    }

    /**
     * World-space boxes for every shape piece of every block, built at the given placement; used
     * by placement's lifting loop and by ensureClear.
     */
    private static List<AABB> copyHull(final ServerPlayer player, final ListTag parts, final Placement placement) {
        final List<AABB> boxes = new ArrayList<>(); final HolderLookup.RegistryLookup<Block> blocks = player.registryAccess().lookupOrThrow(Registries.BLOCK);
        for (final Tag item : parts) {
            final CompoundTag part = (CompoundTag) item, template = part.getCompound("Template");
            // Same orientation and corner composition as paste, so the hull matches where blocks
            // will land.
            final ListTag palette = template.getList("palette", Tag.TAG_COMPOUND); final Quaterniond orientation = new Quaterniond(placement.orientation).mul(rotation(part)).normalize();
            final Vector3d corner = placement.orientation.transform(position(part)).add(placement.anchor);
            for (final Tag entry : template.getList("blocks", Tag.TAG_COMPOUND)) {
                final CompoundTag block = (CompoundTag) entry; final ListTag pos = block.getList("pos", Tag.TAG_INT);
                final BlockState state = NbtUtils.readBlockState(blocks, palette.getCompound(block.getInt("state")));
                // Blocks with a Sable sub-level collision shape use that shape; all others use
                // their collision shape at the origin.
                final VoxelShape collision = state.getBlock() instanceof final BlockSubLevelCollisionShape sable ? sable.getSubLevelCollisionShape(player.level(), state) : state.getCollisionShape(player.level(), BlockPos.ZERO, SableCollisionContext.get());
                // Collision and outline boxes are both included, so blocks with no collision still
                // take up space.
                final var pieces = new ArrayList<AABB>(collision.toAabbs()); pieces.addAll(state.getShape(player.level(), BlockPos.ZERO).toAabbs());
                for (final AABB piece : pieces) {
                    final Vector3d minimum = new Vector3d(Double.POSITIVE_INFINITY), maximum = new Vector3d(Double.NEGATIVE_INFINITY);
                    // Each piece's eight corners are rotated into world space and enclosed in an
                    // axis-aligned box; a unit cube turned 45 degrees about Y becomes about 1.414
                    // wide.
                    for (final double x : new double[]{piece.minX, piece.maxX}) for (final double y : new double[]{piece.minY, piece.maxY}) for (final double z : new double[]{piece.minZ, piece.maxZ}) {
                        final Vector3d world = orientation.transform(new Vector3d(x + pos.getInt(0), y + pos.getInt(1), z + pos.getInt(2))).add(corner);
                        minimum.min(world); maximum.max(world);
                    }
                    // Shrinking by 0.002 keeps faces that only touch from counting as overlap.
                    boxes.add(new AABB(minimum.x, minimum.y, minimum.z, maximum.x, maximum.y, maximum.z).deflate(0.002));
                }
            }
        }
        return boxes;
    }

    /**
     * Converts a world box into a body's plot coordinates as the axis-aligned box enclosing its
     * eight transformed corners, which may be larger than the original under rotation.
     */
    private static AABB inBody(final AABB world, final SubLevel body) {
        final Vector3d min = new Vector3d(Double.POSITIVE_INFINITY), max = new Vector3d(Double.NEGATIVE_INFINITY);
        for (final double x : new double[]{world.minX, world.maxX}) for (final double y : new double[]{world.minY, world.maxY}) for (final double z : new double[]{world.minZ, world.maxZ}) {
            final Vector3d local = body.logicalPose().transformPositionInverse(new Vector3d(x, y, z)); min.min(local); max.max(local);
        }
        return new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    /**
     * True when a world box meets any collision shape in the body's plot.
     */
    private static boolean overlapsBody(final ServerPlayer player, final AABB world, final SubLevel body) {
        final BoundingBox3dc rough = body.boundingBox();
        // Quick rejection against the body's world bounds before any per-block work.
        if (world.maxX < rough.minX() || world.minX > rough.maxX() || world.maxY < rough.minY() || world.minY > rough.maxY() || world.maxZ < rough.minZ() || world.minZ > rough.maxZ()) return false;
        final AABB local = inBody(world, body); final BoundingBox3ic bounds = body.getPlot().getBoundingBox();
        // Scans the local box widened by one cell on each side, clamped to the plot's bounds,
        // reading plot cells from the player's level.
        for (int x = Math.max(bounds.minX(), (int) Math.floor(local.minX) - 1); x <= Math.min(bounds.maxX(), (int) Math.floor(local.maxX) + 1); ++x)
            for (int y = Math.max(bounds.minY(), (int) Math.floor(local.minY) - 1); y <= Math.min(bounds.maxY(), (int) Math.floor(local.maxY) + 1); ++y)
                for (int z = Math.max(bounds.minZ(), (int) Math.floor(local.minZ) - 1); z <= Math.min(bounds.maxZ(), (int) Math.floor(local.maxZ) + 1); ++z) {
                    final BlockPos cell = new BlockPos(x, y, z); final BlockState state = player.level().getBlockState(cell);
                    // Collision pieces are moved to their cell before the test, since shapes are
                    // returned relative to the block.
                    for (final AABB piece : state.getCollisionShape(player.level(), cell).toAabbs())
                        if (piece.move(cell).intersects(local)) return true;
                }
        return false;
    }

    /// Rejects placements that are too far away, reach into unloaded terrain, or would overlap terrain, other bodies or the player.
    private static void ensureClear(final ServerPlayer player, final ListTag parts, final Placement placement) {
        // Checks run per hull box in this order: distance from the player, terrain, other bodies,
        // the player's own box; the first failure throws.
        final ServerLevel level = player.serverLevel();
        final Vec3 eye = player.getEyePosition();
        // Terrain is checked only when the box centre is not construction air and the player is in
        // no habitat.
        final Predicate<Vec3> vacuum = HugeWorldRuntime.constructionAir(player);
        final HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        final var bodies = SubLevelContainer.getContainer(level).getAllSubLevels().stream().filter(body -> !body.isRemoved()).toList();
        // The anchor must lie within 256 blocks of the eye; the distance is compared squared.
        if (placement.anchor.distanceSquared(eye.x, eye.y, eye.z) > 256.0D * 256.0D) throw new IllegalArgumentException("Paste closer to your current position.");
        for (final AABB box : copyHull(player, parts, placement)) {
            final Vec3 centre = box.getCenter();
            // Covers every block cell overlapped by the box; any unloaded chunk rejects the paste
            // before its blocks are read.
            if (!vacuum.test(centre) && habitat == null) for (final BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (!level.hasChunkAt(pos)) throw new IllegalArgumentException("Paste nearer to loaded terrain.");
                for (final AABB shape : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs())
                    if (shape.move(pos).intersects(box)) throw new IllegalArgumentException("The copy would overlap terrain. Aim at a clear surface or higher into the air.");
            }
            // Every live sub-level is checked against each box.
            for (final var body : bodies) if (overlapsBody(player, box, body))
                throw new IllegalArgumentException("The copy would overlap terrain or another contraption. Aim at a clear area.");
            // The player's box grown by 0.3 on each side must not meet any hull box.
            if (player.getBoundingBox().inflate(0.3D).intersects(box)) throw new IllegalArgumentException("The copy would overlap you. Aim farther away.");
        }
    }

    /**
     * Maps each captured wireless camera Endpoint to a new identity, so cameras and monitors in
     * any body can be relinked.
     */
    private static Map<UUID, Camera> cameraMap(final List<Body> bodies) {
        final var cameras = new HashMap<UUID, Camera>();
        for (final var body : bodies) for (final Tag raw : body.part.getCompound("Template").getList("blocks", Tag.TAG_COMPOUND)) {
            final CompoundTag block = (CompoundTag) raw, nbt = block.getCompound("nbt");
            if (!nbt.getString("id").equals("stellarascent:wireless_camera") || !nbt.hasUUID("Endpoint")) continue;
            final ListTag pos = block.getList("pos", Tag.TAG_INT);
            // The new position is the template position offset by that body's base, i.e. where the
            // camera lands in its new plot.
            cameras.put(nbt.getUUID("Endpoint"), new Camera(UUID.randomUUID(), body.ship.getUniqueId(), body.base.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2))));
        }
        return cameras;
    }

    /**
     * Rewrites ids and positions stored in block NBT of one template so they point at the new
     * bodies; links leading outside the copy are removed or kept as each case below decides.
     */
    private static void remapLinks(final CompoundTag template, final Body target, final Map<UUID, Body> bodies, final Map<UUID, Camera> cameras, final Map<UUID, UUID> beacons) {
        for (final Tag item : template.getList("blocks", Tag.TAG_COMPOUND)) {
            final CompoundTag nbt = ((CompoundTag) item).getCompound("nbt");
            final String blockId = nbt.getString("id");
            // Each beacon gets its mapped fresh id, or a random one if it had none or was not
            // mapped.
            if (blockId.equals("stellarascent:stellar_beacon")) nbt.putUUID("Id", nbt.hasUUID("Id") ? beacons.getOrDefault(nbt.getUUID("Id"), UUID.randomUUID()) : UUID.randomUUID());
            if (blockId.equals("stellarascent:astral_flight_assist") && nbt.hasUUID("TargetBeacon")) {
                // Targets that point at a beacon outside the copy keep their old id.
                final UUID child = beacons.get(nbt.getUUID("TargetBeacon")); if (child != null) nbt.putUUID("TargetBeacon", child);
            }
            // Stored positions are mapped to whichever copied body's captured box contains them,
            // else removed. Example: Origin (100,64,200) and position (103,65,201) give local
            // (3,1,1), written as base plus (3,1,1).
            for (final String key : List.of("Controller", "LastKnownPos")) if (nbt.contains(key)) NbtUtils.readBlockPos(nbt, key).ifPresent(old -> {
                for (final var body : bodies.values()) {
                    final ListTag size = body.part.getCompound("Template").getList("size", Tag.TAG_INT); final BlockPos local = old.subtract(body.oldOrigin);
                    if (local.getX() >= 0 && local.getY() >= 0 && local.getZ() >= 0 && local.getX() < size.getInt(0) && local.getY() < size.getInt(1) && local.getZ() < size.getInt(2)) {
                        // The return exits only this key's lambda; the next key is still
                        // processed.
                        nbt.put(key, NbtUtils.writeBlockPos(local.offset(body.base))); return;
                    }
                }
                nbt.remove(key);
            });
            // Flight assists are saved with autopilot off and no orbit lock.
            if (blockId.equals("stellarascent:astral_flight_assist")) { nbt.putBoolean("Autopilot", false); nbt.remove("OrbitLock"); }
            // Propulsion thrusters with a Thrust entry start with zeroed inputs, startup state and
            // thrust.
            if (blockId.startsWith("createpropulsion:") && nbt.contains("Thrust")) { nbt.putInt("RedstoneInput", 0); nbt.putFloat("DigitalInput", 0F); nbt.putInt("StartupTicks", 0); nbt.putBoolean("StartupOperational", false); nbt.putFloat("StartupFadePower", 0F); nbt.putFloat("Thrust", 0F); }
            // The typewriter's current user is cleared.
            if (blockId.equals("simulated:linked_typewriter")) nbt.remove("CurrentUser");
            // Connector links are rebuilt: entries whose target lies in a copied body are moved to
            // its new plot, malformed entries and outside targets are dropped.
            if (blockId.equals("create_new_age:electrical_connector")) {
                final ListTag links = new ListTag();
                for (final Tag link : nbt.getList("connections", Tag.TAG_COMPOUND)) {
                    final CompoundTag sourceLink = (CompoundTag) link;
                    final ListTag pos = sourceLink.getList("position", Tag.TAG_INT);
                    if (pos.size() != 3) continue;
                    final BlockPos old = new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2));
                    for (final var body : bodies.values()) {
                        final ListTag size = body.part.getCompound("Template").getList("size", Tag.TAG_INT); final BlockPos local = old.subtract(body.oldOrigin);
                        if (local.getX() >= 0 && local.getY() >= 0 && local.getZ() >= 0 && local.getX() < size.getInt(0) && local.getY() < size.getInt(1) && local.getZ() < size.getInt(2)) {
                            final CompoundTag copy = sourceLink.copy(); copy.put("position", NBTHelper.writeVec3i(local.offset(body.base))); links.add(copy); break;
                        }
                    }
                }
                nbt.put("connections", links);
            }
            if (blockId.equals("stellarascent:wireless_camera") && nbt.hasUUID("Endpoint")) {
                // Cameras take their new endpoint id from cameraMap.
                final Camera camera = cameras.get(nbt.getUUID("Endpoint")); if (camera != null) nbt.putUUID("Endpoint", camera.endpoint);
            }
            if (blockId.equals("stellarascent:camera_monitor")) {
                // Monitor camera fields are always cleared; they are rewritten only when the
                // linked camera is part of the copy.
                final Camera camera = nbt.hasUUID("CameraId") ? cameras.get(nbt.getUUID("CameraId")) : null; nbt.remove("Camera"); nbt.remove("CameraId"); nbt.remove("CameraBody"); nbt.remove("CameraAnchor");
                if (camera != null) { nbt.putLong("Camera", camera.pos.asLong()); nbt.putUUID("CameraId", camera.endpoint); nbt.putUUID("CameraBody", camera.body); }
            }
            // When a block refers to a copied body by SubLevelID, its SwivelPlate position is
            // offset by that body's new base.
            if (nbt.hasUUID("SubLevelID") && nbt.contains("SwivelPlate")) {
                final Body child = bodies.get(nbt.getUUID("SubLevelID")); if (child != null) NbtUtils.readBlockPos(nbt, "SwivelPlate").ifPresent(pos -> nbt.put("SwivelPlate", NbtUtils.writeBlockPos(pos.offset(child.base))));
            }
            // Parent references inside the copy move to the new ship and its new position;
            // references outside it are removed along with ParentPos.
            if (nbt.hasUUID("ParentSubLevelId")) {
                final Body parent = bodies.get(nbt.getUUID("ParentSubLevelId"));
                if (parent != null) {
                    nbt.putUUID("ParentSubLevelId", parent.ship.getUniqueId());
                    NbtUtils.readBlockPos(nbt, "ParentPos").ifPresent(pos -> nbt.put("ParentPos", NbtUtils.writeBlockPos(pos.subtract(parent.oldOrigin).offset(parent.base))));
                } else { nbt.remove("ParentPos"); nbt.remove("ParentSubLevelId"); }
            }
        }
    }

    /**
     * Reads a body's stored root-relative offset; missing list entries read as 0.
     */
    private static Vector3d position(final CompoundTag tag) { final ListTag list = tag.getList("Position", Tag.TAG_DOUBLE); return new Vector3d(list.getDouble(0), list.getDouble(1), list.getDouble(2)); }
    /**
     * Reads the stored rotation as x, y, z, w; missing entries read as 0.
     */
    private static Quaterniond rotation(final CompoundTag tag) { final ListTag list = tag.getList("Rotation", Tag.TAG_DOUBLE); return new Quaterniond(list.getDouble(0), list.getDouble(1), list.getDouble(2), list.getDouble(3)); }
    /**
     * All members are static; no instances are created.
     */
    private ContraptionCopies() {}
}
