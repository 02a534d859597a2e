/*
 * Tethers living entities, players or mobs, to a pulley, rope winch or rope connector with a rope
 * strand, keeping at most one line per entity in a static map keyed by UUID. Interaction events
 * create or release lines: attachEntity builds a straight strand from the holder to the entity's
 * chest, registers it on the holder and, on a ship, starts a spacewalk. Each tick, tickEntity
 * drops lines whose entity, holder, strand or ship is gone, reels pulley rope, syncs state to
 * watchers, then either lets the rope end follow or limits the entity's velocity through
 * TetherConstraint. detach is the teardown called by cutting, toggling, logout, server stop and
 * the tick checks.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.mixin.PlayerRopeHolderAccess;
import com.obrolio.stellarascent.network.TetherStatePacket;
import com.obrolio.stellarascent.physics.TetherConstraint;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.content.items.rope.RopeItem.RopeItem;
import dev.simulated_team.simulated.index.SimDataComponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class PlayerTethers {
    /**
     * Sent as the ship id in tether packets when no ship contains the holder block.
     */
    public static final UUID WORLD = new UUID(0L, 0L);

    /**
     * The tethered entity, the block entity owning the holder, the holder behaviour and the strand
     * created for this tether.
     */
    private record Line(LivingEntity player, SmartBlockEntity owner, RopeStrandHolderBehavior holder, PlayerRopeStrand strand) {}

    /**
     * Entries are added only in attachEntity and removed only in detach, so presence here is what
     * attached reports.
     */
    private static final Map<UUID, Line> LINES = new HashMap<>();

    public static boolean attached(LivingEntity player) {
        return LINES.containsKey(player.getUUID());
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (event.getItemStack().getItem() instanceof RopeCutters) {
            if (event.getEntity() instanceof ServerPlayer player && cutAt(player, event.getPos())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        if (!event.getEntity().isShiftKeyDown() || !(event.getItemStack().getItem() instanceof RopeItem)) return;
        BlockEntity block = event.getLevel().getBlockEntity(event.getPos());
        if (!(block instanceof PulleyBlockEntity) && !(block instanceof RopeWinchBlockEntity) && !(block instanceof RopeConnectorBlockEntity)) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            if (attached(player)) detach(player);
            else attach(player, event.getPos());
        }
        // Cancelled on both sides, so the client skips normal rope placement while only the server
        // changes tether state.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void entityUse(PlayerInteractEvent.EntityInteract event) {
        // Tethers a clicked living entity to the block stored as the rope item's first connection.
        if (!(event.getTarget() instanceof LivingEntity target) || !target.isAlive()) return;
        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof RopeItem)) return;
        BlockPos first = stack.get(SimDataComponents.ROPE_FIRST_CONNECTION);
        if (first == null) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            // 64 is 8 blocks squared. Any failure returns without cancelling on the server, so
            // normal interaction continues.
            if (player.distanceToSqr(target) > 64D || attached(target) || !attachEntity(target, first)) return;
            // The stored first connection is cleared and one rope is used, except for players with
            // infinite materials.
            stack.remove(SimDataComponents.ROPE_FIRST_CONNECTION);
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            player.level().playSound(null, target.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.5F, 1F);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Releases a player harness held at the clicked block, or destroys the strand at its start holder. */
    public static boolean cutAt(ServerPlayer player, BlockPos pos) {
        if (!(player.level().getBlockEntity(pos) instanceof SmartBlockEntity block)) return false;
        RopeStrandHolderBehavior holder = block.getBehaviour(RopeStrandHolderBehavior.TYPE);
        if (holder == null) return false;
        ServerRopeStrand strand = holder.getAttachedStrand();
        if (strand == null) return false;
        // Iterates a copy because detach removes from LINES during the loop.
        for (Line line : List.copyOf(LINES.values())) {
            if (line.strand == strand) {
                detach(line.player);
                RopeCutFeedback.confirmed(player);
                return true;
            }
        }
        // The strand is not a tether here, so the whole rope is destroyed through the holder at
        // its start. The third argument is whether the player lacks infinite materials.
        RopeAttachment start = strand.getAttachment(RopeAttachmentPoint.START);
        if (start == null) return false;
        if (player.level().getBlockEntity(start.blockAttachment()) instanceof SmartBlockEntity ownerBlock) {
            RopeStrandHolderBehavior ownerHolder = ownerBlock.getBehaviour(RopeStrandHolderBehavior.TYPE);
            if (ownerHolder == null) return false;
            ownerHolder.destroyRope(player, null, !player.hasInfiniteMaterials());
            ownerBlock.notifyUpdate();
            return true;
        }
        return false;
    }

    public static void attach(ServerPlayer player, BlockPos pos) {
        // The boolean result of attachEntity is discarded.
        attachEntity(player, pos);
    }

    public static boolean attachEntity(LivingEntity player, BlockPos pos) {
        BlockEntity raw = player.level().getBlockEntity(pos);
        if (!(raw instanceof PulleyBlockEntity) && !(raw instanceof RopeWinchBlockEntity) && !(raw instanceof RopeConnectorBlockEntity)) return false;
        // Reject while the pulley is running, carries a contraption or is extended.
        if (raw instanceof PulleyBlockEntity p && (p.running || p.getAttachedContraption() != null || p.offset > 0F)) {
            if (player instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.literal("Retract the pulley before attaching a harness."), true);
            }
            return false;
        }
        SmartBlockEntity owner = (SmartBlockEntity) raw;
        RopeStrandHolderBehavior holder = owner.getBehaviour(RopeStrandHolderBehavior.TYPE);
        // Falls back to the connector's own behaviour when no holder is registered under TYPE.
        if (holder == null && raw instanceof RopeConnectorBlockEntity rc) holder = rc.getBehavior();
        // A holder can carry only one strand, so a busy holder rejects the tether.
        if (holder == null || holder.isAttached()) return false;
        SubLevel ship = Sable.HELPER.getContaining(player.level(), pos);
        Vec3 local = holder.getAttachmentPoint();
        // The attachment point is in ship-local space and is moved into world space when a ship
        // contains the block.
        Vec3 end = ship == null ? local : ship.logicalPose().transformPosition(local);
        // Rejects entities more than 256 blocks from the anchor, comparing squared distances.
        if (player.distanceToSqr(end) > 256D * 256D) return false;
        // Clears any earlier tether of this entity before a new one is made.
        detach(player);
        Vec3 start = player.position().add(0D, player.getBbHeight() * 0.5D, 0D);
        // A player in a spacewalk cabin starts the rope at the harness position instead of the
        // chest.
        if (player instanceof ServerPlayer serverPlayer && ship instanceof ServerSubLevel serverShip
                && HugeSpacewalk.cabin(serverPlayer)) {
            start = serverShip.logicalPose().transformPosition(HugeSpacewalk.harnessLocal(serverPlayer, serverShip));
        }
        // The rope gets one block of slack, with at least 2 blocks. Example: a 5.3 distance gives
        // target 6.3, 7 segments and 8 points. The first segment's extension becomes 6.3 - 6 =
        // 0.3, so length() returns 0.3 + 8 - 2 = 6.3.
        double target = Math.max(2D, end.distanceTo(start) + 1D);
        ArrayList<Vector3d> points = new ArrayList<>();
        int segments = (int) Math.ceil(target);
        for (int i = 0; i <= segments; i++) {
            // Point 0 is at the holder and the last point is at the entity, matching the START
            // attachment at the holder.
            Vec3 p = end.lerp(start, i / (double) segments);
            points.add(new Vector3d(p.x, p.y, p.z));
        }
        PlayerRopeStrand strand = new PlayerRopeStrand(UUID.randomUUID(), points, start);
        strand.updateFirstSegmentExtension(target - (segments - 1D));
        strand.addAttachment((ServerLevel) player.level(), RopeAttachmentPoint.START,
                new RopeAttachment(RopeAttachmentPoint.START, ship == null ? null : ship.getUniqueId(), pos));
        // The holder is reached through the mixin accessor, marked as owner and given the strand,
        // then notifyUpdate syncs the block.
        PlayerRopeHolderAccess access = (PlayerRopeHolderAccess) (Object) holder;
        access.stellarOwner(true);
        access.stellarId(strand.getUUID());
        access.stellarAdd(strand);
        owner.notifyUpdate();
        Line line = new Line(player, owner, holder, strand);
        LINES.put(player.getUUID(), line);
        // Passengers get no spacewalk. Per-tick motion times 20 gives blocks per second, the unit
        // of the spacewalk velocity.
        if (player instanceof ServerPlayer serverPlayer && ship instanceof ServerSubLevel serverShip && !serverPlayer.isPassenger()) {
            // Carry the running spacewalk velocity, or the player's own motion, into the new spacewalk.
            Vec3 carry = HugeSpacewalk.active(serverPlayer)
                    ? HugeSpacewalk.velocity(serverPlayer)
                    : serverPlayer.getDeltaMovement().scale(20D);
            HugeSpacewalk.begin(serverPlayer, serverShip, carry);
        }
        send(line, true);
        if (player instanceof ServerPlayer sp) sp.displayClientMessage(Component.literal("Harness attached. Rotation reels the rope; sneak-right-click a pulley, winch or connector with rope to release."), true);
        return true;
    }

    private static double length(Line line) {
        // Total rope length: the partial first segment plus one block for each further segment, as
        // set up in attachEntity.
        return line.strand.getExtension() + line.strand.getPoints().size() - 2;
    }

    public static void detach(LivingEntity player) {
        // The persistent-data key is removed even when no line exists, so repeated calls are
        // harmless.
        Line line = LINES.remove(player.getUUID());
        player.getPersistentData().remove("StellarPlayerTether");
        if (line == null) return;
        send(line, false);
        // The rope is destroyed only while the holder still owns this strand, so a holder that has
        // taken another strand keeps it.
        if (line.holder.getOwnedStrand() == line.strand) line.holder.destroyRope(null, null, false);
        line.owner.notifyUpdate();
    }

    private static void send(Line line, boolean active) {
        // Reports the holder's ship-local attachment point, the ship id or WORLD, and the current
        // length to the entity and everyone tracking it.
        SubLevel ship = Sable.HELPER.getContaining(line.owner);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(line.player, new TetherStatePacket(
                line.player.getUUID(), ship == null ? WORLD : ship.getUniqueId(), line.holder.getAttachmentPoint(), length(line), active));
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Iterates a copy because each detach removes its entry.
        for (Line line : List.copyOf(LINES.values())) detach(line.player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) detach(player);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tickEntity(player);
    }

    @SubscribeEvent
    public static void mobs(ServerTickEvent.Post event) {
        for (Line line : List.copyOf(LINES.values())) {
            if (!(line.player instanceof ServerPlayer)) tickEntity(line.player);
        }
    }

    public static void tickEntity(LivingEntity player) {
        Line line = LINES.get(player.getUUID());
        if (line == null) return;
        // Tears down when the entity died, left or changed level, when the holder block is gone,
        // or when the holder no longer owns this strand.
        if (!player.isAlive() || player.isRemoved() || player.level() != line.owner.getLevel() || line.owner.isRemoved() || line.holder.getOwnedStrand() != line.strand) {
            detach(player);
            return;
        }
        SubLevel ship = Sable.HELPER.getContaining(line.owner);
        if (ship != null && ship.isRemoved()) { detach(player); return; }
        Vec3 local = line.holder.getAttachmentPoint();
        Vec3 end = ship == null ? local : ship.logicalPose().transformPosition(local);
        // Only pulleys reel. Their movement speed changes the rope length, and 256 is the limit
        // passed to reel.
        if (line.owner instanceof PulleyBlockEntity pulley) line.strand.reel(pulley.getMovementSpeed(), end, 256D);
        // State packets go out every second tick of the entity.
        if (player.tickCount % 2 == 0) send(line, true);
        // A passenger's motion is left alone, and only the rope end is moved to its chest in
        // ship-local coordinates.
        if (player.isPassenger() && ship instanceof ServerSubLevel watchedShip) {
            line.strand.follow(watchedShip.logicalPose().transformPositionInverse(
                player.position().add(0D, player.getBbHeight() * 0.5D, 0D)), watchedShip);
            return;
        }
        // When the spacewalk takes over the tether, only the rope's end follows the harness.
        if (player instanceof ServerPlayer sp && ship instanceof ServerSubLevel serverShip
                && HugeSpacewalk.tether(sp, serverShip, local, length(line))) {
            line.strand.follow(HugeSpacewalk.harnessLocal(sp, serverShip), serverShip);
            return;
        }

        Vec3 chest = player.position().add(0D, player.getBbHeight() * 0.5D, 0D);
        double limit = length(line);
        // Off ships, with a strand of more than two points whose start lies within 8 blocks of the
        // anchor, the constraint pivots at the span TetherConstraint.lastSpan picks and uses that
        // span's length.
        if (ship == null && line.strand.isActive() && line.strand.getPoints().size() > 2) {
            List<Vec3> path = line.strand.getPoints().stream().map(p -> new Vec3(p.x, p.y, p.z)).toList();
            if (path.getFirst().distanceToSqr(end) < 8D * 8D) {
                TetherConstraint.Span span = TetherConstraint.lastSpan(path, limit);
                end = span.anchor();
                limit = span.length();
            }
        }
        // On a ship, the constraint carries the ship's velocity at the anchor point.
        Vector3d impart = ship == null ? new Vector3d()
                : Sable.HELPER.getVelocity(player.level(), ship, new Vector3d(local.x, local.y, local.z), new Vector3d());
        Vec3 carried = new Vec3(impart.x, impart.y, impart.z);
        // The constraint works in blocks per second, and 0.05 converts its result back to blocks
        // per tick.
        Vec3 v = TetherConstraint.velocity(chest, player.getDeltaMovement().scale(20D), end, carried, limit).scale(0.05D);
        player.setDeltaMovement(v);
        // Marks the entity so the changed motion is sent to clients.
        player.hurtMarked = true;
        // After the velocity is set, the rope end follows the chest, in ship-local coordinates
        // when a ship holds the anchor.
        if (ship instanceof ServerSubLevel watchedShip) {
            line.strand.follow(watchedShip.logicalPose().transformPositionInverse(
                player.position().add(0D, player.getBbHeight() * 0.5D, 0D)), watchedShip);
        } else {
            line.strand.follow(player.position().add(0D, player.getBbHeight() * 0.5D, 0D));
        }
    }

    /**
     * Holds only static state and event handlers and is never instantiated.
     */
    private PlayerTethers() {}
}
