/*
 * Holds a monitor's aim and the position, id and body of the camera it is bound to, and keeps
 * clients in step with them. Each setter marks the entity dirty and, on the server, pushes a block
 * update whose payload is the full saved tag, so clients reload every field through
 * loadAdditional. A static map tracks the monitors loaded on the server. onLoad and clearRemoved
 * add each one under a key built from its dimension and position, and setRemoved takes it out
 * again.
 */
package com.obrolio.stellarascent.world;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Networkable monitor endpoint bound to a wireless camera. */
public final class CameraMonitorBlockEntity extends WiredDeviceBlockEntity {

    /** Server-side registry of the currently loaded monitors. */
    private static final Map<UUID, CameraMonitorBlockEntity> LOADED = new ConcurrentHashMap<>();

    /** Monitor aim. */
    private CameraAnchor anchor;

    /** Bound camera's position, identity and body. */
    private BlockPos camera;
    /**
     * Both ids are null while unbound and are always replaced together with the position by the
     * three-argument camera setter.
     */
    private UUID cameraId;
    private UUID cameraBodyId;

    public CameraAnchor anchor() { return anchor; }

    public void anchor(CameraAnchor value) {
        anchor = value;
        setChanged();
        sync();
    }

    public CameraMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.CAMERA_MONITOR_ENTITY.get(), pos, state);
    }

    /**
     * Returns an unmodifiable snapshot, so callers can iterate while monitors load or unload and
     * change the concurrent map.
     */
    public static Collection<CameraMonitorBlockEntity> loadedAll() { return List.copyOf(LOADED.values()); }
    /**
     * The map is static and outlives any single level, so entries stay until removed here or by
     * setRemoved.
     */
    public static void clearLoaded() { LOADED.clear(); }

    @Override public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) LOADED.put(monitorKey(), this);
    }

    @Override public void setRemoved() {
        // The two-argument remove only drops the entry if it still maps to this instance, so a
        // newer monitor registered at the same key is kept.
        LOADED.remove(monitorKey(), this);
        super.setRemoved();
    }

    @Override public void clearRemoved() {
        super.clearRemoved();
        if (level != null && !level.isClientSide) LOADED.put(monitorKey(), this);
    }

    private UUID monitorKey() {
        // Name-based UUID of "<dimension id>:<packed position>", e.g. "minecraft:overworld:123"
        // for a position packing to 123; the same monitor gets the same key after a reload, and a
        // null level falls back to "unknown".
        return UUID.nameUUIDFromBytes((level == null ? "unknown" : level.dimension().location().toString()).concat(":").concat(worldPosition.asLong() + "").getBytes(StandardCharsets.UTF_8));
    }

    public BlockPos camera() { return camera; }
    public UUID cameraId() { return cameraId; }
    public UUID cameraBodyId() { return cameraBodyId; }

    public void camera(BlockPos value) { camera(value, null, null); }
    public void camera(BlockPos value, UUID id) { camera(value, id, null); }

    public void camera(BlockPos value, UUID id, UUID body) {
        // Stores an immutable copy because a caller may pass a mutable position; null ids or body
        // clear the earlier values.
        camera = value == null ? null : value.immutable();
        cameraId = id;
        cameraBodyId = body;
        setChanged();
        sync();
    }

    private void sync() {
        // Old and new states are the same, so this only resends block entity data; flag 3 also
        // notifies neighbours and clients. Does nothing on the client or before a level is set.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Null fields are left out of the tag; loadAdditional reads a missing key back as null.
        if (anchor != null) tag.put("CameraAnchor", anchor.save());
        if (camera != null) tag.putLong("Camera", camera.asLong());
        if (cameraId != null) tag.putUUID("CameraId", cameraId);
        if (cameraBodyId != null) tag.putUUID("CameraBody", cameraBodyId);
    }

    @Override public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        anchor = CameraAnchor.load(tag.getCompound("CameraAnchor"));
        // Absent keys clear the previous values, so an unbound camera reaches clients.
        camera = tag.contains("Camera") ? BlockPos.of(tag.getLong("Camera")) : null;
        cameraId = tag.hasUUID("CameraId") ? tag.getUUID("CameraId") : null;
        cameraBodyId = tag.hasUUID("CameraBody") ? tag.getUUID("CameraBody") : null;
    }

    /**
     * Client sync carries the whole saved tag, so clearing a field on the server also clears it on
     * clients.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
