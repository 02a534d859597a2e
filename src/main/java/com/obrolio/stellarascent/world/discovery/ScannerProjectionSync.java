/*
 * Keeps the scanner projection seen by a player and by everyone tracking them in step with the
 * server. feedback turns client scanner actions into a ScannerProjectionPacket, sends it, and
 * stores it with the game time in SCANS. stop removes the entry and resends that packet with
 * active false. Every second server tick, tick ends projections whose item use no longer fits or
 * that had no feedback for over 25 game ticks. Players who start tracking an operator get the
 * stored packet.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.network.ScannerProjectionPacket;
import com.obrolio.stellarascent.world.ModItems;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent")
public final class ScannerProjectionSync {
	/**
	 * optical marks a projection started through the "scope" action, which changes the item checks
	 * in tick.
	 */
	private record Scan(ScannerProjectionPacket packet, long tick, boolean optical) {
	}

	private static final Map<ServerPlayer, Scan> SCANS = new WeakHashMap<>();

	public static void feedback(ServerPlayer p, String action, CompoundTag data) {
		if (action.equals("scan_complete") || action.equals("scan_stop")) {
			stop(p);
			return;
		}
		if (!action.equals("scan_start") && !action.equals("scan_progress") && !action.equals("scope"))
			return;
		boolean optical = action.equals("scope");
		// An empty scope payload means the telescope stopped scanning.
		if (optical && data.isEmpty()) {
			stop(p);
			return;
		}
		if (!p.isAlive() || p.isSpectator() || !p.isUsingItem())
			return;
		if (optical ? !p.getUseItem().is(ModItems.TELESCOPE.get()) : !p.getUseItem().is(ModItems.ALIEN_SCANNER.get()))
			return;
		// With the telescope in use, the scanner must be in the off hand; otherwise it must be the
		// item in the using hand.
		InteractionHand hand = optical ? InteractionHand.OFF_HAND : p.getUsedItemHand();
		if (!p.getItemInHand(hand).is(ModItems.ALIEN_SCANNER.get()))
			return;
		Vec3 eye = p.getEyePosition();
		// Projection length is the distance to the first block within 8 blocks, clamped to 0..8,
		// or 8 on a miss; a wall 3.2 blocks away gives 3.2.
		BlockHitResult hit = OpticalRaycast.clip(p.level(), eye, eye.add(p.getLookAngle().scale(8.0)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p);
		float range = hit.getType() == HitResult.Type.MISS ? 8.0F
				: (float) Math.clamp(eye.distanceTo(hit.getLocation()), 0D, 8.0);
		ScannerProjectionPacket packet = new ScannerProjectionPacket(p.getUUID(), Math.clamp(data.getInt("Progress"), 0, 40),
				hand == InteractionHand.OFF_HAND, range, true);
		SCANS.put(p, new Scan(packet, p.serverLevel().getGameTime(), optical));
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, packet);
	}

	private static void stop(ServerPlayer p) {
		Scan old = SCANS.remove(p);
		// Only a player with a live entry gets a closing packet, which reuses the last progress,
		// hand and range.
		if (old != null)
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
					new ScannerProjectionPacket(p.getUUID(), old.packet.progress(), old.packet.offhand(), old.packet.range(), false));
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		if (e.getServer().getTickCount() % 2 != 0)
			return;
		// Iterates a copy because stop removes entries from SCANS inside the loop.
		for (ServerPlayer p : List.copyOf(SCANS.keySet())) {
			Scan scan = SCANS.get(p);
			if (scan == null)
				continue;
			InteractionHand hand = scan.packet.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
			// The same conditions as feedback; for the scanner path the using hand must also still
			// be the stored hand.
			boolean active = p.isAlive() && !p.isSpectator() && p.isUsingItem()
					&& p.getItemInHand(hand).is(ModItems.ALIEN_SCANNER.get()) && (scan.optical ? p.getUseItem().is(ModItems.TELESCOPE.get())
							: p.getUsedItemHand() == hand && p.getUseItem().is(ModItems.ALIEN_SCANNER.get()));
			if (!active || p.serverLevel().getGameTime() - scan.tick > 25)
				stop(p);
		}
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking e) {
		if (e.getEntity()instanceof ServerPlayer viewer && e.getTarget()instanceof ServerPlayer operator) {
			Scan scan = SCANS.get(operator);
			if (scan != null)
				PacketDistributor.sendToPlayer(viewer, scan.packet);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity()instanceof ServerPlayer p)
			stop(p);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent e) {
		SCANS.clear();
	}

	private ScannerProjectionSync() {
	}
}
