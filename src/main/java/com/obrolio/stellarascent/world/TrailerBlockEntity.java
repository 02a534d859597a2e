package com.obrolio.stellarascent.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A redstone-powered trail emitter: while powered, clients draw a trail of its colour and style
 * behind the craft that carries it.
 */
public final class TrailerBlockEntity extends BlockEntity {
    /** Trail styles, in the order the screen lists them. */
    public static final List<String> STYLES = List.of("ribbon", "dots", "twin", "comet");
    /** Client-side trailers currently loaded, for the trail renderer. */
    private static final Set<TrailerBlockEntity> CLIENT_LOADED = ConcurrentHashMap.newKeySet();

    private boolean active;
    /**
     * This is the default colour until appearance sets one or a saved "Color" is loaded.
     */
    private int color = 0x35D8FF;
    private String style = STYLES.getFirst();

    public TrailerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TRAILER_ENTITY.get(), pos, state);
    }

    public boolean active() { return active; }
    public int color() { return color; }
    public String style() { return style; }

    /** The trailers loaded on the client, without removed ones. */
    public static Collection<TrailerBlockEntity> clientLoaded() {
        // Removed entities are dropped first. A copy is returned so callers never iterate the live
        // set.
        CLIENT_LOADED.removeIf(BlockEntity::isRemoved);
        return new ArrayList<>(CLIENT_LOADED);
    }

    /** Sets the colour (low 24 bits) and a style from STYLES; an unknown style changes nothing. */
    public void appearance(int color, String style) {
        // An unknown style rejects the whole call, and the colour is left unchanged too.
        if (!STYLES.contains(style)) return;
        // Only the RGB bits are kept; for example, 0xFF35D8FF becomes 0x35D8FF.
        this.color = color & 0xFFFFFF;
        this.style = style;
        setChanged();
        sync();
    }

    /** Re-reads redstone power on the server; only a real change is saved and synced. */
    public void refreshPower() {
        if (level == null || level.isClientSide) return;
        // A signal from any of the six sides counts.
        boolean powered = level.hasNeighborSignal(worldPosition);
        if (powered == active) return;
        active = powered;
        setChanged();
        sync();
    }

    private void sync() {
        // Flag 3 notifies neighbours and sends the block update to clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only client instances join the set; server ones never do.
        if (level != null && level.isClientSide) CLIENT_LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        // The entity leaves the set before the removal completes, so clientLoaded stops returning
        // it.
        CLIENT_LOADED.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Active", active);
        tag.putInt("Color", color);
        tag.putString("Style", style);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        active = tag.getBoolean("Active");
        // A missing "Color" keeps the current colour. A missing or unknown "Style" keeps the
        // current style.
        if (tag.contains("Color")) color = tag.getInt("Color") & 0xFFFFFF;
        if (STYLES.contains(tag.getString("Style"))) style = tag.getString("Style");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
