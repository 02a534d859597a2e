/*
 * Takes over server handling of block-break actions and item use on blocks when the target belongs
 * to a sub-level body the player can reach. Both hooks find the body with bodyAt and check
 * CabinInteraction.canReach with a 1.5 argument. They then run the normal game-mode call through
 * bind and CabinInteraction.runAuthorized, acknowledge the packet's sequence and cancel the
 * vanilla handler. A missing or removed body, or any failed check, returns early so vanilla
 * handling runs as usual.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server side of local interaction: block breaking and item use on a reachable body are handled
 * here with the player tracking that body, and the vanilla handler is cancelled.
 */
@Mixin(value = ServerGamePacketListenerImpl.class, priority = 2300)
public abstract class ShipInteractionServerMixin {

    @Shadow public ServerPlayer player;

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$localBreak(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        ServerboundPlayerActionPacket.Action a = packet.getAction();
        // Only the three dig actions are taken over; other actions, such as item drops, return
        // before any lookup and reach vanilla unchanged.
        if (a != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK
                && a != ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK
                && a != ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) return;
        // On the network thread this reschedules the packet onto the server thread and aborts the
        // current call, so the world lookups below run on the server thread.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, player.serverLevel());
        SubLevel ship = bodyAt(player, packet.getPos());
        // Any failed check returns without cancelling, which leaves the packet to the vanilla
        // handler.
        if (ship == null || ship.isRemoved() || !CabinInteraction.canReach(player, ship, packet.getPos(), 1.5)) return;
        // Because of the nesting, tracking is set before runAuthorized starts and is restored only
        // after it ends.
        bind(player, ship, () -> CabinInteraction.runAuthorized(ship, () -> player.gameMode.handleBlockBreakAction(
                packet.getPos(), a, packet.getDirection(), player.level().getMaxBuildHeight(), packet.getSequence())));
        // Cancelling skips the vanilla acknowledgement, so the sequence is acknowledged here for
        // the client's predicted block changes.
        player.connection.ackBlockChangesUpTo(packet.getSequence());
            ci.cancel();
    }

    @Inject(method = "handleUseItemOn", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$localUse(ServerboundUseItemOnPacket packet, CallbackInfo ci) {
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, player.serverLevel());
        ServerLevel level = player.serverLevel();
        BlockHitResult hit = packet.getHitResult();
        BlockPos pos = hit.getBlockPos();
        SubLevel ship = bodyAt(player, pos);
        if (ship == null || ship.isRemoved() || !localPoint(hit)
                || !CabinInteraction.canReach(player, ship, pos, 1.5)) return;

        player.connection.ackBlockChangesUpTo(packet.getSequence());
        ItemStack stack = player.getItemInHand(packet.getHand());
        // Items disabled by the level's feature flags skip the use, but the block updates below
        // are still sent.
        if (stack.isItemEnabled(level.enabledFeatures())) {
            player.resetLastActionTime();
            // A one-element array lets the lambda store the use result, because a lambda cannot
            // assign a local variable.
            InteractionResult[] result = new InteractionResult[] { InteractionResult.PASS };
            bind(player, ship, () -> CabinInteraction.runAuthorized(ship,
                    () -> result[0] = player.gameMode.useItemOn(player, level, stack, packet.getHand(), hit)));
            // Swing the hand when the use result asks for it.
            if (result[0] != null && result[0].shouldSwing()) player.swing(packet.getHand(), true);
        }
        // Resends the clicked block and its neighbour on the hit face whatever the result, so a
        // client-predicted placement or change is corrected to server state.
        player.connection.send(new ClientboundBlockUpdatePacket(level, pos));
        player.connection.send(new ClientboundBlockUpdatePacket(level, pos.relative(hit.getDirection())));
            ci.cancel();
    }

    /** Runs the action while the player tracks the given body, then restores the previous one. */
    private static void bind(ServerPlayer player, SubLevel ship, Runnable action) {
        var movement = (EntityMovementExtension) player;
        SubLevel previous = movement.sable$getTrackingSubLevel();
        movement.sable$setTrackingSubLevel(ship);
        // The finally block restores the previous body, which may be null, even when the action
        // throws.
        try { action.run(); } finally { movement.sable$setTrackingSubLevel(previous); }
    }

    /** The hit location must lie within about one block of the target block's centre on each axis. */
    private static boolean localPoint(BlockHitResult hit) {
        var d = hit.getLocation().subtract(Vec3.atCenterOf(hit.getBlockPos()));
        // The 1.0000001 bound lets a distance of exactly one pass: for block x = 9 (centre 9.5), a
        // hit at x = 10.5 passes and one at 10.6 fails.
        return Math.abs(d.x) < 1.0000001
                && Math.abs(d.y) < 1.0000001
                && Math.abs(d.z) < 1.0000001;
    }

    /**
     * Finds the body owning a block position: the containing sub-level or hand-push body first,
     * then the player's tracked body (bounds inflated by one block), then the spacewalk
     * interaction ship.
     */
    private static SubLevel bodyAt(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // A body containing the position takes precedence; HandPush is asked only when Sable finds
        // none.
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        if (body == null) {
            body = HandPush.body(level, pos);
        }
        if (body != null) return body;
        SubLevel tracked = ((EntityMovementExtension) player).sable$getTrackingSubLevel();
        // inflate(1) grows the tracked plot's box by one block on every side, so a block just
        // outside the plot still resolves to the tracked body.
        if (tracked != null && !tracked.isRemoved()
                && tracked.getPlot().getBoundingBox().toAABB().inflate(1).contains(Vec3.atCenterOf(pos)))
            return tracked;
        ServerSubLevel local = HugeSpacewalk.interactionShip(player);
        // The spacewalk ship's box is not inflated, so only positions inside its plot count.
        if (local != null && !local.isRemoved()
                && local.getPlot().getBoundingBox().toAABB().contains(Vec3.atCenterOf(pos))) return local;
        return null;
    }
}
