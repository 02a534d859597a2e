/*
 * Stores a wireless camera's endpoint id, optics and commanded aim, and keeps a static server-side
 * index from endpoint id to loaded camera so other code can find cameras by id. onLoad,
 * clearRemoved, setRemoved and endpoint changes keep that index current. aim stores a new
 * direction and pushes the entity to clients. When a client loads that update, loadAdditional
 * records where the camera was visually pointing, so visualYaw and visualPitch blend to the new
 * aim over two ticks.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.CameraMagnification;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WirelessCameraBlockEntity extends WiredDeviceBlockEntity {
    private static final Map<UUID, WirelessCameraBlockEntity> LOADED = new ConcurrentHashMap<>();
    private UUID endpoint = UUID.randomUUID();
    private double zoom = 1.0;
    private float baseFov = 70.0F;
    private float aspect = 1.7777778F;

    public double zoom() {
        // The stored zoom only counts when advanced() is true, which it is not here; subclasses
        // built through the protected constructor can override it.
        return advanced() ? zoom : 1.0;
    }

    public float baseFov() { return baseFov; }

    public float aspect() { return aspect; }

    /** Stores the optics settings after clamping them to their valid ranges. */
    public void optics(double magnification, float fov, float ratio) {
        double z = CameraMagnification.clamp(magnification);
        float f = CameraMagnification.baseFov(fov);
        float a = CameraMagnification.aspect(ratio);
        // Inputs are clamped first, so a repeated out-of-range value still matches and does not
        // mark the entity changed.
        if (zoom == z && baseFov == f && aspect == a) return;
        zoom = z;
        baseFov = f;
        aspect = a;
        setChanged();
    }

    // Smoothly tracks the commanded pose so the others see motion, not jumps.
    private float previousYaw, previousPitch;
    private long aimReceived;

    public float visualYaw(float partial) {
        // wrapDegrees turns the yaw the shorter way round: from 350 toward 10 the delta is 20, not
        // -340, so a blend of 0.5 gives 360, the same as 0.
        return previousYaw + Mth.wrapDegrees(aimYaw - previousYaw) * blend(partial);
    }

    public float visualPitch(float partial) {
        return previousPitch + (aimPitch - previousPitch) * blend(partial);
    }

    private float blend(float partial) {
        // Reaches 1 two ticks after aimReceived: received at 100, game time 101 and partial 0 give
        // 0.5; with no level the aim shows at once.
        return level == null ? 1.0F : Math.clamp((level.getGameTime() - aimReceived + partial) / 2.0F, 0.0F, 1.0F);
    }

    /** Commanded direction — cameras stare straight ahead by default. */
    private boolean aimed;
    private float aimYaw, aimPitch;

    public boolean aimed() { return aimed; }

    public float aimYaw() { return aimYaw; }

    public float aimPitch() { return aimPitch; }

    public void aim(float yaw, float pitch) {
        // A repeat of the current aim sends nothing; the first aim on a fresh camera goes through
        // because aimed starts false.
        if (aimed && aimYaw == yaw && aimPitch == pitch) return;
        aimed = true;
        aimYaw = yaw;
        aimPitch = pitch;
        setChanged();
        // UPDATE_CLIENTS sends the update tag, and loading that tag on the client starts the
        // blend.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public WirelessCameraBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlocks.WIRELESS_CAMERA_ENTITY.get(), pos, state);
    }

    protected WirelessCameraBlockEntity(BlockEntityType<? extends WirelessCameraBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public UUID endpoint() { return endpoint; }

    public void endpoint(UUID id) {
        if (id == null || id.equals(endpoint)) return;
        // Two-argument remove deletes the old entry only if it still maps to this camera, so
        // another camera holding that id is left in place.
        LOADED.remove(endpoint, this);
        endpoint = id;
        if (level != null && !level.isClientSide) LOADED.put(endpoint, this);
        setChanged();
    }

    /** Whether this camera uses its stored zoom. */
    public boolean advanced() { return false; }

    public static WirelessCameraBlockEntity loaded(UUID id) {
        if (id == null) return null;
        WirelessCameraBlockEntity be = LOADED.get(id);
        // An entry left for a removed entity counts as absent.
        return be != null && !be.isRemoved() ? be : null;
    }

    /** All currently loaded camera endpoints. */
    public static Collection<WirelessCameraBlockEntity> loadedAll() {
        // A snapshot copy, so callers can iterate while cameras load or unload.
        return List.copyOf(LOADED.values());
    }

    @Override public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) LOADED.put(endpoint, this);
    }

    @Override public void setRemoved() {
        LOADED.remove(endpoint, this);
        super.setRemoved();
    }

    @Override public void clearRemoved() {
        super.clearRemoved();
        // Re-register the endpoint when the block entity is restored.
        if (level != null && !level.isClientSide) LOADED.put(endpoint, this);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Role", "camera");
        tag.putUUID("Endpoint", endpoint);
        tag.putBoolean("Aimed", aimed);
        tag.putFloat("AimYaw", aimYaw);
        tag.putFloat("AimPitch", aimPitch);
        tag.putDouble("Zoom", zoom);
        tag.putFloat("BaseFov", baseFov);
        tag.putFloat("ViewAspect", aspect);
    }

    @Override public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("Endpoint")) endpoint(tag.getUUID("Endpoint"));
        // Computed from the aim held before this load, so the blend starts where the camera
        // currently appears; on a fresh entity aimed is false and the saved aim is used, giving no
        // motion.
        previousYaw = aimed ? visualYaw(0.0F) : tag.getFloat("AimYaw");
        previousPitch = aimed ? visualPitch(0.0F) : tag.getFloat("AimPitch");
        aimReceived = level == null ? 0L : level.getGameTime();
        aimed = tag.getBoolean("Aimed");
        aimYaw = tag.getFloat("AimYaw");
        aimPitch = tag.getFloat("AimPitch");
        // Routed through optics so saved values are clamped the same way as live ones, with the
        // field defaults used when a key is missing.
        optics(tag.contains("Zoom") ? tag.getDouble("Zoom") : 1.0,
                tag.contains("BaseFov") ? tag.getFloat("BaseFov") : 70.0F,
                tag.contains("ViewAspect") ? tag.getFloat("ViewAspect") : 1.7777778F);
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
