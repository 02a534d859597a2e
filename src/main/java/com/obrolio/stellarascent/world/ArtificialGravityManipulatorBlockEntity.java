/*
 * Tracks, for each Sable server sub-level, which of these kinetic controllers sit on it, and keeps
 * a per-body "gravity disabled" flag in step with them. Every tick, speed change, load and removal
 * runs refreshGravity, which moves the controller between static per-body groups when its
 * containing body changes and then republishes that body's flag. The flag is true when any
 * attached, unremoved member reports mode -1. It is mirrored into the static SUPPRESSED set and
 * into the body's user data tag, and a flip clears ShipCabinForces for that body.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.huge.ShipCabinForces;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class ArtificialGravityManipulatorBlockEntity extends KineticBlockEntity {

    /**
     * Boolean key written into each body's user data tag with the body's current flag.
     */
    public static final String DISABLED_TAG = "StellarArtificialGravityDisabled";

    /**
     * Body UUID to the controllers attached to it; a body's entry is dropped once its last
     * controller detaches.
     */
    private static final Map<UUID, Set<ArtificialGravityManipulatorBlockEntity>> CONTROLLERS =
            new ConcurrentHashMap<>();
    /**
     * UUIDs of bodies whose flag is currently true, read through disabled().
     */
    private static final Set<UUID> SUPPRESSED = ConcurrentHashMap.newKeySet();

    /**
     * Body this controller is registered under; stays null on the client or when not inside a
     * ServerSubLevel.
     */
    private ServerSubLevel attachedBody;

    public ArtificialGravityManipulatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR_ENTITY.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /**
     * Signs the speed by the facing's axis direction, so a speed of 8 on a block facing a
     * negative-axis direction gives -8.
     */
    public float clockwiseSpeed() {
        return getSpeed()
                * getBlockState().getValue(BlockStateProperties.FACING)
                .getAxisDirection()
                .getStep();
    }

    /**
     * On the server the result is 0 unless the kinetic source is exactly the loaded block behind
     * the face and that block is turning; otherwise -1, 0 or 1 follows the sign of clockwiseSpeed.
     */
    public int mode() {
        if (level != null && !level.isClientSide) {
            BlockPos rear = worldPosition.relative(getBlockState().getValue(BlockStateProperties.FACING).getOpposite());
            if (source == null || !source.equals(rear) || !level.hasChunkAt(rear)
                    || !(level.getBlockEntity(rear) instanceof KineticBlockEntity input)
                    || input.getSpeed() == 0.0F) return 0;
        }
        return clockwiseSpeed() < 0.0F ? -1 : clockwiseSpeed() > 0.0F ? 1 : 0;
    }

    @Override
    public void tick() {
        super.tick();
        refreshGravity();
    }

    @Override
    public void onSpeedChanged(float previous) {
        super.onSpeedChanged(previous);
        refreshGravity();
    }

    public void refreshGravity() {
        if (level == null || level.isClientSide) return;
        ServerSubLevel current = Sable.HELPER.getContaining(this) instanceof ServerSubLevel body ? body : null;
        // On a body change the old group is left and republished before joining the new one.
        if (attachedBody != current) {
            detach();
            attachedBody = current;
            if (current != null) {
                CONTROLLERS.computeIfAbsent(current.getUniqueId(), id -> ConcurrentHashMap.newKeySet()).add(this);
            }
        }
        // Republishes on every call, not only on a body change, so mode changes reach the flag.
        if (attachedBody != null) publish(attachedBody);
    }

    private void detach() {
        // Clearing attachedBody before publish keeps this entity out of publish's attachedBody ==
        // body filter.
        if (attachedBody == null) return;
        ServerSubLevel previous = attachedBody;
        attachedBody = null;
        Set<ArtificialGravityManipulatorBlockEntity> group = CONTROLLERS.get(previous.getUniqueId());
        if (group != null) {
            group.remove(this);
            // The two-argument remove drops the entry only if it still maps to this same set.
            if (group.isEmpty()) CONTROLLERS.remove(previous.getUniqueId(), group);
        }
        publish(previous);
    }

    private static void publish(ServerSubLevel body) {
        Set<ArtificialGravityManipulatorBlockEntity> group = CONTROLLERS.get(body.getUniqueId());
        // Skipping removed members and ones now attached elsewhere keeps stale set entries from
        // holding the flag on.
        boolean next = group != null && group.stream().anyMatch(be ->
                !be.isRemoved() && be.attachedBody == body && be.mode() < 0);
        boolean previous = disabled(body);
        if (next) SUPPRESSED.add(body.getUniqueId());
        else SUPPRESSED.remove(body.getUniqueId());
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) {
            tag = new CompoundTag();
            body.setUserDataTag(tag);
        }
        tag.putBoolean(DISABLED_TAG, next);
        // Cabin forces are cleared only when the flag actually flips.
        if (previous != next) ShipCabinForces.clear(body);
    }

    public static boolean disabled(SubLevel body) {
        return SUPPRESSED.contains(body.getUniqueId());
    }

    @Override
    public void onLoad() {
        super.onLoad();
        refreshGravity();
    }

    @Override
    public void remove() {
        // Detaching first lets the body drop this controller's vote before the entity is removed.
        detach();
        super.remove();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state is process-wide, so it is emptied when the server stops.
        CONTROLLERS.clear();
        SUPPRESSED.clear();
    }
}
